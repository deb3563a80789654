package com.miremex.engine.connectivity;

import java.sql.ResultSetMetaData;

/**
 * A JDBC result set whose methods throw unchecked exceptions instead of {@link java.sql.SQLException}.
 * Each method does what the method of the same name in {@link java.sql.ResultSet} does; the values of
 * the current row are read through {@link #getSQLResultSet()} or the engine's {@code sqlGetObject}.
 */
public interface ResultSet extends AutoCloseable {

	/**
	 * Returns the wrapped JDBC result set.
	 */
	java.sql.ResultSet getSQLResultSet();

	/**
	 * Returns the statement that produced this result set, or {@code null} if it is not known.
	 */
	Statement getStatement();

	/**
	 * Moves the cursor to the next row.
	 * @return {@code false} if there are no more rows
	 */
	boolean next();

	/**
	 * Moves the cursor to the first row.
	 */
	boolean first();

	/**
	 * Moves the cursor to the given row number (1 is the first row).
	 */
	boolean absolute(int row);

	/**
	 * Returns the current row number, 0 if there is no current row.
	 */
	int getRow();

	/**
	 * Returns the value of the given column (1 is the first column) in the current row.
	 */
	Object getObject(int columnIndex);

	/**
	 * Returns the number, types and properties of the columns.
	 */
	ResultSetMetaData getMetaData();

	/**
	 * Returns the fetch size of the result set.
	 */
	int getFetchSize();

	/**
	 * Closes the result set (and the statement tracked with it).
	 */
	@Override
	void close();
}
