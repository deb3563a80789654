package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

/**
 * Represents an INSERT query to be executed on a database table.
 * <p>The query includes one or more rows, which are added by calling the {@link #values} or {@link #set} method.</p>
 * <p>Use the {@link #getDSLQuery} method to get access to the underlying {@link SQLInsertClause} object
 * to configure it as needed (since not all methods of {@link SQLInsertClause} are directly accessible in {@link InsertQuery}).</p>
 * @see SQLInsertClause
 */

public class InsertQuery {
	private SQLInsertClause insertClause;

	private final ModelDatabase database;

	@MireMexInternalAPI
	public InsertQuery(ModelDatabase database, RelationalPath<?> table) {
		// The connection is taken once here, so the insert runs on the connection the database had
		// at construction.
		this.insertClause = new SQLInsertClause(
			database.getConnection(),
			database.getDSLConfiguration(),
			table
		);
		this.database = database;
	}

	/**
	 * Exposes underlying {@link SQLInsertClause}, which is necessary to use some methods
	 * that are not implemented directly in this class.
	 *
	 * @return underlying {@link SQLInsertClause}.
	 */
	@MireMexInternalAPI
	public SQLInsertClause getDSLQuery() {
		return insertClause;
	}

	/**
	 * Adds columns to which values will be added through the next call to {@link #values} method.
	 * All columns listed here should have values added to the query.
	 *
	 * @param paths paths of required columns for the table.
	 * @return this query with additional columns specified.
	 */
	public InsertQuery columns(Path<?>... paths) {
		// Columns and values pair by position: the i-th value goes into the i-th column, so both
		// lists must match in length and order.
		this.insertClause = insertClause.columns(paths);
		return this;
	}

	/**
	 * Adds column value to the insert clause.
	 *
	 * @param path path that specified a column.
	 * @param arg value to be added to the query for a specified column.
	 * @param <T> type of column.
	 * @return this query with additional set values.
	 */
	public <T> InsertQuery set(Path<T> path, Expression<? extends T> arg) {
		// set supplies the column and its value together, so a column added this way needs no
		// columns call.
		this.insertClause = insertClause.set(path, arg);
		return this;
	}

	/**
	 * Adds a row to the insert clause. Values by order should go by respected columns specified before by {@link #columns}.
	 *
	 * @param args values for a new row.
	 * @return this query with additional set values.
	 */
	public InsertQuery values(Object... args) {
		this.insertClause = insertClause.values(args);
		return this;
	}

	/**
	 * Executes all INSERT statements that should be done by this query.
	 *
	 * @return result of executing the underlying {@link SQLInsertClause}.
	 */
	public long execute() {
		// The result is the row count reported for the insert.
		return insertClause.execute();
	}

}
