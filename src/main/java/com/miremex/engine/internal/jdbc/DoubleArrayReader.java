/*
 * Shared reader that collects the first column of every row, in row order, as doubles. Per JDBC, a
 * SQL NULL reads as 0.0.
 */
package com.miremex.engine.internal.jdbc;

import com.miremex.engine.internal.DoubleList;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DoubleArrayReader  extends AbstractResultReader<double[]> {

	public static final DoubleArrayReader INSTANCE = new DoubleArrayReader();
	
	private DoubleArrayReader() {}
	
	protected double[] read(ResultSet result) throws SQLException {
		DoubleList values = new DoubleList();
		while (result.next()) {
			values.add(result.getDouble(1));
		}
		return values.toArray();
	}
	
	@Override
	protected double[] extractResult(ResultSet resultSet) throws SQLException
	{
		return read(resultSet);
	}
}
