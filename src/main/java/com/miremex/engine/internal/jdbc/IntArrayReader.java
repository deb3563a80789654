/*
 * Shared reader that collects the first column of every row, in row order, as ints. Per JDBC, a
 * SQL NULL reads as 0.
 */
package com.miremex.engine.internal.jdbc;

import com.miremex.engine.internal.IntList;

import java.sql.ResultSet;
import java.sql.SQLException;

public class IntArrayReader  extends AbstractResultReader<int[]> {

	public static final IntArrayReader INSTANCE = new IntArrayReader();
	
	private IntArrayReader() {}
	
	protected int[] read(ResultSet result) throws SQLException {
		IntList values = new IntList();
		while (result.next()) {
			values.add(result.getInt(1));
		}
		return values.toArray();
	}
	
	@Override
	protected int[] extractResult(ResultSet resultSet) throws SQLException
	{
		return read(resultSet);
	}
}
