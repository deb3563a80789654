/*
 * Base for readers that turn a JDBC result set into a typed value. Subclasses implement
 * extractResult; read2 takes a raw java.sql.ResultSet and read takes the connectivity wrapper.
 * Both close the result set in finally, even when extraction fails, and rethrow any SQLException,
 * from extraction or from closing, as an unchecked engine error.
 */
package com.miremex.engine.internal.jdbc;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.sql.SQLException;

public abstract class AbstractResultReader<T> {

	/**
	 * Extracts the result from the given query result set.
	 *
	 * @param resultSet
	 *          query result
	 * @return
	 *          the extracted result
	 */
	protected abstract T extractResult(java.sql.ResultSet resultSet) throws SQLException;

	
	
	public T read2(java.sql.ResultSet resultSet) {
		try {
			try {
				return extractResult(resultSet);
			} finally {
				resultSet.close();
			}
		} catch (SQLException x) {
			throw EngineUtilities.wrapRuntimeError(x, Messages.DATABASE_ERROR);
		}
	}
	
	public T read(com.miremex.engine.connectivity.ResultSet resultSet) {
		try {
			try {
				// The raw JDBC set is extracted, but the wrapper is what gets closed.
				return extractResult(resultSet.getSQLResultSet());
			} finally {
				resultSet.close();
			}
		} catch (SQLException x) {
			throw EngineUtilities.wrapRuntimeError(x, Messages.DATABASE_ERROR);
		}
	}
	

}
