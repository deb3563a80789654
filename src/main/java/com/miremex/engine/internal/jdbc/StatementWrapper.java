/*
 * Adapts a java.sql.Statement to the engine's Statement interface by delegating every call. Any
 * SQLException is converted by ResultSetWrapper.wrapException into an unchecked exception, so
 * callers need no checked handling. Result sets it returns are wrapped with this wrapper as their
 * statement and no tracker. Closing untracks the wrapper from the ResourceTracker it was created
 * with, if any.
 */
package com.miremex.engine.internal.jdbc;

import com.miremex.engine.connectivity.ResultSet;
import com.miremex.engine.connectivity.Statement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;

public final class StatementWrapper implements Statement {

	private final java.sql.Statement statement;
	/**
	 * Null when the statement was wrapped without tracking; close then skips untracking.
	 */
	private final ResourceTracker tracker;

	public StatementWrapper(java.sql.Statement statement, ResourceTracker tracker) {
		this.statement = statement;
		this.tracker = tracker;
	}

	@Override
	public java.sql.Statement getSQLStatement() {
		return statement;
	}

	@Override
	public String toString() {
		// Delegates to the driver's text, so output depends on the JDBC driver.
		return statement.toString();
	}

	@Override
	public ResultSet executeQuery(String sql) {
		try {
			// The result set is wrapped with this wrapper as its statement and a null tracker, so
			// it is not registered even when this statement is.
			return new ResultSetWrapper(this, statement.executeQuery(sql), null);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public ResultSet getGeneratedKeys() {
		try {
			// Per JDBC, keys are present only if the statement ran with a generated-keys option
			// such as Statement.RETURN_GENERATED_KEYS.
			return new ResultSetWrapper(this, statement.getGeneratedKeys(), null);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public ResultSet getResultSet() {
		try {
			// Per JDBC this can be null when the current result is an update count or absent; null
			// is returned as is.
			java.sql.ResultSet rs = statement.getResultSet();
			return rs == null ? null : new ResultSetWrapper(this, rs, null);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void close() {
		try {
			statement.close();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		} finally {
			if (tracker != null) {
				tracker.untrackStatement(this);
			}
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) {
		try {
			// The returned driver object bypasses this wrapper's exception conversion and
			// tracking.
			return statement.unwrap(iface);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		try {
			return statement.isWrapperFor(iface);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int executeUpdate(String sql) {
		try {
			// Per JDBC, returns the affected row count, or 0 for statements that return nothing.
			return statement.executeUpdate(sql);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getMaxFieldSize() {
		try {
			// Per JDBC, 0 means no limit on column byte size.
			return statement.getMaxFieldSize();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setMaxFieldSize(int max) {
		try {
			statement.setMaxFieldSize(max);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getMaxRows() {
		try {
			return statement.getMaxRows();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setMaxRows(int max) {
		try {
			// Per JDBC, 0 means no row limit; rows past the limit are dropped without notice.
			statement.setMaxRows(max);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setEscapeProcessing(boolean enable) {
		try {
			statement.setEscapeProcessing(enable);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getQueryTimeout() {
		try {
			return statement.getQueryTimeout();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setQueryTimeout(int seconds) {
		try {
			// Seconds to wait for execution; per JDBC, 0 means no limit.
			statement.setQueryTimeout(seconds);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void cancel() {
		try {
			// Per JDBC this may be called from another thread to abort a running statement.
			statement.cancel();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public SQLWarning getWarnings() {
		try {
			// Per JDBC, returns the first warning of the chain, or null if there is none.
			return statement.getWarnings();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void clearWarnings() {
		try {
			statement.clearWarnings();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setCursorName(String name) {
		try {
			statement.setCursorName(name);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean execute(String sql) {
		try {
			// Per JDBC, true means the first result is a result set (read it with getResultSet);
			// false means an update count or no result.
			return statement.execute(sql);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getUpdateCount() {
		try {
			// Per JDBC, -1 when the current result is a result set or there are no more results.
			return statement.getUpdateCount();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean getMoreResults() {
		try {
			// Per JDBC, implicitly closes the current result set. Results are exhausted when this
			// returns false and getUpdateCount returns -1.
			return statement.getMoreResults();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setFetchDirection(int direction) {
		try {
			// Per JDBC, only a hint to the driver, as are the fetch size settings.
			statement.setFetchDirection(direction);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getFetchDirection() {
		try {
			return statement.getFetchDirection();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setFetchSize(int rows) {
		try {
			statement.setFetchSize(rows);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getFetchSize() {
		try {
			return statement.getFetchSize();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getResultSetConcurrency() {
		try {
			return statement.getResultSetConcurrency();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getResultSetType() {
		try {
			return statement.getResultSetType();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void addBatch(String sql) {
		try {
			// Commands accumulate until executeBatch or clearBatch.
			statement.addBatch(sql);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void clearBatch() {
		try {
			statement.clearBatch();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int[] executeBatch() {
		try {
			// Per JDBC, returns one update count per batched command, in the order they were
			// added.
			return statement.executeBatch();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public Connection getConnection() {
		try {
			// Returns the raw JDBC connection, not an engine wrapper.
			return statement.getConnection();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean getMoreResults(int current) {
		try {
			// current is a Statement constant such as KEEP_CURRENT_RESULT or CLOSE_CURRENT_RESULT
			// and controls what happens to open result sets.
			return statement.getMoreResults(current);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) {
		try {
			return statement.executeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) {
		try {
			return statement.executeUpdate(sql, columnIndexes);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) {
		try {
			return statement.executeUpdate(sql, columnNames);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) {
		try {
			return statement.execute(sql, autoGeneratedKeys);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) {
		try {
			return statement.execute(sql, columnIndexes);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean execute(String sql, String[] columnNames) {
		try {
			return statement.execute(sql, columnNames);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public int getResultSetHoldability() {
		try {
			return statement.getResultSetHoldability();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean isClosed() {
		try {
			return statement.isClosed();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setPoolable(boolean poolable) {
		try {
			statement.setPoolable(poolable);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean isPoolable() {
		try {
			return statement.isPoolable();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void closeOnCompletion() {
		try {
			// Per JDBC, the statement then closes itself once all its dependent result sets are
			// closed. That closing happens in the driver, so it does not reach this wrapper's
			// tracker.
			statement.closeOnCompletion();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public boolean isCloseOnCompletion() {
		try {
			return statement.isCloseOnCompletion();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public long getLargeUpdateCount() {
		try {
			// The long variants report counts that may exceed the int range.
			return statement.getLargeUpdateCount();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public void setLargeMaxRows(long max) {
		try {
			statement.setLargeMaxRows(max);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public long getLargeMaxRows() {
		try {
			return statement.getLargeMaxRows();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public long[] executeLargeBatch() {
		try {
			return statement.executeLargeBatch();
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public long executeLargeUpdate(String sql) {
		try {
			return statement.executeLargeUpdate(sql);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public long executeLargeUpdate(String sql, int autoGeneratedKeys) {
		try {
			return statement.executeLargeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public long executeLargeUpdate(String sql, int[] columnIndexes) {
		try {
			return statement.executeLargeUpdate(sql, columnIndexes);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

	@Override
	public long executeLargeUpdate(String sql, String[] columnNames) {
		try {
			return statement.executeLargeUpdate(sql, columnNames);
		} catch (SQLException x) {
			throw ResultSetWrapper.wrapException(x);
		}
	}

}
