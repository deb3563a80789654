/*
 * Builds the log entries that a ModelDatabase turns into SQL rows for a simulation run. Each entry
 * is handed the logger, asks its statement cache for an insert or update statement on one table
 * with named columns, binds the parameters in that column order and returns the statement. Entries
 * that log many rows add each row to the statement's batch. Output-element entries first write a
 * header row and then their data batch. Statechart enter and exit entries form a compound pair
 * matched by agent and state, so the exit writes the whole row using data from the enter.
 */
package com.miremex.engine.database;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.Statechart;
import com.miremex.engine.Transition;
import com.miremex.engine.Utilities;
import com.miremex.engine.analysis.DataSet;
import com.miremex.engine.analysis.HistogramData;
import com.miremex.engine.analysis.HistogramSimpleData;
import com.miremex.engine.analysis.StatisticsContinuous;
import com.miremex.engine.analysis.StatisticsDiscrete;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Creates {@link ILogEntry} instances for logged events
 */
@MireMexInternalAPI
public class LogEntryFactory {
  /**
   * Column order shared by every histogram row, so the parameter indexes in setHistogramRow and
   * the CDF index 5 depend on this array.
   */
  private static final String[] histogramColumns = new String[] { "ELEMENT_ID", "START", "END", "PDF",
      "CDF" };

  /**
   * Model-time timestamps bound through setTimestamp inside these lambdas are read from the engine
   * when the logger calls the entry, not when the factory method runs.
   */
  public static ILogEntry agentLogEntry(final Agent agent) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENTS, new String[] { "ID",
          "AGENT_TYPE_ID", "NAME", "DATE" });
      s.setInt(1, agent.getId());
      s.setInt(2, agent.getAgentTypeId());
      s.setString(3, agent.getName());
      setTimestamp(agent, s, 4);
      return s;
    };
  }
  
  /**
   * Writes one batch row per parameter name, with values converted by
   * UtilitiesDatabase.toStringDB.
   */
  public static ILogEntry agentParametersLogEntry(final Agent agent) {
    
    final String[] parameterNames = agent.getParameterNames();
    // For an agent with no parameters the caller gets null instead of an entry.
    if (parameterNames.length == 0) return null;
    
    return new ILogEntry() {

      @Override
      public boolean isBatch() {
        return true;
      }

      @Override
      public PreparedStatement getSQLStatement(ModelDatabase logger) throws SQLException {
        PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENT_PARAMETERS, new String[] { "AGENT_ID",
            "PARAMETER_NAME", "PARAMETER_VALUE" });
        
        // The same statement is rebound for each name and queued with addBatch. For example, two
        // parameters give two queued rows with the same AGENT_ID.
        for (String pname : parameterNames) {
          s.setInt(1, agent.getId());
          s.setString(2, pname);
          s.setString(3, UtilitiesDatabase.toStringDB(agent.getParameter(pname)));
          s.addBatch();
        }
        return s;
      }
    };
  }
  
  public static ILogEntry agentTypeLogEntry(final int id, final String className) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENT_TYPES, new String[] { "ID", "NAME" });
      s.setInt(1, id);
      s.setString(2, className);
      return s;
    };
  }
  
  /**
   * The element row takes its AGENT_TYPE_ID from the agent, while the element id is supplied by
   * the caller.
   */
  public static ILogEntry agentTypeElementLogEntry(final int id, final Agent agent, final String elementName) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENT_TYPE_ELEMENTS, new String[] { "ID", "AGENT_TYPE_ID", "NAME" });
      s.setInt(1, id);
      s.setInt(2, agent.getAgentTypeId());
      s.setString(3, elementName);
      return s;
    };
  }
  
  public static ILogEntry flowchartEntry(final Agent agent, final Agent block) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.FLOWCHART_ENTRIES, new String[] { "AGENT_ID",
          "BLOCK_ID", "ENTRY_DATE" });
      s.setInt(1, agent.getId());
      // A null block is stored as SQL NULL, so an entry with no block still records the agent and
      // the date.
      if (block != null) {
        s.setInt(2, block.getId());
      } else {
        s.setNull(2, Types.INTEGER);
      }
      setTimestamp(agent, s, 3);
      return s;
    };
  }
  
  /**
   * START_DATE comes from the caller's millisecond value, and STOP_DATE is the model time when the
   * statement is built.
   */
  public static ILogEntry flowchartProcessStateChangedLogEntry(final Agent agent, final Agent block, final Object stateName,
      final long fromMillis) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.FLOWCHART_PROCESS_STATES,
          new String[] { "AGENT_ID", "BLOCK_ID", "ACTIVITY_TYPE", "START_DATE", "STOP_DATE" });
      s.setInt(1, agent.getId());
      s.setInt(2, block.getId());
      s.setString(3, stateName.toString());
      s.setTimestamp(4, new Timestamp(fromMillis));
      setTimestamp(agent, s, 5);
      return s;
    };
  }
  
  /**
   * agent and task may be null. resourceUnit, resourcePool, usageState and activityType are
   * dereferenced without checks.
   */
  public static ILogEntry resourceUnitStateChangedLogEntry(final Agent resourceUnit, final Agent resourcePool,
      final Object usageState, final Object activityType, final Agent agent, final Agent task, final long fromMillis) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.RESOURCE_UNIT_STATES,
          new String[] { "UNIT_ID", "POOL_ID", "USAGE_STATE", "TASK_TYPE", "AGENT_ID", "TASK_ID", "START_DATE", "STOP_DATE" });
      // Every branch below advances the index by one, so the columns always land at positions 1 to
      // 8 whether or not the optional ids are null.
      int parameterIndex = 1;
      s.setInt(parameterIndex++, resourceUnit.getId());
      s.setInt(parameterIndex++, resourcePool.getId());
      s.setString(parameterIndex++, usageState.toString());
      s.setString(parameterIndex++, activityType.toString());
      if (agent != null) {
        s.setInt(parameterIndex++, agent.getId());
      } else {
        s.setNull(parameterIndex++, Types.INTEGER);
      }
      if (task != null) {
        s.setInt(parameterIndex++, task.getId());
      } else {
        s.setNull(parameterIndex++, Types.INTEGER);
      }
      s.setTimestamp(parameterIndex++, new Timestamp(fromMillis));
      // The stop date uses the unit's engine clock, which gives the model time at which this row
      // is built.
      setTimestamp(resourceUnit, s, parameterIndex++);
      return s;
    };
  }
  
  /**
   * Pool-level utilization row. The pool's size is written alongside the utilization value.
   */
  public static ILogEntry resourcePoolUtilizationLogEntry(final Agent resourcePool,
      final double utilization, final int size) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.RESOURCE_POOL_UTILIZATION, new String[] { "POOL_ID",
          "UTILIZATION", "SIZE" });
      s.setInt(1, resourcePool.getId());
      s.setDouble(2, utilization);
      s.setInt(3, size);
      return s;
    };
  }
  
  public static ILogEntry resourceUnitUtilizationLogEntry(final Agent resourceUnit,
      final Agent resourcePool, final double utilization) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.RESOURCE_UNIT_UTILIZATION, new String[] { "UNIT_ID", "POOL_ID", "UTILIZATION" });
      s.setInt(1, resourceUnit.getId());
      s.setInt(2, resourcePool.getId());
      s.setDouble(3, utilization);
      return s;
    };
  }
  
  public static ILogEntry fluidUnitsLogEntry(final Agent block,
      final String amountUnits, final String rateUnits) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.FLUID_UNITS, new String[] { "BLOCK_ID", "AMOUNT_UNITS", "RATE_UNITS" });
      s.setInt(1, block.getId());
      s.setString(2, amountUnits);
      s.setString(3, rateUnits);
      return s;
    };
  }
  
  /**
   * Stores summary values of a storage block. The three doubles are written as given, with no
   * range check.
   */
  public static ILogEntry fluidStoragesLogEntry(final Agent block, final double min, final double max,
      final double average) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.FLUID_STORAGES, new String[] { "BLOCK_ID", "MINIMUM", "MAXIMUM", "AVERAGE" });
      s.setInt(1, block.getId());
      s.setDouble(2, min);
      s.setDouble(3, max);
      s.setDouble(4, average);
      return s;
    };
  }
  
  /**
   * One row per block and port, holding the total followed by the minimum, maximum and average.
   */
  public static ILogEntry fluidRatesLogEntry(final Agent block, final String port, final double total,
      final double min, final double max, final double average) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.FLUID_RATES, new String[] { "BLOCK_ID", "PORT", "TOTAL",
          "MINIMUM", "MAXIMUM", "AVERAGE" });
      s.setInt(1, block.getId());
      s.setString(2, port);
      s.setDouble(3, total);
      s.setDouble(4, min);
      s.setDouble(5, max);
      s.setDouble(6, average);
      return s;
    };
  }
  
  public static ILogEntry fluidUtilizationLogEntry(final Agent block, final double utilization) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.FLUID_UTILIZATION, new String[] { "BLOCK_ID", "UTILIZATION" });
      s.setInt(1, block.getId());
      s.setDouble(2, utilization);
      return s;
    };
  }
  
  public static ILogEntry eventOccurredLogEntry(final EventOriginator eventOriginator) {
    // When the originator does not log to the database, the caller gets null and nothing is
    // queued.
    if (!eventOriginator.isLoggingToDB()) return null;
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.EVENTS, new String[] { "EVENT_ID", "DATE" });
      
      // The event id is resolved by the logger at write time, not when the entry is created.
      s.setInt(1, logger.getEventId(eventOriginator));
      setTimestamp(eventOriginator.getAgent(), s, 2);
      return s;
    };
  }
  
  /**
   * Creates log entry for the case when agent is about to be deleted
   * 
   * @param agent
   */
  public static ILogEntry agentDied(final Agent agent) {
    // The DATE is the model time at which the logger builds this statement.
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.DESTROYED_AGENTS, new String[] { "AGENT_ID", "DATE" });
      s.setInt(1, agent.getId());
      setTimestamp(agent, s, 2);
      return s;
    };
  }
  
  public static ILogEntry changeAgentNameLogEntry(final int agentId, final String newName) {
    return logger -> {
      // In the update statement the changed column is bound first and the ID key after it, so
      // newName is parameter 1 and agentId is parameter 2.
      PreparedStatement s = logger.getStatements().getUpdateStatement(DatabaseLogTableType.AGENTS, "ID", new String[] { "NAME" });
      s.setString(1, newName);
      s.setInt(2, agentId);
      return s;
    };
  }
  
  /**
   * Log entry creator for traceln(String) method
   * @param context object where traceln() method was called
   * @param line string to log
   */
  public static ILogEntry traceLogEntry(final Utilities context, final String line) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.TRACE_LOG, new String[] { "AGENT_ID", "DATE", "MESSAGE_TEXT" });
      // Traces from contexts that are not agents get a NULL AGENT_ID, but they still take their
      // date from the context's engine.
      if (context instanceof Agent) {
        s.setInt(1, ((Agent)context).getId());
      } else {
        s.setNull(1, Types.INTEGER);
      }
      setTimestamp(context, s, 2);
      s.setString(3, line);
      return s;
    };
  }
  
  /**
   * The transition id and the from-state id are both looked up through the logger when the row is
   * built.
   */
  public static <T extends Enum<T> & IStatechartState<?, T>> ILogEntry statechartTransitionLogEntry(
      final Agent agent, final Statechart<T> statechart, final Transition transition, final T fromState) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.STATECHART_TRANSITIONS, new String[] { "AGENT_ID",
          "TRANSITION_ID", "FROM_STATE_ID", "DATE" });
      
      s.setInt(1, agent.getId());
      // A null transition is written as a NULL TRANSITION_ID.
      if (transition != null) {
        s.setInt(2, logger.getEventId(transition));
      } else {
        s.setNull(2, Types.INTEGER);
      }
      s.setInt(3, logger.getAgentTypeStateId(agent, statechart, fromState));
      setTimestamp(agent, s, 4);
      return s;
    };
  }
  
  public static ILogEntry statechartElementLogEntry(
      final Agent agent, final Statechart<?> statechart, final int elementId) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENT_TYPE_STATECHARTS, 
          new String[] { "STATECHART_ID", "ELEMENT_ID" });
      
      // The statechart id is looked up through the logger, and the element id is the caller's
      // value.
      s.setInt(1, logger.getStatechartId(statechart));
      s.setInt(2, elementId);
      return s;
    };
  }
  
  /**
   * Binds the current model date of the context's engine, in milliseconds, as a SQL timestamp at
   * the given index.
   */
  private static void setTimestamp(Utilities context, PreparedStatement s, int parameterIndex) throws SQLException {
    s.setTimestamp(parameterIndex, 
        new Timestamp(context.getEngine().dateInMillis()));
  }
  
  /**
   * Both ends of the movement come from the caller, so unlike most entries this one never reads
   * the engine clock.
   */
  public static ILogEntry agentMovementLogEntry(final int agentId, final double speed, final long fromMillis,
      final long toMillis) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENT_MOVEMENT, new String[] { "AGENT_ID", "SPEED",
          "START_DATE", "STOP_DATE" });
      s.setInt(1, agentId);
      s.setDouble(2, speed);
      s.setTimestamp(3, new Timestamp(fromMillis));
      s.setTimestamp(4, new Timestamp(toMillis));
      return s;
    };
  }
  
  public static ILogEntry messageReceived(final Agent receiver, final Agent sender, final Object message) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENT_MESSAGES, new String[] { "AGENT_ID",
          "SENDER_ID", "MESSAGE", "DATE" });
      s.setInt(1, receiver.getId());
      if (sender != null) {
        s.setInt(2, sender.getId());
      } else {
        s.setNull(2, Types.INTEGER);
      }
      // The message object is converted by UtilitiesDatabase.toStringDB before it is stored.
      s.setString(3, UtilitiesDatabase.toStringDB(message));
      setTimestamp(receiver, s, 4);
      return s;
    };
  }
  
  /**
   * A null agent gives a NULL AGENT_ID, so statistics that are not tied to an agent can still be
   * logged.
   */
  public static ILogEntry statisticsContinuousLogEntry(final Agent agent, final String name,
      final StatisticsContinuous value) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.STATISTICS,
          new String[] { "AGENT_ID", "NAME", "MINIMUM", "MAXIMUM", "MEAN", "DEVIATION", "MEAN_CONFIDENCE", "NUMBER" });
      if (agent == null) {
        s.setNull(1, Types.INTEGER);
      } else {
        s.setInt(1, agent.getId());
      }
      s.setString(2, name);
      s.setDouble(3, value.min());
      s.setDouble(4, value.max());
      s.setDouble(5, value.mean());
      s.setDouble(6, value.deviation());
      s.setDouble(7, value.meanConfidence());
      // The count is bound as a double into NUMBER.
      s.setDouble(8, value.count());
      return s;
    };
  }
  
  /**
   * Writes to the same STATISTICS table and columns as the continuous variant, with the values
   * taken from a StatisticsDiscrete.
   */
  public static ILogEntry statisticsDiscreteLogEntry(final Agent agent, final String name,
      final StatisticsDiscrete value) {
    return logger -> {
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.STATISTICS,
          new String[] { "AGENT_ID", "NAME", "MINIMUM", "MAXIMUM", "MEAN", "DEVIATION", "MEAN_CONFIDENCE", "NUMBER" });
      if (agent == null) {
        s.setNull(1, Types.INTEGER);
      } else {
        s.setInt(1, agent.getId());
      }
      s.setString(2, name);
      s.setDouble(3, value.min());
      s.setDouble(4, value.max());
      s.setDouble(5, value.mean());
      s.setDouble(6, value.deviation());
      s.setDouble(7, value.meanConfidence());
      s.setDouble(8, value.count());
      return s;
    };
  }
  
  public static ILogEntry dataSetLogEntry(final Agent agent, final String name, final DataSet data) {
    return new ElementLogEntry(agent, name) {
      @Override
      PreparedStatement buildStatement(ModelDatabase logger) throws SQLException {
        PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.DATASETS, new String[] { "ELEMENT_ID", "INDEX", "X", "Y" });
        
        // Each point becomes one batch row whose INDEX is its position, for example three points
        // give rows with index 0, 1 and 2.
        for (int i = 0, e = data.size(); i < e; i++) {
          s.setInt(1, elementId);
          s.setInt(2, i);
          s.setDouble(3, data.getX(i));
          s.setDouble(4, data.getY(i));
          s.addBatch();
        }
        return s;
      }
      
      @Override
      public boolean nextStatement() {
        // super.nextStatement() is true only on the first call, while the header is pending. So
        // this returns true at most once, and only when the data set has points.
        if (super.nextStatement() && data.size() > 0) return true;
        return false;
      }
    };
  }
  
  public static ILogEntry histogramDataLogEntry(final Agent agent, final String name,
      final HistogramData histogram) {
    return new ElementLogEntry(agent, name) {
      @Override
      PreparedStatement buildStatement(ModelDatabase logger) throws SQLException {
        // When CDF is disabled, every row gets a NULL CDF column.
        boolean isCdf = histogram.isCDFEnabled();
        PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.HISTOGRAMS, histogramColumns);
        double xMin = histogram.getXMin();
        double intervalWidth = histogram.getIntervalWidth();
        
        // Only HistogramSimpleData exposes probability mass below and above the interval range. It
        // is written as open-ended rows with infinite bounds.
        if (histogram instanceof HistogramSimpleData) {
          double leftPart = ((HistogramSimpleData)histogram).getPDFOutsideLow();
          // A lower tail is written only when it is positive. Its CDF equals its own PDF because
          // nothing lies below it.
          if (leftPart > 0) {
            setHistogramRow(s, Double.NEGATIVE_INFINITY, xMin, leftPart);
            if (isCdf)
              s.setDouble(5, leftPart);
            else
              s.setNull(5, Types.DOUBLE);
            s.addBatch();
          }
        }
        for (int i = 0, e = histogram.getNumberOfIntervals(); i < e; i++) {
          // Interval bounds are derived from xMin and the width. For example, xMin 0 and width 2
          // give rows 0 to 2, 2 to 4 and 4 to 6 for three intervals.
          setHistogramRow(s, xMin + i * intervalWidth, xMin + (i + 1) * intervalWidth, histogram.getPDF(i));
          if (isCdf)
            s.setDouble(5, histogram.getCDF(i));
          else
            s.setNull(5, Types.DOUBLE);
          s.addBatch();
        }
        if (histogram instanceof HistogramSimpleData) {
          double rightPart = ((HistogramSimpleData)histogram).getPDFOutsideHigh();
          if (rightPart > 0) {
            // The upper tail runs from getXMax() to positive infinity, and its CDF is written as 1
            // because it is the last row.
            setHistogramRow(s, histogram.getXMax(), Double.POSITIVE_INFINITY, rightPart);
            if (isCdf)
              s.setDouble(5, 1d);
            else
              s.setNull(5, Types.DOUBLE);
            s.addBatch();
          }
        }
        return s;
      }
      
      // Binds columns 1 to 4 of histogramColumns. The caller sets CDF (index 5) separately before
      // adding the batch.
      private void setHistogramRow(PreparedStatement s, double start, double end, double pdf)
          throws SQLException {
        s.setInt(1, elementId);
        s.setDouble(2, start);
        s.setDouble(3, end);
        s.setDouble(4, pdf);
      }
      
      @Override
      public boolean nextStatement() {
        // As for data sets, this is true only on the first call and only when the histogram has at
        // least one interval.
        if (super.nextStatement() && histogram.getNumberOfIntervals() > 0) return true;
        return false;
      }
    };
  }
  
  /**
   * Compares two log entries for sorting purposes.
   * Statechart state entries are ordered by agent id, then by state order;
   * other entries are ordered by hash code, and null entries go last.
   */
  public static int compareLogEntries(ILogEntry t1, ILogEntry t2) {
    if (t1 == null && t2 == null) return 0;
    if (t1 == null) return 1;
    if (t2 == null) return -1;
    
    // Enter and exit entries both extend StatechartStateKey, so each of them is ordered here.
    if (t1 instanceof StatechartStateKey && t2 instanceof StatechartStateKey) {
      StatechartStateKey l1 = (StatechartStateKey)t1;
      StatechartStateKey l2 = (StatechartStateKey)t2;
      // For example, agent 3's entries sort before agent 5's entries, and within one agent lower
      // state ordinals come first.
      int resultByAgent = Integer.compare(l1.agent.getId(), l2.agent.getId());
      if (resultByAgent != 0) {
        return resultByAgent;
      }
      return Integer.compare(l1.state.ordinal(), l2.state.ordinal());
    }
    
    // Hash codes give an order that is not based on content, and two different entries with equal
    // hashes compare as 0.
    return Integer.compare(t1.hashCode(), t2.hashCode());
  }

  public static <T extends Enum<T> & IStatechartState<?, T>> ILogEntry
      statechartEnterStateLogEntry(Agent agent, Statechart<T> statechart, T state) {
    return new StatechartEnterLogEntry<>(agent, statechart, state);
  }
  
  public static <T extends Enum<T> & IStatechartState<?, T>> ILogEntry
  statechartExitStateLogEntry(Agent agent, Statechart<T> statechart, T state) {
    // The exit entry does not keep the statechart, because it reads the state id through the enter
    // entry it is paired with.
    return new StatechartExitLogEntry<>(agent, state);
  }
  
  /**
   * Common base for output elements: the first statement stores a header row for
   * the element in the agent elements table, then the entry behaves like an
   * ordinary batch log entry built by {@link #buildStatement}
   */
  private static abstract class ElementLogEntry implements ILogEntry {

    private Agent agent;
    private String name;
    /**
     * True until nextStatement is called for the first time. It selects between the header row and
     * the data batch.
     */
    private boolean headerPending = true;
    /**
     * Assigned while the header is built, so buildStatement depends on the header statement having
     * been produced first.
     */
    int elementId;
    
    ElementLogEntry(Agent agent, String elementName) {
      this.agent = agent;
      this.name = elementName;
    }
    
    @Override
    public PreparedStatement getSQLStatement(ModelDatabase logger) throws SQLException {
      PreparedStatement s;
      if (headerPending) {
        s = logger.getStatements().getInsertStatement(DatabaseLogTableType.AGENT_ELEMENTS, new String[] { "ID", "AGENT_ID", "NAME" });
        // A fresh element id is generated each time the header statement is built.
        elementId = logger.generateAgentElementId();
        s.setInt(1, elementId);
        if (agent == null) {
          s.setNull(2, Types.INTEGER);
        } else {
          s.setInt(2, agent.getId());
        }
        s.setString(3, name);
      } else {
        s = buildStatement(logger);
      }
      return s;
    }
    
    abstract PreparedStatement buildStatement(ModelDatabase logger) throws SQLException;

    /**
     * The header is a single row. Only the data statement that follows it is a batch.
     */
    @Override
    public boolean isBatch() {
      return !headerPending;
    }

    /**
     * Returns true once, on the call that ends the header phase, and false afterwards.
     */
    @Override
    public boolean nextStatement() {
      boolean result = headerPending;
      headerPending = false;
      return result;
    }
  }
  
  /**
   * Log entry that writes a complete row into the statechart state log,
   * taking the entry data from the matching {@linkplain StatechartEnterLogEntry}.
   * Writes nothing if no such entry was attached.
   */
  private static class StatechartExitLogEntry<T extends Enum<T> & IStatechartState<?, T>> 
        extends StatechartStateKey<T> implements ILogEntry {

    /**
     * Set by initCompound. getSQLStatement returns null while it is unset.
     */
    StatechartEnterLogEntry<?> enterEntry;

    public StatechartExitLogEntry(Agent agent, T state) {
      super(agent, state);
    }

    @Override
    public PreparedStatement getSQLStatement(ModelDatabase logger) throws SQLException {
      if (enterEntry == null) {
        return null;
      }
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.STATECHART_STATES, new String[] { "AGENT_ID",
          "STATE_ID", "ENTRY_DATE", "EXIT_DATE" });
      // The enter entry binds AGENT_ID, STATE_ID and ENTRY_DATE, so this exit only adds the
      // EXIT_DATE at index 4.
      enterEntry.fillStatement(logger, s);
      // The exit date is the model time when this statement is built.
      setTimestamp(agent, s, 4);
      return s;
    }

    @Override
    public boolean isCompound() {
      return true;
    }
    
    @Override
    public void initCompound(ILogEntry otherEntry) {
      // The cast requires the partner entry to be a StatechartEnterLogEntry, or a
      // ClassCastException is thrown.
      enterEntry = (StatechartEnterLogEntry<?>)otherEntry;
    }

    @Override
    public boolean isCompoundLast() {
      return true;
    }
    
    /**
     * Returning itself as the key uses the agent-and-state equality of StatechartStateKey. This
     * lets an enter and an exit for the same agent and state have equal keys.
     */
    @Override
    public Object getCompoundKey() {
      return this;
    }
  }
  
  /**
   * Log entry for entering a statechart state; remembers the entry time.
   */
  private static class StatechartEnterLogEntry<T extends Enum<T> & IStatechartState<?, T>> extends
      StatechartStateKey<T> implements ILogEntry {

    Statechart<T> statechart;
    long entryMillis;
    private ILogEntry exitEntry;

    public StatechartEnterLogEntry(Agent agent, Statechart<T> statechart, T state) {
      super(agent, state);
      this.statechart = statechart;
      // The entry time is captured at construction, unlike the timestamps bound when statements
      // are built.
      this.entryMillis = agent.getEngine().dateInMillis();
    }

    @Override
    public PreparedStatement getSQLStatement(ModelDatabase logger) throws SQLException {
      // The same 4-column statement as the exit entry (statements are cached per table); a state
      // not left yet has no EXIT_DATE.
      PreparedStatement s = logger.getStatements().getInsertStatement(DatabaseLogTableType.STATECHART_STATES,
          new String[] { "AGENT_ID", "STATE_ID", "ENTRY_DATE", "EXIT_DATE" });
      fillStatement(logger, s);
      s.setNull(4, Types.TIMESTAMP);
      return s;
    }

    private void fillStatement(ModelDatabase logger, PreparedStatement s) throws SQLException {
      s.setInt(1, agent.getId());
      // The state id is looked up through the logger from the agent, statechart and state.
      s.setInt(2, logger.getAgentTypeStateId(agent, statechart, state));
      s.setTimestamp(3, new Timestamp(entryMillis));
    }

    @Override
    public boolean isCompound() {
      return true;
    }

    /**
     * False marks this entry as the opening half of its compound pair. The exit entry returns
     * true.
     */
    @Override
    public boolean isCompoundLast() {
      return false;
    }

    @Override
    public Object getCompoundKey() {
      return this;
    }

    @Override
    public void initCompound(ILogEntry otherEntry) {
      exitEntry = otherEntry;
    }
    
  }

  /**
   * Identifies a statechart state by agent and state. Its equality and hash make enter and exit
   * entries for the same pair interchangeable as keys.
   */
  private static class StatechartStateKey<T extends Enum<T> & IStatechartState<?, T>> {
    final Agent agent;
    final T state;
    
    public StatechartStateKey(Agent agent, T state) {
      this.agent = agent;
      this.state = state;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((agent == null) ? 0 : agent.hashCode());
      result = prime * result + ((state == null) ? 0 : state.hashCode());
      return result;
    }

    /**
     * Any non-null object is cast to StatechartStateKey, so comparing with another type throws a
     * ClassCastException instead of returning false.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      StatechartStateKey<T> other = (StatechartStateKey<T>)obj;
      if (agent == null) {
        if (other.agent != null) return false;
      } else if (!agent.equals(other.agent)) return false;
      if (state == null) {
        if (other.state != null) return false;
      } else if (!state.equals(other.state)) return false;
      return true;
    }
  }
}
