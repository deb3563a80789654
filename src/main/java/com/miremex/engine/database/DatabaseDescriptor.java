/*
 * Holds what is needed to open a JDBC connection: the database type, driver class name, URL and
 * connection properties, plus the source file name for file databases. createConnection() loads
 * the driver class, then asks DriverManager for a connection. setExcelStreamingMode() rewrites the
 * URL's option part. equals() and hashCode() use properties, URL, driver and type but not the file
 * name, and descriptors serve as hash-map keys. Changing the URL while a descriptor sits in a map
 * therefore changes its hash code.
 */
package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.connectivity.DatabaseExcelStreamingMode;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

@MireMexInternalAPI
public class DatabaseDescriptor implements Serializable {

	private static final long serialVersionUID = -8257782220718867819L;

	protected final DatabaseType type;
	protected final String fileName;

	protected final String driverClassName;
	/**
	 * Not final because setExcelStreamingMode() replaces it.
	 */
	protected String url;
	protected final Properties properties;

	public DatabaseDescriptor(DatabaseType type, String driverClassName, String url, Properties properties) {
		this(type, driverClassName, url, properties, null);
	}
	
	public DatabaseDescriptor(DatabaseType type, String driverClassName, String url, Properties properties,
			String fileName) {
		this.type = type;
		this.fileName = fileName;
		this.driverClassName = driverClassName;
		this.url = url;
		this.properties = properties;
	}

	public DatabaseType getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}

	public Connection createConnection() throws SQLException {
		try {
			// Loading the class by name lets the driver register itself with DriverManager; a
			// missing class becomes a RuntimeException naming the URL and driver.
			Class.forName(driverClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.databaseDriverNotFound, url, driverClassName));
		}

		Properties properties = new Properties(this.properties); // stored properties serve as defaults
		return DriverManager.getConnection(url, properties);
	}

	public void setExcelStreamingMode(DatabaseExcelStreamingMode streamingMode) {
		// Everything from the first '?' is dropped first, so calls do not pile up options, e.g.
		// "jdbc:xls:file:a.xlsx?readStreaming=true" with WRITE becomes
		// "jdbc:xls:file:a.xlsx?writeStreaming=true".
		int optionsIndex = url.indexOf('?');
		if (optionsIndex >= 0) {
			url = url.substring(0, optionsIndex);
		}

		switch (streamingMode) {
		case READ:
			url += "?readStreaming=true"; // activate streaming read mode
			break;
		case WRITE:
			url += "?writeStreaming=true"; // activate streaming write mode
			break;
		// Any other mode leaves the URL with its options removed.
		default:
			break;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((driverClassName == null) ? 0 : driverClassName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatabaseDescriptor other = (DatabaseDescriptor) obj;
		if (properties == null) {
			if (other.properties != null)
				return false;
		} else if (!properties.equals(other.properties))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (driverClassName == null) {
			if (other.driverClassName != null)
				return false;
		} else if (!driverClassName.equals(other.driverClassName))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
