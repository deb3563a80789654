package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LRUCache;
import com.miremex.engine.TableFunction;
import com.miremex.engine.Utilities;
import com.miremex.engine.connectivity.ResultSet;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.jdbc.DoubleArrayReader;
import com.miremex.engine.internal.jdbc.IntArrayReader;
import com.miremex.engine.internal.jdbc.TableFunctionReader;
import com.querydsl.core.NonUniqueResultException;
import com.querydsl.core.QueryModifiers;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLQuery;

import java.util.List;

/**
 * Class provides user interface for building SELECT queries using database entities
 */
public class SelectQuery {

    // Identifiers for query type to be inserted in the cache
    private static final String UNIQUE_TYPE = "UNIQUE";
    /**
     * The type is part of the cache key together with the SQL bindings. count() and hasResults()
     * both key on the same query.getSQL(), and only this tag keeps their cached values apart.
     */
    private static final String SINGLE_TYPE = "SINGLE";
    private static final String EXISTS_TYPE = "EXISTS";
    private static final String COUNT_TYPE = "COUNT";

    /** Core DB object used for creating queries */
    private final RelationalPathBase<?> table;
    private final ModelDatabase database;
    private final Utilities utilities;

    /** DSL query backing the current object */
    private SQLQuery<Tuple> query;

    @MireMexInternalAPI
    public SelectQuery(ModelDatabase database, RelationalPathBase<?> table, Utilities utilities) {
        // The returned query is stored, and every builder method below reassigns it, so each call
        // extends the same chain.
        query = new SQLQuery<>(database.getConnection(), database.getDSLConfiguration());
        // The entity table is the FROM source for every fetch; joins added later extend it.
        query = query.from(table);

        this.table = table;
        this.database = database;
        this.utilities = utilities;
    }

    @MireMexInternalAPI
    public SQLQuery<Tuple> getDSLQuery() {
        return query;
    }

    /**
     * Returns results of this query as a list of rows
     *
     * @return - list of rows of the table that match query conditions.
     * */
    public List<Tuple> list() {
        // Selects every column of the base table only; columns of joined tables are not included.
        return query.select(table.all()).fetch();
    }

    /**
     * Returns the result of applying expression as user-defined result transformer ("a projection").
     *
     * @param expression - expression that returns a value of type RT,
     * might be one of the entity columns or some arbitrary expression
     *
     * @return - list of expression results
     */
    public <RT> List<RT> list(Expression<RT> expression) {
        return query.select(expression).fetch();
    }

    /**
     * Returns SQL request as a string and its parameters
     *
     * @param expressions - selected column(s).
     * */
    public SQLBindings getSQL(Expression<?>... expressions) {
        return query.select(expressions).getSQL();
    }

    /** Execute this query and return a new result set.
     * @param expressions - selected column(s).
     * @return - result set obtained as a result of the query
     */
    public ResultSet getResults(Expression<?>... expressions) {
        return database.wrapResultSet(query.select(expressions).getResults());
    }

    public long count() {
        return count(true);
    }

    /**
     * Returns the number of rows matching this query
     * @param isUseCache - true to use cache, false to do requests without caching data
     * @return - the number of tuples in the query result
     */
    public long count(boolean isUseCache) {
        if (isUseCache) {
            // The key is the query's SQL without a projection, so COUNT_TYPE separates it from the
            // EXISTS entry built from the same SQL.
            return database.getCachedValue(query.getSQL(), COUNT_TYPE, () -> query.fetchCount());
        }
        return query.fetchCount();
    }

    public SelectQuery distinct() {
        // Affects every later fetch from this object, including count() and the cached lookups.
        query = query.distinct();
        return this;
    }

    public BooleanExpression exists() {
        return query.exists();
    }

    public boolean hasResults() {
        return hasResults(true);
    }

    /**
     * Returns true if this query has results
     */
    public boolean hasResults(boolean isUseCache) {
        if (isUseCache) {
            // fetchFirst returns null when there are no rows. That gives false, and false is
            // cached like true.
            return database.getCachedValue(query.getSQL(), EXISTS_TYPE, () -> {
                if (query.select(table.all()).fetchFirst() != null)
                    return true;
                return false;
            });
        }

        if (query.select(table.all()).fetchFirst() != null) {
            return true;
        }
        return false;
    }

    public SelectQuery fullJoin(EntityPath<?> path) {
        query = query.fullJoin(path);
        return this;
    }

    public <E> SelectQuery fullJoin(ForeignKey<E> foreignKey, RelationalPath<E> path) {
        query = query.fullJoin(foreignKey, path);
        return this;
    }

    public SelectQuery groupBy(Expression<?>... o) {
        query = query.groupBy(o);
        return this;
    }

    public SelectQuery groupBy(Expression<?> o) {
        query = query.groupBy(o);
        return this;
    }

    public SelectQuery innerJoin(EntityPath<?> path) {
        query = query.innerJoin(path);
        return this;
    }

    public <E> SelectQuery innerJoin(ForeignKey<E> foreignKey, RelationalPath<E> path) {
        query = query.innerJoin(foreignKey, path);
        return this;
    }

    public SelectQuery join(EntityPath<?> path) {
        query = query.join(path);
        return this;
    }

    public <E> SelectQuery join(ForeignKey<E> foreignKey, RelationalPath<E> path) {
        query = query.join(foreignKey, path);
        return this;
    }

    public SelectQuery leftJoin(EntityPath<?> path) {
        query = query.leftJoin(path);
        return this;
    }

    public <E> SelectQuery leftJoin(ForeignKey<E> foreignKey, RelationalPath<E> path) {
        query = query.leftJoin(foreignKey, path);
        return this;
    }

    /**
     * Kept on the query, so it applies to list(), count() and the result methods called
     * afterwards.
     */
    public SelectQuery limit(long i) {
        query = query.limit(i);
        return this;
    }

    public List<Tuple> list(Expression<?> ... expressions) {
        return query.select(expressions).fetch();
    }

    public SelectQuery offset(long i) {
        query = query.offset(i);
        return this;
    }

    public SelectQuery on(Predicate... o) {
        query = query.on(o);
        return this;
    }

    public SelectQuery on(Predicate o) {
        query = query.on(o);
        return this;
    }

    public SelectQuery orderBy(OrderSpecifier<?>... o) {
        query = query.orderBy(o);
        return this;
    }

    public SelectQuery orderBy(OrderSpecifier<?> o) {
        query = query.orderBy(o);
        return this;
    }

    public SelectQuery rightJoin(EntityPath<?> path) {
        query = query.rightJoin(path);
        return this;
    }

    public <E> SelectQuery rightJoin(ForeignKey<E> foreignKey, RelationalPath<E> path) {
        query = query.rightJoin(foreignKey, path);
        return this;
    }

    public SelectQuery where(Predicate... o) {
        query = query.where(o);
        return this;
    }

    public SelectQuery where(Predicate o) {
        query = query.where(o);
        return this;
    }

     /**
      * Run this query and retrieve the result.
      * @param expressions - a list of expressions to return.
      * @return the first value from the result set.
      */
    public Tuple firstResult(Expression<?>... expressions) {
        // The cache is used by default. A repeated identical query returns the stored tuple
        // without hitting the database.
        return firstResult(true, expressions);
    }

    /**
     * Run this query and retrieve the result.
     * @param expressions - a list of expressions to return.
     * @return the only value from the result set.
     * @throws RuntimeException - If no result or more than one result was found
     */
    public Tuple uniqueResult(Expression<?>... expressions) {
        try {
            // The boolean overload already throws on no result. This wrapper only turns QueryDSL's
            // NonUniqueResultException into a RuntimeException with the engine message.
            Tuple res = uniqueResult(true, expressions);
            if (res == null) {
                throw new RuntimeException(Messages.NO_RESULT);
            } else {
                return res;
            }
        }
        catch (NonUniqueResultException e) {
            throw new RuntimeException(Messages.NON_UNIQUE_RESULT);
        }
    }

    /**
     * Run this query and retrieve the result.
     * @param isUseCache - true to use cache, false to do requests without caching data
     * @param expressions - a list of expressions to return.
     * @return the first value from the result set.
     */
    public Tuple firstResult(boolean isUseCache, Expression<?>... expressions) {
        if (isUseCache) {
            // The key includes the projection, so different selected columns on the same query are
            // cached separately.
            return database.getCachedValue(query.select(expressions).getSQL(), SINGLE_TYPE, () -> {
                return query.select(expressions).fetchFirst();
            });
        }
        return query.select(expressions).fetchFirst();
    }

    /**
     * Run this query and retrieve the result.
     * @param isUseCache - if true, will try to obtain result from cache first
     * @param expressions - a list of expressions to return.
     * @return the only value from the result set.
     * @throws RuntimeException - If no result or more than one result was found
     */
    public Tuple uniqueResult(boolean isUseCache, Expression<?>... expressions) {
        try {
            Tuple res;
            if (isUseCache) {
                res = database.getCachedValue(query.select(expressions).getSQL(), UNIQUE_TYPE, () -> {
                    // fetchOne returns null for no rows and throws NonUniqueResultException for
                    // more than one.
                    return query.select(expressions).fetchOne();
                });
            } else {
                res = query.select(expressions).fetchOne();
            }
            if (res == null) {
                // A null from either the cache or the fetch means no matching row.
                throw new RuntimeException(Messages.NO_RESULT);
            } else {
                return res;
            }
        }
        catch (NonUniqueResultException e) {
            throw new RuntimeException(Messages.NON_UNIQUE_RESULT);
        }
    }

    /**
     * Run query and retrieve result expression
     * and return it converted to target runtime type.
     * @param expression expression which value will be retrieved
     * @param resultClass target runtime type
     * @return the first value from the result set, converted to required type
     */
    public <RT, T> RT firstResult(Expression<T> expression, Class<RT> resultClass) {
        return firstResult(true, expression, resultClass);
    }

    /**
     * Run query and retrieve type-safe result expression.
     * @param expression expression which value will be retrieved
     * @return the first value from the result set
     */
    public <RT> RT firstResult(Expression<RT> expression) {
        return firstResult(true, expression);
    }

    /**
     * Run query and retrieve the value as a single result expression.
     * @param expression expression which value will be retrieved
     * @param resultClass target runtime type
     * @return the only value from the result set, converted to required type
     */
    public <RT, T> RT uniqueResult(Expression<T> expression, Class<RT> resultClass) {
        return uniqueResult(true, expression, resultClass);
    }

    /**
     * Run query and retrieve the value as a single result expression.
     * @param expression expression which value will be retrieved
     * @return the only value from the result set
     */
    public <RT> RT uniqueResult(Expression<RT> expression) {
        return uniqueResult(true, expression);
    }

    /**
     * Run query and retrieve result expression
     * and return it converted to target runtime type.
     * @param expression expression which value will be retrieved
     * @param resultClass target runtime type
     * @return the first value from the result set, converted to required type
     */
    public <RT, T> RT firstResult(boolean isUseCache, Expression<T> expression, Class<RT> resultClass) {
        return fetchResult(isUseCache, false, expression, resultClass);
    }

    /**
     * Run query and retrieve type-safe result expression.
     * @param expression expression which value will be retrieved
     * @return the first value from the result set
     */
    public <RT> RT firstResult(boolean isUseCache, Expression<RT> expression) {
        // Object.class is passed as the target, and the value is returned as RT with no conversion
        // to a specific class.
        return (RT) fetchResult(isUseCache, false, expression, Object.class);
    }

    /**
     * Run query and retrieve the value as a single result expression.
     * @param expression expression which value will be retrieved
     * @param resultClass target runtime type
     * @return the only value from the result set, converted to required type
     */
    public <RT, T> RT uniqueResult(boolean isUseCache, Expression<T> expression, Class<RT> resultClass) {
        return fetchResult(isUseCache, true, expression, resultClass);
    }

    /**
     * Run query and retrieve the value as a single result expression.
     * @param expression expression which value will be retrieved
     * @return the only value from the result set
     */
    public <RT> RT uniqueResult(boolean isUseCache, Expression<RT> expression) {
        return (RT) fetchResult(isUseCache, true, expression, Object.class);
    }

    /**
     * Run query and retrieve result expression.
     * @param isUseCache - if true, will try to obtain result from cache first
     * @param isUniqueResult - true for unique result, i.e. the expected count of rows is 1.
     *                         In this case an exception will be thrown if the query returns no rows or more than one row
     * @param expression expression which value will be retrieved
     * @param resultClass target result type
     * @return the value from the result set matching the query, converted to the required type
     */
    private <RT, T> RT fetchResult(boolean isUseCache, boolean isUniqueResult, Expression<T> expression,
                                   Class<RT> resultClass) {
        Object value = null;
        ModelDatabase.DatabaseCacheKey cacheKey = null;
        boolean hit = false;
        LRUCache cache = null;
        if (isUseCache) {
            // Building the key needs the SQL with this projection; the same filter with another
            // column is a different entry.
            SQLBindings bindings = query.select(expression).getSQL();
            cache = database.getCache();
            // Unique and first-result lookups are keyed apart. A cached first row must not satisfy
            // a unique request, which also has to prove there is no second row.
            cacheKey = new ModelDatabase.DatabaseCacheKey(bindings, (isUniqueResult ? UNIQUE_TYPE : SINGLE_TYPE));
            value = cache.get(cacheKey);
            // containsKey separates a cached null (a first-result query that found no rows) from a
            // missing entry. Without it, empty results would be refetched every time.
            hit = value != null || cache.containsKey(cacheKey);
        }

        if (!hit) {
            // Value was not found in cache
            if (isUniqueResult) {
                // Two rows are enough to tell none, one and several apart without reading the
                // whole result.
                QueryModifiers savedModifiers = query.getMetadata().getModifiers();
                List<?> fetchResult;
                try {
                    fetchResult = query.select(expression).limit(2L).fetch();
                } finally {
                    query.getMetadata().setModifiers(savedModifiers);
                }
                if (fetchResult.size() != 1) {
                    if (fetchResult.size() == 0) {
                        throw new RuntimeException(Messages.NO_RESULT);
                    } else {
                        throw new RuntimeException(Messages.NON_UNIQUE_RESULT);
                    }
                }
                // Only one result is available after the fetch.
                value = fetchResult.get(0);
            } else {
                value = query.select(expression).fetchFirst();
            }

            if (isUseCache) {
                // Reached only after a successful fetch. A NO_RESULT or NON_UNIQUE_RESULT failure
                // is never cached, so the next call queries again.
                cache.put(cacheKey, value);
            }
        }

        if (value instanceof CodeValue) {
            // A possibly cached code value is recreated with the utilities of this query
            value = new CodeValue(utilities, ((CodeValue) value).getCode());
        }

        // The raw database value, fetched or cached, is converted to the requested class at this
        // point.
        return utilities.castTypes(value, resultClass);
    }

    public TableFunction tableFunction(TableFunction base,
            Expression<? extends Number> x, Expression<? extends Number> y) {
        var reader = new TableFunctionReader(base);
        // x and y must be the first and second selected columns; the reader builds the function
        // from base using them.
        return (TableFunction) reader.read2(query.select(x, y).getResults());
    }

    public double[] arrayOfDouble(Expression<? extends Number> x) {
        // One numeric column is read into a primitive array, one element per row.
        return DoubleArrayReader.INSTANCE.read2(query.select(x).getResults());
    }

    public int[] arrayOfInt(Expression<? extends Number> x) {
        return IntArrayReader.INSTANCE.read2(query.select(x).getResults());
    }
}
