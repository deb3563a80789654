package com.miremex.engine.database;

/**
 * Supported types of databases.
 */
public enum DatabaseType {
    
	/**
	 * Database is Microsoft Excel file accessed via internal driver.
	 */
	EXCEL("com.googlecode.sqlsheet.Driver"),
	
	/**
	 * Database is a database of Microsoft Access, accessed via UCanAccess driver.
	 */
	ACCESS("net.ucanaccess.jdbc.UcanaccessDriver"),
	
	/**
	 * Database is Microsoft SQL Server accessed via internal driver.
	 */
	MSSQL("net.sourceforge.jtds.jdbc.Driver"),
	
	/**
	 * Database is of some other type that should be defined then by specifying driver explicitly.
	 */
	CUSTOM(null);
	
	/**
	 * This is null for CUSTOM, so getDefaultDriverName returns null there and the driver class has
	 * to be given explicitly.
	 */
	private final String driverName;
	
	private DatabaseType(String driverName) {
	    this.driverName = driverName;
	}
	
	/**
	 * Driver used by default for given database type.
	 */
	public String getDefaultDriverName() {
	    return driverName;
	}
}
