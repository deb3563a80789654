/*
 * Caches the result of single-value SELECT statements in one static cache shared by every
 * instance. A caller creates an instance with a connection, a QueryDSL configuration and the table
 * expression, chains where() to add equality conditions, then calls valueOf() for each column or
 * expression wanted. valueOf() looks up a key made of the table, the conditions so far and the
 * selected expression. On a miss it builds and runs the query, then stores the result. The key
 * holds no connection, so instances on different connections that build equal keys share the same
 * cache entry.
 */
package com.miremex.engine.database;

import com.miremex.engine.LRUCache;
import com.miremex.engine.Pair;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.SQLQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches individual SELECT statements
 */
public class CachedSelectQuery  {
	private static final int CACHE_CAPACITY = 65536;
	/**
	 * Static, so entries outlive any one instance and are shared across all queries in the
	 * process; sized by CACHE_CAPACITY.
	 */
	private static LRUCache<QueryKey, Object> cache = new LRUCache<QueryKey, Object>(CACHE_CAPACITY);

	/**
	 * Grows with each where() call; each valueOf() call stores a copy of it, with the selected
	 * expression, as the cache key.
	 */
	private final QueryKey key;
	private final Connection connection;
	private final Configuration configuration;
	
	public CachedSelectQuery(Connection connection, Configuration configuration, Expression<?> fromExpression) {
		this.connection = connection;
		this.configuration = configuration;
		key = new QueryKey(fromExpression);
	}

	public <T> CachedSelectQuery where(SimpleExpression<T> field, T value) {
		key.addCondition(field, value);
		return this;
	}
	
	@SuppressWarnings("unchecked")	
	public <RT> RT valueOf(Expression<RT> expression) {
		// Copies the conditions, so where() calls made later on this instance do not change a key
		// already stored in the cache.
		QueryKey selectKey = new QueryKey(key, expression);
		Object result = cache.get(selectKey);

		// A stored null cannot be told apart from a miss, so a query whose fetchOne() found no row
		// runs again on every call.
		if (result == null) {
			// Build query
			SQLQuery query = (SQLQuery) new SQLQuery(connection, configuration).from(key.getFromExpression());
			for (Pair<SimpleExpression, ?> condition : key.getConditions()) {
				// Each where() call adds to the previous ones, so the conditions are ANDed in the
				// order they were added.
				query = (SQLQuery) query.where(condition.getFirst().eq(condition.getSecond()));
			}
			
			// fetchOne() returns null for no row and throws if more than one row matches, so the
			// conditions should pin down a single row.
			result = query.select(expression).fetchOne();
			cache.put(selectKey, result);
			
			return (RT) result;
		}
		else {
			return (RT) result;
		}
	}
	
	/**
	 * Two keys are equal only when their from-expressions and selected expressions match and their
	 * conditions match pair by pair in the same order; hashCode follows the same order.
	 */
	private static class QueryKey {
		private Expression<?> fromExpression;
		private List<Pair<SimpleExpression, ?>> conditions;
		private Expression<?> selectExpression;

		public QueryKey(Expression<?> fromExpression) {
			this.fromExpression = fromExpression;
			conditions = new ArrayList<Pair<SimpleExpression,?>>();
		}

		/**
		 * Builds a key for one valueOf() lookup from the builder's key plus the selected
		 * expression.
		 */
		private QueryKey(QueryKey base, Expression<?> selectExpression) {
			this.fromExpression = base.fromExpression;
			this.conditions = new ArrayList<Pair<SimpleExpression,?>>(base.conditions);
			this.selectExpression = selectExpression;
		}

		public Expression<?> getFromExpression() {
			return fromExpression;
		}

		public <T> void addCondition(SimpleExpression<T> field, T value) {
			conditions.add(new Pair<SimpleExpression, Object>(field, value));
		}
		
		public List<Pair<SimpleExpression, ?>> getConditions() {
			return conditions;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((fromExpression == null) ? 0 : fromExpression.hashCode());
			result = prime * result
					+ ((selectExpression == null) ? 0 : selectExpression.hashCode());
			// The conditions are folded in list order, so the same conditions added in a different
			// order give a different hash.
			for (Pair<SimpleExpression, ?> condition : conditions) {
				result = prime * result + ((condition == null) ? 0 : condition.hashCode());
			}
			
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			QueryKey other = (QueryKey) obj;
			if (fromExpression == null) {
				if (other.fromExpression != null)
					return false;
			} else if (!fromExpression.equals(other.fromExpression))
				return false;
			if (selectExpression == null) {
				if (other.selectExpression != null)
					return false;
			} else if (!selectExpression.equals(other.selectExpression))
				return false;
			
			// Lists of different length never match, e.g. a key with two conditions never equals
			// one with three.
			if (conditions.size() == other.conditions.size()) {
				int count = conditions.size();
				for (int i = 0; i < count; i++) {
					if (!conditions.get(i).equals(other.conditions.get(i))) {
						return false;
					}
				}
				
				return true;
			}
			
			return false;
		}
	}
}
