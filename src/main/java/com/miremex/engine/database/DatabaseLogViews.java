/*
 * Each constant builds its CREATE VIEW statement once, at class load, by filling its SELECT
 * template with the database names of the objects it reads, and stores the union of those objects'
 * logging types. A constant can only refer to constants declared before it, so AGENTS_LOG comes
 * first and later views join against it through %2$s to get readable agent columns. value() finds
 * a view by its database name, and getLoggingTypes() returns copies so that no caller can change
 * the stored set.
 */
package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;

import java.util.Arrays;
import java.util.EnumSet;

import static com.miremex.engine.database.DatabaseLogFunctions.FORMAT_AGENT_NAME;
import static com.miremex.engine.database.DatabaseLogFunctions.FORMAT_AGENT_TYPE_NAME;

/**
 * Views of the log schema: the log tables ({@link DatabaseLogTableType}) shown with the names of
 * agents, agent types and elements in place of their ids.
 *
 * <p>Each declaration consists of the view name, the SELECT template and the objects it reads. The
 * %n$s placeholders in the template are replaced with the names of those objects; an object can only
 * list views declared above it. A view is logged (see {@code AL_SELECTED_LOG_OBJECTS}) when the
 * logging types of the objects it reads are on.
 */
@MireMexInternalAPI
public enum DatabaseLogViews implements DatabaseLoggingObjectDescriptor {

	/**
	 * Arguments 4 and 5 are log functions applied as SQL calls, e.g. %4$s(t.NAME); their logging
	 * types are merged like those of the tables. The LEFT JOIN keeps agents that have not been
	 * destroyed, whose DESTRUCTION_DATE is then null.
	 */
	AGENTS_LOG("agents_log",
			"SELECT a.ID AS AGENT_ID, %4$s(t.NAME) AS AGENT_TYPE, %5$s(a.NAME, a.ID) AS AGENT, "
			+ "a.DATE AS CREATION_DATE, d.DATE AS DESTRUCTION_DATE "
			+ "FROM %1$s a LEFT JOIN %2$s t ON t.ID = a.AGENT_TYPE_ID LEFT JOIN %3$s d ON d.AGENT_ID = a.ID",
			DatabaseLogTableType.AGENTS, DatabaseLogTableType.AGENT_TYPES, DatabaseLogTableType.DESTROYED_AGENTS,
			FORMAT_AGENT_TYPE_NAME, FORMAT_AGENT_NAME),

	AGENT_PARAMETERS_LOG("agent_parameters_log",
			"SELECT a.AGENT_TYPE, a.AGENT, p.PARAMETER_NAME, p.PARAMETER_VALUE "
			+ "FROM %1$s p LEFT JOIN %2$s a ON a.AGENT_ID = p.AGENT_ID",
			DatabaseLogTableType.AGENT_PARAMETERS, AGENTS_LOG),

	TRACE_LOG("trace_log",
			"SELECT a.AGENT_TYPE, a.AGENT, t.DATE, t.MESSAGE_TEXT "
			+ "FROM %1$s t LEFT JOIN %2$s a ON a.AGENT_ID = t.AGENT_ID",
			DatabaseLogTableType.TRACE_LOG, AGENTS_LOG),

	/**
	 * The elements table (%3$s) is joined twice: as e for the state, and as c for the statechart,
	 * which is reached through %4$s by mapping the state's element id to its statechart id.
	 */
	STATECHART_STATES_LOG("statechart_states_log",
			"SELECT a.AGENT_TYPE, a.AGENT, c.NAME AS STATECHART, e.NAME AS STATE, s.ENTRY_DATE, s.EXIT_DATE "
			+ "FROM %1$s s LEFT JOIN %2$s a ON a.AGENT_ID = s.AGENT_ID LEFT JOIN %3$s e ON e.ID = s.STATE_ID "
			+ "LEFT JOIN %4$s sc ON sc.ELEMENT_ID = s.STATE_ID LEFT JOIN %3$s c ON c.ID = sc.STATECHART_ID",
			DatabaseLogTableType.STATECHART_STATES, AGENTS_LOG, DatabaseLogTableType.AGENT_TYPE_ELEMENTS,
			DatabaseLogTableType.AGENT_TYPE_STATECHARTS),

	/**
	 * The elements table is joined twice here too: once for the transition and once for the state
	 * it leaves.
	 */
	STATECHART_TRANSITIONS_LOG("statechart_transitions_log",
			"SELECT a.AGENT_TYPE, a.AGENT, tr.NAME AS TRANSITION, f.NAME AS FROM_STATE, t.DATE "
			+ "FROM %1$s t LEFT JOIN %2$s a ON a.AGENT_ID = t.AGENT_ID LEFT JOIN %3$s tr ON tr.ID = t.TRANSITION_ID "
			+ "LEFT JOIN %3$s f ON f.ID = t.FROM_STATE_ID",
			DatabaseLogTableType.STATECHART_TRANSITIONS, AGENTS_LOG, DatabaseLogTableType.AGENT_TYPE_ELEMENTS),

	/**
	 * Unlike the other views, this one does not read AGENTS_LOG. The agent type is taken from the
	 * event element's AGENT_TYPE_ID, so there is no agent column.
	 */
	EVENTS_LOG("events_log",
			"SELECT %4$s(ty.NAME) AS AGENT_TYPE, e.NAME AS EVENT, ev.DATE "
			+ "FROM %1$s ev LEFT JOIN %2$s e ON e.ID = ev.EVENT_ID LEFT JOIN %3$s ty ON ty.ID = e.AGENT_TYPE_ID",
			DatabaseLogTableType.EVENTS, DatabaseLogTableType.AGENT_TYPE_ELEMENTS, DatabaseLogTableType.AGENT_TYPES,
			FORMAT_AGENT_TYPE_NAME),

	AGENT_MOVEMENT_LOG("agent_movement_log",
			"SELECT a.AGENT_TYPE, a.AGENT, m.SPEED, m.START_DATE, m.STOP_DATE "
			+ "FROM %1$s m LEFT JOIN %2$s a ON a.AGENT_ID = m.AGENT_ID",
			DatabaseLogTableType.AGENT_MOVEMENT, AGENTS_LOG),

	/**
	 * AGENTS_LOG is joined twice, once for the receiving agent and once for the sender.
	 */
	AGENT_MESSAGES_LOG("agent_messages_log",
			"SELECT a.AGENT_TYPE, a.AGENT, s.AGENT AS SENDER, m.MESSAGE, m.DATE "
			+ "FROM %1$s m LEFT JOIN %2$s a ON a.AGENT_ID = m.AGENT_ID LEFT JOIN %2$s s ON s.AGENT_ID = m.SENDER_ID",
			DatabaseLogTableType.AGENT_MESSAGES, AGENTS_LOG),

	FLOWCHART_ENTRIES_LOG("flowchart_entries_log",
			"SELECT a.AGENT_TYPE, a.AGENT, b.AGENT AS BLOCK, f.ENTRY_DATE "
			+ "FROM %1$s f LEFT JOIN %2$s a ON a.AGENT_ID = f.AGENT_ID LEFT JOIN %2$s b ON b.AGENT_ID = f.BLOCK_ID",
			DatabaseLogTableType.FLOWCHART_ENTRIES, AGENTS_LOG),

	FLOWCHART_PROCESS_STATES_LOG("flowchart_process_states_log",
			"SELECT a.AGENT_TYPE, a.AGENT, b.AGENT AS BLOCK, f.ACTIVITY_TYPE, f.START_DATE, f.STOP_DATE "
			+ "FROM %1$s f LEFT JOIN %2$s a ON a.AGENT_ID = f.AGENT_ID LEFT JOIN %2$s b ON b.AGENT_ID = f.BLOCK_ID",
			DatabaseLogTableType.FLOWCHART_PROCESS_STATES, AGENTS_LOG),

	STATISTICS_LOG("statistics_log",
			"SELECT a.AGENT, s.NAME, s.MEAN, s.DEVIATION, s.MINIMUM, s.MAXIMUM, s.MEAN_CONFIDENCE, s.NUMBER "
			+ "FROM %1$s s LEFT JOIN %2$s a ON a.AGENT_ID = s.AGENT_ID",
			DatabaseLogTableType.STATISTICS, AGENTS_LOG),

	/**
	 * The placeholder numbers follow the order of the dependencies, not the order of the joins.
	 * The elements table is %3$s and is joined first, then AGENTS_LOG (%2$s) is joined through the
	 * element's AGENT_ID.
	 */
	DATASETS_LOG("datasets_log",
			"SELECT a.AGENT, e.NAME AS DATASET, d.INDEX, d.X, d.Y "
			+ "FROM %1$s d LEFT JOIN %3$s e ON e.ID = d.ELEMENT_ID LEFT JOIN %2$s a ON a.AGENT_ID = e.AGENT_ID",
			DatabaseLogTableType.DATASETS, AGENTS_LOG, DatabaseLogTableType.AGENT_ELEMENTS),

	HISTOGRAMS_LOG("histograms_log",
			"SELECT a.AGENT, e.NAME AS HISTOGRAM, h.START, h.END, h.PDF, h.CDF "
			+ "FROM %1$s h LEFT JOIN %3$s e ON e.ID = h.ELEMENT_ID LEFT JOIN %2$s a ON a.AGENT_ID = e.AGENT_ID",
			DatabaseLogTableType.HISTOGRAMS, AGENTS_LOG, DatabaseLogTableType.AGENT_ELEMENTS),

	/**
	 * AGENTS_LOG is joined four times, once each for the unit, pool, agent and task ids of the
	 * row.
	 */
	RESOURCE_UNIT_STATES_LOG("resource_unit_states_log",
			"SELECT u.AGENT AS UNIT, p.AGENT AS POOL, r.USAGE_STATE, r.TASK_TYPE, a.AGENT, t.AGENT AS TASK, "
			+ "r.START_DATE, r.STOP_DATE "
			+ "FROM %1$s r LEFT JOIN %2$s u ON u.AGENT_ID = r.UNIT_ID LEFT JOIN %2$s p ON p.AGENT_ID = r.POOL_ID "
			+ "LEFT JOIN %2$s a ON a.AGENT_ID = r.AGENT_ID LEFT JOIN %2$s t ON t.AGENT_ID = r.TASK_ID",
			DatabaseLogTableType.RESOURCE_UNIT_STATES, AGENTS_LOG),

	RESOURCE_POOL_UTILIZATION_LOG("resource_pool_utilization_log",
			"SELECT p.AGENT AS POOL, r.UTILIZATION, r.SIZE "
			+ "FROM %1$s r LEFT JOIN %2$s p ON p.AGENT_ID = r.POOL_ID",
			DatabaseLogTableType.RESOURCE_POOL_UTILIZATION, AGENTS_LOG),

	RESOURCE_UNIT_UTILIZATION_LOG("resource_unit_utilization_log",
			"SELECT u.AGENT AS UNIT, p.AGENT AS POOL, r.UTILIZATION "
			+ "FROM %1$s r LEFT JOIN %2$s u ON u.AGENT_ID = r.UNIT_ID LEFT JOIN %2$s p ON p.AGENT_ID = r.POOL_ID",
			DatabaseLogTableType.RESOURCE_UNIT_UTILIZATION, AGENTS_LOG),

	FLUID_UNITS_LOG("fluid_units_log",
			"SELECT b.AGENT AS BLOCK, f.AMOUNT_UNITS, f.RATE_UNITS "
			+ "FROM %1$s f LEFT JOIN %2$s b ON b.AGENT_ID = f.BLOCK_ID",
			DatabaseLogTableType.FLUID_UNITS, AGENTS_LOG),

	FLUID_STORAGES_LOG("fluid_storages_log",
			"SELECT b.AGENT AS BLOCK, f.MINIMUM, f.MAXIMUM, f.AVERAGE "
			+ "FROM %1$s f LEFT JOIN %2$s b ON b.AGENT_ID = f.BLOCK_ID",
			DatabaseLogTableType.FLUID_STORAGES, AGENTS_LOG),

	FLUID_RATES_LOG("fluid_rates_log",
			"SELECT b.AGENT AS BLOCK, f.PORT, f.TOTAL, f.MINIMUM, f.MAXIMUM, f.AVERAGE "
			+ "FROM %1$s f LEFT JOIN %2$s b ON b.AGENT_ID = f.BLOCK_ID",
			DatabaseLogTableType.FLUID_RATES, AGENTS_LOG),

	FLUID_UTILIZATION_LOG("fluid_utilization_log",
			"SELECT b.AGENT AS BLOCK, f.UTILIZATION "
			+ "FROM %1$s f LEFT JOIN %2$s b ON b.AGENT_ID = f.BLOCK_ID",
			DatabaseLogTableType.FLUID_UTILIZATION, AGENTS_LOG);

	/**
	 * The name of the view in the database, which value() also matches against.
	 */
	private final String viewName;
	/**
	 * The finished statement, computed once in the constructor.
	 */
	private final String createSQL;
	/**
	 * The union of the dependencies' logging types, never handed out directly.
	 */
	private final EnumSet<LoggingType> loggingTypes;

	/**
	 * For AGENT_PARAMETERS_LOG, %1$s becomes the name of the AGENT_PARAMETERS table and %2$s
	 * becomes "agents_log". This yields "CREATE VIEW agent_parameters_log AS SELECT ... FROM <that
	 * table> p LEFT JOIN agents_log a ...".
	 */
	private DatabaseLogViews(String viewName, String selectTemplate, DatabaseLoggingObjectDescriptor... dependencies) {
		this.viewName = viewName;
		// The names are passed to String.format as its varargs array. A placeholder numbered past
		// the last dependency throws MissingFormatArgumentException while the enum class is
		// loaded.
		this.createSQL = "CREATE VIEW " + viewName + " AS " + String.format(selectTemplate,
				Arrays.stream(dependencies).map(DatabaseLoggingObjectDescriptor::getName).toArray());
		// For TRACE_LOG, the set is the TRACE_LOG table's types plus those of AGENTS_LOG, which
		// are in turn the union of its own tables' and functions' types.
		EnumSet<LoggingType> types = EnumSet.noneOf(LoggingType.class);
		for (DatabaseLoggingObjectDescriptor descriptor : dependencies) {
			types.addAll(descriptor.getLoggingTypes());
		}
		this.loggingTypes = types;
	}

	/**
	 * Returns the view with the given name (case is ignored).
	 *
	 * @throws EnumConstantNotPresentException if there is no such view
	 */
	public static DatabaseLogViews value(String name) {
		// A linear scan over the view names rather than the constant names. "TRACE_LOG" and
		// "trace_log" both match the view "trace_log", and a null name matches nothing, so it ends
		// in the exception.
		for (DatabaseLogViews view : values()) {
			if (view.viewName.equalsIgnoreCase(name)) {
				return view;
			}
		}
		throw new EnumConstantNotPresentException(DatabaseLogViews.class, name);
	}

	/**
	 * Returns the logging types that fill the tables this view shows (a new set on each call).
	 */
	@Override
	public EnumSet<LoggingType> getLoggingTypes() {
		// copyOf takes the EnumSet overload here, so it works even when the stored set is empty.
		return EnumSet.copyOf(loggingTypes);
	}

	@Override
	public String getName() {
		return viewName;
	}

	@Override
	public String getType() {
		// Every view reports the same SQL object kind.
		return ModelDatabase.SQL_VIEW;
	}

	@Override
	public String getCreateSQL() {
		return createSQL;
	}
}
