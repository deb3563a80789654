package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

import java.sql.Connection;

/**
 * Fills model database tables when the database is opened, e.g. from external databases
 * (see {@link UtilitiesDatabase#copyDatabaseTable(Connection, Connection, String, String)}).
 * Implemented by the class named in the model's {@code DB_DESCRIPTOR_CLASS} property.
 */
@MireMexInternalAPI
public interface TableDataImporter {

	/**
	 * Imports the table data that is to be loaded on startup.
	 *
	 * @param connection connection to the model database
	 */
	void importTableDataOnStartup(Connection connection) throws Exception;
}
