package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

/**
 * Description of the model database, implemented by the class named in the model's
 * {@code DB_DESCRIPTOR_CLASS} property (which also implements {@link TableDataImporter} and
 * {@link TableDataExporter}).
 */
@MireMexInternalAPI
public interface DBInfo {

	/**
	 * Returns the columns of the model database that hold option lists or code, or {@code null} if
	 * there are none.
	 */
	DatabaseCustomType[] getCustomTypes();
}
