package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

import java.sql.Connection;

/**
 * Writes model database tables out when the database is disconnected, e.g. into external databases
 * (see {@link UtilitiesDatabase#copyDatabaseTable(Connection, Connection, String, String)}).
 * Implemented by the class named in the model's {@code DB_DESCRIPTOR_CLASS} property.
 */
@MireMexInternalAPI
public interface TableDataExporter {

	/**
	 * Exports the table data that is to be saved when the model finishes.
	 *
	 * @param connection connection to the model database
	 */
	void exportTableDataOnFinish(Connection connection) throws Exception;
}
