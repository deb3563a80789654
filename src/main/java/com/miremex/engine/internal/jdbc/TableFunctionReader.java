/*
 * Reads two-column rows (column 1 as argument, column 2 as value) into parallel double arrays and
 * loads them into the TableFunction given at construction. Each read overwrites that same instance
 * and returns it. The base class is raw, so extractResult is typed as Object.
 */
package com.miremex.engine.internal.jdbc;

import com.miremex.engine.TableFunction;
import com.miremex.engine.internal.DoubleList;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TableFunctionReader extends AbstractResultReader {

	private TableFunction f;

	public TableFunctionReader(TableFunction f) {
		this.f = f;
	}

	protected TableFunction read(ResultSet result) throws SQLException {
		DoubleList x = new DoubleList();
		DoubleList y = new DoubleList();
		while (result.next()) {
			x.add(result.getDouble(1));
			y.add(result.getDouble(2));
		}
		// Argument and value arrays have equal lengths because each row adds to both lists.
		f.setArgumentsAndValues(x.toArray(), y.toArray());
		return f;
	}

	@Override
	protected Object extractResult(ResultSet resultSet) throws SQLException
	{
		return read(resultSet);
	}
}
