/*
 * Keeps one connection per distinct descriptor, as judged by its equals(). The connection is
 * opened on the first getConnection() call and returned again on later calls. close() closes every
 * cached connection and ignores SQLException from each one.
 */
package com.miremex.engine.database;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseDescriptorRegistry implements Closeable {
	private Map<DatabaseDescriptor, Connection> connections = new HashMap<DatabaseDescriptor, Connection>();

	public Connection getConnection(DatabaseDescriptor descriptor) throws SQLException {
		Connection connection = connections.get(descriptor);
		if (connection == null) {
			connection = descriptor.createConnection();
			connections.put(descriptor, connection);
		}
		return connection;
	}
	
	@Override
	public void close() throws IOException {
		for (Connection connection : connections.values()) {
			try {
				connection.close();
			}
			catch (SQLException e) {
				// Ignore...
			}
		}
	}
}
