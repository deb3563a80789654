package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Collections;
import java.util.Set;

/**
 * A database object (table, view or function) of the log schema of the model database.
 */
@MireMexInternalAPI
public interface DatabaseLoggingObjectDescriptor {

	/**
	 * Returns the name of the object in the database.
	 */
	String getName();

	/**
	 * Returns the SQL kind of the object: {@code TABLE}, {@code VIEW} or {@code FUNCTION}.
	 */
	String getType();

	/**
	 * Returns the SQL statement that creates the object.
	 */
	String getCreateSQL();

	/**
	 * Returns the logging types whose entries this object holds or shows.
	 */
	default Set<LoggingType> getLoggingTypes() {
		return Collections.emptySet();
	}

	/**
	 * Returns the SQL statement that records the object in {@value ModelDatabase#AL_DB_OBJECTS} as a
	 * log object, so that the next creation of the log schema drops it first. It takes the name, the
	 * type and the usage as its three parameters.
	 */
	default String getSaveSQL() {
		return "INSERT INTO " + ModelDatabase.AL_DB_OBJECTS + " (" + ModelDatabase.AL_OBJECT_NAME + ", "
				+ ModelDatabase.AL_OBJECT_TYPE + ", " + ModelDatabase.AL_OBJECT_USAGE + ") VALUES (?, ?, ?)";
	}
}
