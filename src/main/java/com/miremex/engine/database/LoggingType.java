package com.miremex.engine.database;

import com.miremex.engine.Engine;

/**
 * Kinds of model events that can be logged into the log tables of the model database.
 * {@link #LOGGING} stands for logging as a whole; the others are switched on by the log views
 * selected for the model (see {@link DatabaseLogViews}).
 */
public enum LoggingType {

	/** Logging as a whole: agents, agent types and their elements. */
	LOGGING,
	/** Agent parameters. */
	LOGGING_AGENT_PARAMETERS,
	/** Trace output. */
	LOGGING_TRACE,
	/** Statechart states and transitions. */
	LOGGING_STATECHARTS,
	/** Events. */
	LOGGING_EVENTS,
	/** Agent movement. */
	LOGGING_AGENT_MOVEMENT,
	/** Messages received by agents. */
	LOGGING_AGENT_MESSAGES,
	/** Entries of agents into flowchart blocks. */
	LOGGING_FLOWCHART_ENTRIES,
	/** States of agents in flowchart blocks. */
	LOGGING_FLOWCHART_PROCESS_STATES,
	/** Statistics. */
	LOGGING_STATISTICS,
	/** Data sets. */
	LOGGING_DATASETS,
	/** Histograms. */
	LOGGING_HISTOGRAMS,
	/** States of resource units. */
	LOGGING_RESOURCE_UNIT_STATES,
	/** Utilization of resource pools and units. */
	LOGGING_RESOURCE_UTILIZATION,
	/** Statistics of fluid blocks. */
	LOGGING_FLUID_STATISTICS;

	/**
	 * Returns {@code true} if this kind of event is logged in the model of the given engine.
	 */
	public boolean isLoggingOn(Engine engine) {
		return engine.isLoggingEnabled(this);
	}
}
