package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.querydsl.core.types.Predicate;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLDeleteClause;

/**
 * Represents a DELETE query to be executed on a database table.
 * 
 * Use the {@link #getDSLQuery} to get access to the underlying {@link SQLDeleteClause} object
 * to configure it as needed (since not all methods of {@link SQLDeleteClause} are directly accessible in {@link DeleteQuery}).
 * 
 * @see SQLDeleteClause
 */

public class DeleteQuery {
	private SQLDeleteClause deleteClause;

	private final ModelDatabase database;

	@MireMexInternalAPI
	public DeleteQuery(ModelDatabase database, RelationalPath<?> table) {
		// The connection is taken once here, so the clause runs on the connection the database had
		// at construction.
		this.deleteClause = new SQLDeleteClause(
			database.getConnection(),
			database.getDSLConfiguration(),
			table
		);
		this.database = database;
	}

	// Exposing underlying SQLDeleteClause may be necessary to use some methods
	// that are not implemented directly in this class
	@MireMexInternalAPI
	public SQLDeleteClause getDSLQuery() {
		return deleteClause;
	}

	/**
	 * Executes all DELETE statements that should be done by this delete query.
	 * 
	 * @return amount of rows that were deleted.
	 */
	public long execute() {
		// The result is the number of rows deleted.
		return deleteClause.execute();
	}

	/**
	 * Adds a restriction (WHERE clause) to be executed by delete query.
	 * 
	 * @param predicate predicate to execute
	 * @return this query with additional predicate
	 */
	public DeleteQuery where(Predicate predicate) {
		// Each where call adds its conditions to the ones already present. With no where call at
		// all, execute deletes every row of the table.
		this.deleteClause = deleteClause.where(predicate);
		return this;
	}

	/**
	 * Adds a list of restrictions (WHERE clauses) to be executed by delete query.
	 * 
	 * @param predicates predicates to execute
	 * @return this query with additional predicate
	 */
	public DeleteQuery where(Predicate... predicates) {
		this.deleteClause = deleteClause.where(predicates);
		return this;
	}
}
