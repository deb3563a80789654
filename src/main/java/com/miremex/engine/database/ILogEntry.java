package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One entry written into the log tables of the model database (see {@link ModelDatabase#log(ILogEntry)}).
 * An entry yields one or more prepared statements; compound entries (e.g. entering and leaving a
 * statechart state) are held back until their last part arrives and are written as one.
 */
@MireMexInternalAPI
@FunctionalInterface
public interface ILogEntry {

	/**
	 * Returns the statement to execute, with its parameters set, or {@code null} if there is nothing
	 * to write.
	 *
	 * @param logger the model database that writes the entry
	 */
	PreparedStatement getSQLStatement(ModelDatabase logger) throws SQLException;

	/**
	 * Returns {@code true} if the current statement holds a batch of rows (executed with
	 * {@code executeBatch}).
	 */
	default boolean isBatch() {
		return false;
	}

	/**
	 * Moves on to the next statement of this entry.
	 * @return {@code true} if there is one more statement to write
	 */
	default boolean nextStatement() {
		return false;
	}

	/**
	 * Returns {@code true} if this entry is a part of a compound entry.
	 */
	default boolean isCompound() {
		return false;
	}

	/**
	 * Returns {@code true} if this is the part that completes the compound entry.
	 */
	default boolean isCompoundLast() {
		return false;
	}

	/**
	 * Returns the key that the parts of one compound entry share.
	 */
	default Object getCompoundKey() {
		return null;
	}

	/**
	 * Receives the other, earlier part of the compound entry.
	 */
	default void initCompound(ILogEntry otherEntry) {
	}
}
