package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

/**
 * Category of a model database column whose values are read and written as a model type rather than
 * as a plain SQL value (see {@link DatabaseCustomType}).
 */
@MireMexInternalAPI
public enum DatabaseColumnTypeEnum {

	/**
	 * The column holds constants of an option list (an enum), stored by name.
	 */
	OPTIONS_LIST,

	/**
	 * The column holds code, read as {@link CodeValue}.
	 */
	CODE
}
