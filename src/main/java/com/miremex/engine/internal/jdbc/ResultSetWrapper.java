package com.miremex.engine.internal.jdbc;

import com.miremex.engine.connectivity.ResultSet;
import com.miremex.engine.connectivity.Statement;
import com.miremex.engine.internal.EngineUtilities;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Adapts a JDBC result set to the engine's ResultSet interface; every call delegates and rethrows
 * SQLException unchecked through {@link #wrapException(SQLException)}.
 */
public final class ResultSetWrapper implements ResultSet {

	private final Statement statement;
	private final java.sql.ResultSet resultSet;
	private final ResourceTracker tracker;

	/**
	 * @param statement the wrapped statement that produced the result set, may be {@code null}
	 * @param resultSet the JDBC result set
	 * @param tracker the tracker to report closing to, {@code null} when tracking is off
	 */
	public ResultSetWrapper(Statement statement, java.sql.ResultSet resultSet, ResourceTracker tracker) {
		this.statement = statement;
		this.resultSet = resultSet;
		this.tracker = tracker;
	}

	/**
	 * Returns the given SQL exception as an unchecked exception, for the caller to throw.
	 */
	public static RuntimeException wrapException(SQLException x) {
		return EngineUtilities.asRuntimeException(x);
	}

	@Override
	public java.sql.ResultSet getSQLResultSet() {
		return resultSet;
	}

	@Override
	public Statement getStatement() {
		return statement;
	}

	@Override
	public String toString() {
		return resultSet.toString();
	}

	@Override
	public boolean next() {
		try {
			return resultSet.next();
		} catch (SQLException x) {
			throw wrapException(x);
		}
	}

	@Override
	public boolean first() {
		try {
			return resultSet.first();
		} catch (SQLException x) {
			throw wrapException(x);
		}
	}

	@Override
	public boolean absolute(int row) {
		try {
			return resultSet.absolute(row);
		} catch (SQLException x) {
			throw wrapException(x);
		}
	}

	@Override
	public int getRow() {
		try {
			return resultSet.getRow();
		} catch (SQLException x) {
			throw wrapException(x);
		}
	}

	@Override
	public Object getObject(int columnIndex) {
		try {
			return resultSet.getObject(columnIndex);
		} catch (SQLException x) {
			throw wrapException(x);
		}
	}

	@Override
	public ResultSetMetaData getMetaData() {
		try {
			return resultSet.getMetaData();
		} catch (SQLException x) {
			throw wrapException(x);
		}
	}

	@Override
	public int getFetchSize() {
		try {
			return resultSet.getFetchSize();
		} catch (SQLException x) {
			throw wrapException(x);
		}
	}

	@Override
	public void close() {
		try {
			resultSet.close();
		} catch (SQLException x) {
			throw wrapException(x);
		} finally {
			// A tracked result set also closes its statement and leaves the tracker.
			if (tracker != null) {
				tracker.untrackResultSet(this);
			}
		}
	}
}
