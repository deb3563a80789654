/*
 * Holds counters, name and id maps and an enabled flag for database logging, with package-private
 * fields that logging code in this package updates directly. resetBeforeStart() returns every
 * field to its initial state: counts at zero, set and maps empty, and logging enabled.
 */
package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@MireMexInternalAPI
public class DatabaseLogProperties implements Serializable {

	private static final long serialVersionUID = -4002893644036580916L;

	int rowCount = 0;
	int columnCount = 0;
	Set<String> loggedNames = new HashSet<String>();
	int tableCount = 0;
	int recordCount = 0;
	final Map<Class<?>, Integer> classIds = new HashMap<Class<?>, Integer>();
	/**
	 * Keys pair an integer with a string, so an equal pair maps to the same id.
	 */
	final Map<Pair<Integer, String>, Integer> pairIds = new HashMap<Pair<Integer, String>, Integer>();
	final Map<Long, Integer> longIds = new HashMap<Long, Integer>();

	boolean enabled = true;

	@MireMexInternalAPI
	public void resetBeforeStart() {
		rowCount = 0;
		columnCount = 0;
		loggedNames.clear();
		tableCount = 0;
		recordCount = 0;
		classIds.clear();
		pairIds.clear();
		longIds.clear();
		enabled = true;		
	}
}
