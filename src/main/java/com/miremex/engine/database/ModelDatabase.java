/*
 * Gives the simulation engine its HSQLDB model database: it opens the JDBC connection lazily,
 * prepares the logging schema, and imports or exports table data through the model's descriptor
 * class. Log entries pass through writeEntry, which holds compound parts in pendingCompoundEntries
 * until their last part comes; disconnect then flushes whatever is still pending before it closes
 * the connection. Numeric ids for agent types, events, statecharts and states are handed out from
 * counters in DatabaseLogProperties and memoised in its maps, so each distinct key is logged once.
 * Query results can be memoised in an LRU cache keyed by SQL text plus bindings.
 */
package com.miremex.engine.database;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.LRUCache;
import com.miremex.engine.ModelProperties;
import com.miremex.engine.ModelPropertyName;
import com.miremex.engine.Pair;
import com.miremex.engine.Statechart;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.jdbc.ResourceTracker;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.HSQLDBTemplates;
import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.types.AbstractType;
import com.querydsl.sql.types.EnumAsObjectType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Class representing current database model -- DB API entry point.
 */
public class ModelDatabase {

    /**
     * Key for model database cache
     */
    @MireMexInternalAPI
    public static class DatabaseCacheKey {

        /**
         * SQL text of the key, possibly with a suffix appended; it takes part in equals and
         * hashCode with the bindings.
         */
        private String sql;

        /**
         * Bound parameter values in order; two keys match only when these lists are equal element
         * by element.
         */
        private List<Object> bindings;

        /**
         * Initializes key with SQL expression and associated bindings
         */
        public DatabaseCacheKey(SQLBindings bindings) {
            // Uses the null-friendly bindings so that a null parameter still takes a place in the
            // list and keeps keys comparable.
            this.sql = bindings.getSQL();
            this.bindings = bindings.getNullFriendlyBindings();
        }

        /**
         * The suffix separates keys for the same query whose cached results differ, e.g. SQL
         * "SELECT x" with suffix "#count" gives the key text "SELECT x#count".
         */
        public DatabaseCacheKey(SQLBindings bindings, String suffix) {
            this.sql = bindings.getSQL()+suffix;
            this.bindings = bindings.getNullFriendlyBindings();
        }

        /**
         * Arrays.asList wraps the varargs array, so equality is decided element by element.
         */
        public DatabaseCacheKey(String sql, Object... bindings) {
            this.sql = sql;
            this.bindings = Arrays.asList(bindings);
        }

        /**
         * The arguments are joined as prefix followed by suffix, the reverse of their parameter
         * order: ("B", "A") gives the SQL text "AB".
         */
        public DatabaseCacheKey(String suffix, String prefix, Object... bindings) {
            this.sql = prefix + suffix;
            this.bindings = Arrays.asList(bindings);
        }

        /**
         * Combines both fields with the usual 31-multiplier scheme, treating a null field as 0, so
         * it agrees with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((bindings == null) ? 0 : bindings.hashCode());
            result = prime * result + ((sql == null) ? 0 : sql.hashCode());
            return result;
        }

        /**
         * Requires the exact same class, then compares bindings and SQL, with two nulls counting
         * as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DatabaseCacheKey other = (DatabaseCacheKey) obj;
            if (bindings == null) {
                if (other.bindings != null)
                    return false;
            } else if (!bindings.equals(other.bindings))
                return false;
            if (sql == null) {
                if (other.sql != null)
                    return false;
            } else if (!sql.equals(other.sql))
                return false;
            return true;
        }

    }

    /**
     * Corresponding model API version.
     */
    @MireMexInternalAPI
    public static final String CURRENT_VERSION = "7.2.0";

    /**
     * Database relative directory path.
     */
    @MireMexInternalAPI
    public static final String DATABASE_DIRECTORY = "database";

    /**
     * Database relative path.
     */
    @MireMexInternalAPI
    public static final String DATABASE_DB_PATH = DATABASE_DIRECTORY + File.separatorChar + "db";

    /**
     * Public database schema name
     */
    @MireMexInternalAPI
    public static final String PUBLIC_SCHEMA_NAME = "PUBLIC";

    /**
     * SQL query to drop object.
     * <br>
     * execute with format/substitution in order <DB_TYPE> <OBJECT_NAME>
     */
    @MireMexInternalAPI
    public static final String DROP_SQL_OBJECT = "DROP %s %s IF EXISTS CASCADE";

    /**
     * Name suffix for all internal tables used for logging
     */
    @MireMexInternalAPI
    public static final String LOG_OBJECT_SUFFIX = "_log";

    /**
     * Prefix that marks identifiers the engine itself creates; the auto-increment column name is
     * built from it.
     */
    @MireMexInternalAPI
    public static final String MIREMEX_IDENTIFIER_PREFIX = "al_";

    /**
     * Name for auto-incrementing column
     */
    @MireMexInternalAPI
    public static final String UNIQUE_AUTOINC_COLUMN_NAME = MIREMEX_IDENTIFIER_PREFIX + "id";

    /**
     * Name of table for accumulating info about logged dynamic database objects.
     */
    @MireMexInternalAPI
    public static final String AL_SELECTED_LOG_OBJECTS = "AL_SELECTED_LOG_OBJECTS";


    /**
     * Name of accumulating table for corresponding field.
     */
    @MireMexInternalAPI
    public static final String AL_SELECTED_LOG_OBJECT_NAME = "NAME";

    /**
     * Name of accumulating table for corresponding field.
     */
    @MireMexInternalAPI
    public static final String AL_SELECTED_LOG_OBJECT_TYPE = "TYPE";

    /**
     * Object type words placed into DROP_SQL_OBJECT and recorded in the TYPE column of the
     * registry tables.
     */
    @MireMexInternalAPI
    public static final String SQL_TABLE = "TABLE";
    @MireMexInternalAPI
    public static final String SQL_VIEW = "VIEW";
    @MireMexInternalAPI
    public static final String SQL_FUNCTION = "FUNCTION";

    /**
     * Registry table listing database objects by name, type and usage; log objects carry the usage
     * value LOG.
     */
    @MireMexInternalAPI
    public static final String AL_DB_OBJECTS = "AL_DB_OBJECTS";

    /**
     * Name of accumulating table for corresponding field.
     */
    @MireMexInternalAPI
    public static final String AL_OBJECT_NAME = "NAME";

    /**
     * Name of accumulating table for corresponding field.
     */
    @MireMexInternalAPI
    public static final String AL_OBJECT_TYPE = "TYPE";

    /**
     * Name of accumulating table for corresponding field.
     */
    @MireMexInternalAPI
    public static final String AL_OBJECT_USAGE = "USAGE";

    /**
     * Value for corresponding field.
     */
    @MireMexInternalAPI
    public static final String AL_OBJECT_USAGE_LOG = "LOG";

    /**
     * Loaded by name in openConnection so that a missing driver produces a clear error.
     */
    private static final String DRIVER_CLASS_NAME = "org.hsqldb.jdbc.JDBCDriver";

    /**
     * Set once in the static initialiser as format strings with two %s slots: table name and
     * column list.
     */
    private static String createTableSql, createCachedTableSql;

    /**
     * Opened on first use by getConnection and set back to null by disconnect, so the next use
     * opens a fresh connection.
     */
    private Connection connection;

    /**
     * Built in openConnection before the connection opens; it is null until the first connection
     * is made.
     */
    private Configuration dslConfiguration;

    private final ModelProperties properties;

    /**
     * Exposes the query-result cache that getCachedValue fills.
     */
    @MireMexInternalAPI
    public LRUCache<DatabaseCacheKey, Object> getCache() {
        return cache;
    }

    /**
     * 1 << 16 is 65536 entries.
     */
    private static final int MAX_CACHE_SIZE = 1 << 16;

    /**
     * Maps a query key to its cached result; it is filled only through getCachedValue or by
     * callers of getCache.
     */
    private LRUCache<DatabaseCacheKey, Object> cache = new LRUCache<>(MAX_CACHE_SIZE, 0.75f, false);

    /**
     * Retrieves cached value or invokes specified callback to obtain
     * new value.
     */
    @MireMexInternalAPI
    @SuppressWarnings("unchecked")
    public <R> R getCachedValue(SQLBindings bindings, String suffix, Supplier<R> cb) {
        // The key holds the query's SQL plus the suffix and its bindings, so equal queries with
        // equal parameters share one entry.
        DatabaseCacheKey cacheKey = new DatabaseCacheKey(bindings, suffix);
        Object value = cache.get(cacheKey);
        // A stored null cannot be told apart from a missing entry, so a supplier that returns null
        // runs again on every call.
        if (value == null) {
           value = cb.get();
           cache.put(cacheKey, value);
        }
        return (R) value;
    }


    /**
     * First %s is the view name, second the SELECT body read back from al_views.
     */
    private static final String CREATE_VIEW_FORMAT = "CREATE VIEW %s AS %s";

    /**
     * Receives this database so the statements it prepares can reach the connection.
     */
    private final DatabaseStatements statements = new DatabaseStatements(this);

    /**
     * Tracks the statements and result sets that wrapResultSet hands out, so disconnect and
     * resetBeforeStart can close them all together.
     */
    private final ResourceTracker resultSetWrapper = new ResourceTracker();

    private String username = "sa";

    private String password = "";

    /**
     * Holds the id counters, id maps and the enabled flag that the id methods and initLogTables
     * read and change.
     */
    private final DatabaseLogProperties logProperties;

    private Engine engine;

    /**
     * Does not connect; the connection opens on the first getConnection call.
     */
    @MireMexInternalAPI
    public ModelDatabase(Engine engine, ModelProperties properties, DatabaseLogProperties dbLogProps) {
        this.engine = engine;
        this.properties = properties;
        this.logProperties = dbLogProps;
    }

    static {
        // Pieces put together into the two CREATE templates: createTableSql reads "CREATE TABLE IF
        // NOT EXISTS %s (%s)", and the cached form inserts "CACHED " after "CREATE ".
        String create = "CREATE ";
        String cached = "CACHED ";
        String tableSql = "TABLE IF NOT EXISTS %s (%s)";

        createTableSql = create + tableSql;
        createCachedTableSql = create + cached + tableSql;

    }

    /**
     * Creates every log function, table and view, in that order, and registers each in its
     * registry with usage LOG.
     */
    private static void createLogObjects(Connection connection) throws SQLException {

        // Groups the three descriptor kinds so that one loop covers all of them; the array order
        // decides the order of creation.
        DatabaseLoggingObjectDescriptor[][] objectTypes = new DatabaseLoggingObjectDescriptor[][] {
                DatabaseLogFunctions.values(), DatabaseLogTableType.values(), DatabaseLogViews.values()
        };

        // One statement carries the whole creation batch; each save then gets its own prepared
        // statement.
        try (Statement stmt = connection.createStatement();) {
            List<DatabaseLoggingObjectDescriptor> saved = new ArrayList<>();
            for (DatabaseLoggingObjectDescriptor[] objects : objectTypes) {
                for (DatabaseLoggingObjectDescriptor obj : objects) {
                    // Every object is both created and recorded through its save statement.
                    // The creations are sent in one batch, the records after them in order.
                    stmt.addBatch(obj.getCreateSQL());
                    saved.add(obj);
                }
            }
            // All creations run before any save, so the registry rows are written only after the
            // batch has succeeded.
            stmt.executeBatch();
            // The save parameters are, in order, the object name, its type and the usage value
            // LOG.
            for (DatabaseLoggingObjectDescriptor obj : saved) {
                try (PreparedStatement save = connection.prepareStatement(obj.getSaveSQL())) {
                    save.setString(1, obj.getName());
                    save.setString(2, obj.getType());
                    save.setString(3, AL_OBJECT_USAGE_LOG);
                    save.execute();
                }
            }
        }
    }

    /**
     * Drops every object registered with usage LOG, then removes those registry rows, all in one
     * batch on the same statement.
     */
    public static void deleteExistingLogObjects(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement();) {
            // The drop list is built in full before any batch runs, since executing on stmt would
            // close this result set.
            try (ResultSet selectResult = selectLogObjects(stmt)) {
                for (String dropSQL : buildDropStatements(selectResult)) {
                    stmt.addBatch(dropSQL);
                }
                // Runs after the drops in the same batch, so the registry rows disappear together
                // with their objects.
                stmt.addBatch("DELETE FROM " + AL_DB_OBJECTS + " WHERE " + AL_OBJECT_USAGE + " = '" + AL_OBJECT_USAGE_LOG + "'");
                stmt.executeBatch();
            }
        }
    }

    /**
     * The left outer join keeps every al_views row whether or not a view with that name exists
     * now; only the name and definition are read.
     */
    private static ResultSet selectUserViews(Statement stmt) throws SQLException {
        return stmt.executeQuery(
            "SELECT al_views.view_name, al_views.view_definition "
            + "FROM al_views "
            + "LEFT OUTER JOIN information_schema.views "
            + "ON information_schema.views.table_name = al_views.view_name"
        );
    }

    /**
     * Re-creates only those stored views whose names appear in existingViews; a view that fails to
     * create is skipped and the rest still run.
     */
    @MireMexInternalAPI
    public static void restoreUsersViews(Connection connection, Collection<String> existingViews) throws SQLException {
        try (Statement stm = connection.createStatement(); Statement create = connection.createStatement(); ResultSet viewsToRestore = selectUserViews(stm)) {
            while (viewsToRestore.next()) {
                try {
                    String viewName = viewsToRestore.getString(1);
                    // The check is an exact, case-sensitive match against the stored view name.
                    if (existingViews.contains(viewName)) {
                        create.execute(String.format(CREATE_VIEW_FORMAT, viewName, viewsToRestore.getString(2)));
                    }
                } catch (SQLException e) {
                    // nothing we can do here
                }
            }
        }
    }

    /**
     * Re-creates all user views stored in al_views
     */
    @MireMexInternalAPI
    public static void restoreUsersViews(Connection connection) throws SQLException {
        // A second statement runs the CREATE VIEWs so that the open result set on stm is not
        // closed while rows are still read.
        try (Statement stm = connection.createStatement(); Statement create = connection.createStatement(); ResultSet viewsToRestore = selectUserViews(stm)) {
            while (viewsToRestore.next()) {
                try {
                    String viewName = viewsToRestore.getString(1);
                    create.execute(String.format(CREATE_VIEW_FORMAT, viewName, viewsToRestore.getString(2)));
                } catch (SQLException e) {
                    // nothing we can do here
                }
            }
        }
    }

    /**
     * Builds one DROP statement per row, putting each at the front of the list, so the objects are
     * dropped in the reverse of their registry order.
     */
    private static List<String> buildDropStatements(ResultSet selectResult) throws SQLException {
        List<String> statementsForDrop = new ArrayList<>();
        while (selectResult.next()) {
            // reverse order
            try {
                // Inserting at index 0 reverses the order: rows A, B, C give drops for C, B, A.
                // Each reads like "DROP TABLE name IF EXISTS CASCADE".
                statementsForDrop.add(0, String.format(
                    DROP_SQL_OBJECT,
                    selectResult.getString(AL_SELECTED_LOG_OBJECT_TYPE),
                    selectResult.getString(AL_OBJECT_NAME)
                ));
            } catch (EnumConstantNotPresentException e) {
                // ignored
            }
        }
        return statementsForDrop;
    }

    /**
     * Selects the type and name of every registry row whose usage is LOG.
     */
    private static ResultSet selectLogObjects(Statement stmt) throws SQLException {
        return stmt.executeQuery(
            "SELECT " + AL_OBJECT_TYPE + ", " + AL_OBJECT_NAME + " "
            + "FROM " + AL_DB_OBJECTS + " "
            + "WHERE " + AL_OBJECT_USAGE + " = '" + AL_OBJECT_USAGE_LOG + "'"
        );
    }

    /**
     * The tables must exist before the old log objects are looked up, the old objects are removed
     * before new ones are made, and the views come back last. DROP ... CASCADE can also take away
     * user views that depend on log objects, and restoring last re-creates them from al_views.
     */
    @MireMexInternalAPI
    public static void createLogSchema(Connection connection) throws SQLException {
        createLogRegistryTables(connection);
        deleteExistingLogObjects(connection);
        createLogObjects(connection);
        restoreUsersViews(connection);
    }

    /**
     * Creates, where they don't exist yet, the tables the log schema reads: the registry of log
     * objects ({@value #AL_DB_OBJECTS}), the user views to restore (al_views) and the log objects
     * selected for the model ({@value #AL_SELECTED_LOG_OBJECTS}).
     */
    private static void createLogRegistryTables(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(getCreateTableSQL(AL_DB_OBJECTS, AL_OBJECT_NAME + " VARCHAR(255), "
                    + AL_OBJECT_TYPE + " VARCHAR(255), " + AL_OBJECT_USAGE + " VARCHAR(255)", false));
            stmt.execute(getCreateTableSQL("al_views", "view_name VARCHAR(255), view_definition LONGVARCHAR", false));
            stmt.execute(getCreateTableSQL(AL_SELECTED_LOG_OBJECTS, AL_SELECTED_LOG_OBJECT_NAME + " VARCHAR(255), "
                    + AL_SELECTED_LOG_OBJECT_TYPE + " VARCHAR(255)", false));
        }
    }

    /**
     * Example: ("T", "a INT", true) gives "CREATE CACHED TABLE IF NOT EXISTS T (a INT)", and with
     * false the same text without CACHED.
     */
    @MireMexInternalAPI
    public static String getCreateTableSQL(String tableName, String columnsNamesAndTypes, boolean cached) {
        return String.format(cached ? createCachedTableSql : createTableSql, tableName, columnsNamesAndTypes);
    }

    /**
     * Package-level access to the shared statements object that log entries use to prepare their
     * SQL.
     */
    @MireMexInternalAPI
    DatabaseStatements getStatements() {
        return statements;
    }

    /**
     * A failed write is printed to standard error and is not rethrown, so the simulation keeps
     * running.
     */
    @MireMexInternalAPI
    public void log(ILogEntry entry) {
        try {
            writeEntry(entry, false);
        } catch (SQLException e) {
            System.err.println(EngineUtilities.getFullMessage(e));
            e.printStackTrace();
        }
    }

    /**
     * With force false, compound parts wait in pendingCompoundEntries and only the last part is
     * written. With force true the entry is written as it is.
     */
    private void writeEntry(ILogEntry logEntry, boolean force) throws SQLException {
        // Merging trace for parts P1, P2 and then last part P3 under key K: P1 is stored; P2
        // replaces it and runs initCompound(P1); P3 removes P2, runs initCompound(P2) and goes on
        // to execution.
        if (!force) {
            if (logEntry.isCompound()) {
                Object key = logEntry.getCompoundKey();
                ILogEntry prev;
                if (logEntry.isCompoundLast()) {
                    prev = pendingCompoundEntries.remove(key);
                } else {
                    prev = pendingCompoundEntries.put(key, logEntry);
                }

                if (prev != null) {
                    logEntry.initCompound(prev);
                }

                if (!logEntry.isCompoundLast()) {
                    return;
                }
            }
        }

        // An entry may consist of several statements; getSQLStatement gives the current one, and
        // nextStatement moves to the next and returns false after the last.
        do {
            // execute the statements
            PreparedStatement pstmt = logEntry.getSQLStatement(this);
            // A null statement means nothing is left to run for this entry.
            if (pstmt == null) {
                return;
            }
            // A batch entry has already added its rows to the prepared statement, so executeBatch
            // runs them all.
            if (logEntry.isBatch()) {
                pstmt.executeBatch();
            } else {
                pstmt.execute();
            }
        } while (logEntry.nextStatement());
    }

    /**
     * Obtains id for specified agent's type. Logs the corresponding static info if needed.
     */
    @MireMexInternalAPI
    public int getAgentTypeId(Agent agent) {
        // Ids are kept per top-level class, so every agent whose top-level class is the same
        // shares one type id.
        Class<?> cls = EngineUtilities.getTopLevelClassOf(agent);

        // Only the first sighting of a class takes an id from the counter and logs the type row;
        // later calls just read the map.
        Integer id = logProperties.classIds.get(cls);
        if (id == null) {
            final int typeId = nextAgentTypeId();
            id = typeId;
            logProperties.classIds.put(cls, id);

            // The entry is built by the supplier only when logIfNeeded decides to log, and it
            // records the type id together with the class name.
            UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING, true, () -> LogEntryFactory.agentTypeLogEntry(typeId, cls.getName()));
        }

        return id;
    }

    /**
     * Assigns a unique id for the Agent's type
     * @return the id
     */
    @MireMexInternalAPI
    private final int nextAgentTypeId() {
        // Post-increment returns the current rowCount and then advances it, so successive calls
        // give n, n+1 and so on.
        return logProperties.rowCount++;
    }

    /**
     * One counter serves both named elements and statechart states, so ids from pairIds and
     * longIds never overlap.
     */
    private int nextElementId() {
        return logProperties.tableCount++;
    }

    /**
     * Returns the current recordCount and then increments it.
     */
    @MireMexInternalAPI
    public int generateAgentElementId() {
        return logProperties.recordCount++;
    }

    /**
     * Returns the current columnCount and then increments it.
     */
    @MireMexInternalAPI
    public int generateAgentId() {
        return logProperties.columnCount++;
    }

    /**
     * Obtains id for event object. Logs the corresponding static info if needed.
     */
    @MireMexInternalAPI
    public int getEventId(EventOriginator eventOriginator) {
        // An event is keyed by its agent's type id and its name, under the events logging type.
        return getAgentTypeElementId(LoggingType.LOGGING_EVENTS, eventOriginator.getAgent(), eventOriginator.getName());
    }

    /**
     * Obtains id for statechart object. Logs the corresponding static info if needed.
     */
    @MireMexInternalAPI
    public int getStatechartId(Statechart<?> statechart) {
        // A statechart is keyed by its agent's type id and its name, under the statecharts logging
        // type.
        return getAgentTypeElementId(LoggingType.LOGGING_STATECHARTS, statechart.getAgent(), statechart.getName());
    }

    /**
     * Gives one id per pair of agent type id and element name; when the id is new, the element row
     * is logged.
     */
    @MireMexInternalAPI
    public int getAgentTypeElementId(LoggingType loggingType, Agent agent, String name) {
        // The agent type id comes from the agent itself, which may call getAgentTypeId and so log
        // its type first.
        Pair<Integer, String> key = new Pair<>(agent.getAgentTypeId(), name);

        Integer id = logProperties.pairIds.get(key);
        if (id == null) {
            // Taking the id before logging lets the supplier lambda capture a final value.
            final int elementId = nextElementId();
            id = elementId;
            logProperties.pairIds.put(key, id);

            UtilitiesDatabase.logIfNeeded(agent, loggingType, true, () -> LogEntryFactory.agentTypeElementLogEntry(elementId, agent, name));
        }

        return id;
    }

    /**
     * Obtains id for statechart's state. Logs the static info if not logged so far.
     */
    @MireMexInternalAPI
    public <T extends Enum<T> & IStatechartState<?, T>> int getAgentTypeStateId(Agent agent, Statechart<T> statechart, T state) {
        // The three numbers are packed into one long so that a single map lookup finds the state's
        // id.
        int agentTypeId = agent.getAgentTypeId();
        int statechartId = agent.getIdOf(statechart);
        int stateOrdinal = state.ordinal();

        // Each of the two 16-bit slots can hold values up to 65535; larger values would not fit
        // and are refused with an error.
        if (statechartId > MAX_ID_VALUE || stateOrdinal > MAX_ID_VALUE) {
            throw EngineUtilities.formatRuntimeError("Logging to database doesn't support more than %s statecharts or statechart states. " +
                    "Occurred at agent %s.", MAX_ID_VALUE, EngineUtilities.getTopLevelClassOf(agent).getSimpleName());
        }

        // Big-endian layout: 4 bytes of type id, then 2 bytes each of statechart id and ordinal.
        // Type 3, statechart 1 and ordinal 2 give 0x0000000300010002.
        long value = ByteBuffer.allocate(8)
                .putInt(agentTypeId)
                .putShort((short) statechartId)
                .putShort((short) stateOrdinal)
                .getLong(0);

        // When the id is new, two rows are logged: the state as a named element of the agent type,
        // and its link to the statechart.
        Integer id = logProperties.longIds.get(value);
        if (id == null) {
            final int elementId = nextElementId();
            id = elementId;
            logProperties.longIds.put(value, id);

            UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_STATECHARTS, true, () -> LogEntryFactory.agentTypeElementLogEntry(elementId, agent, state.name()));
            UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_STATECHARTS, true, () -> LogEntryFactory.statechartElementLogEntry(agent, statechart, elementId));
        }

        return id;
    }

    /**
     * Instantiates the descriptor class named in the model properties with its no-argument
     * constructor and reads its custom types; with no class named it returns null.
     */
    private DatabaseCustomType[] readCustomTypes() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        String dbDatTypeDescrName = properties.getStringProperty(ModelPropertyName.DB_DESCRIPTOR_CLASS);
        if (dbDatTypeDescrName != null) {
            // The class must be on the classpath and implement DBInfo, otherwise an exception is
            // thrown.
            Class<?> descrCls = Class.forName(dbDatTypeDescrName);
            DBInfo typeDescr = (DBInfo) descrCls.newInstance();

            return typeDescr.getCustomTypes();
        }
        return null;
    }

    /**
     * Opens the connection on first use; it throws an unchecked exception if opening fails.
     */
    @MireMexInternalAPI
    public Connection getConnection() {
        if (connection == null) {
            connection = openConnection();
        }
        return connection;
    }

    /**
     * Does nothing when no connection is open.
     */
    @MireMexInternalAPI
    public void disconnect() {
        if (connection != null) {
            try {
                try {
                    // Open result sets and statements are closed before anything else on the
                    // connection is written.
                    resultSetWrapper.closeAll();
                    // Entries still waiting for their last part are sorted with compareLogEntries
                    // and written with force, so their parts are written without further merging.
                    List<ILogEntry> remaining = new ArrayList<>(pendingCompoundEntries.values());
                    Collections.sort(remaining, LogEntryFactory::compareLogEntries);
                    for (ILogEntry e : remaining) {
                        writeEntry(e, true);
                    }
                    pendingCompoundEntries.clear();

                    statements.closeStatements();
                    exportTableData();
                } finally {
                    // Runs even when flushing or export fails, and clearing the field lets a later
                    // getConnection reconnect.
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
                throw EngineUtilities.asRuntimeException(e);
            }
        }
    }

    /**
     * Any failure, including a missing driver, comes out as a runtime error with the
     * database-initialisation message.
     */
    private Connection openConnection() {
        try  {
            // The custom types are registered before the connection exists, so getDSLConfiguration
            // is ready for use as soon as the connection is.
            dslConfiguration = createConfiguration();

            try {
                Class.forName(DRIVER_CLASS_NAME);
            } catch (Exception e) {
                throw EngineUtilities.formatRuntimeError("Database driver %s couldn't be found in the classpath.", DRIVER_CLASS_NAME);
            }

            // The user is "sa" with the stored password; the URL comes from the connection-mode
            // properties.
            Connection result = DriverManager.getConnection(getConnectionUrl(), username, password);

            initializeConnection(result);

            return result;
        } catch (Exception e) {
            throw EngineUtilities.wrapRuntimeError(e, "Error during database initialization");
        }
    }

    /**
     * Reuses the open connection: it closes tracked results, resets the log counters, drops
     * pending compound parts and initialises again. Without a connection it returns at once.
     */
    @MireMexInternalAPI
    public void resetBeforeStart() throws Exception {
        Connection connection = this.connection;

        if (connection == null)
            return;

        resultSetWrapper.closeAll();
        logProperties.resetBeforeStart();
        pendingCompoundEntries.clear();

        // Running initialisation again re-imports the table data and, with logging on, refills the
        // logged table names.
        initializeConnection(connection);
    }

    /**
     * The descriptor class must implement TableDataImporter; a missing class, a failed
     * instantiation or a failed cast comes out as a runtime error.
     */
    private void initializeConnection(Connection connection) throws Exception {
        // Log tables are prepared only when logging is on. The table data import runs whenever the
        // model names a descriptor class.
        if (LoggingType.LOGGING.isLoggingOn(engine)) {
            initLogTables(connection);
        }
        if (properties.getStringProperty(ModelPropertyName.DB_DESCRIPTOR_CLASS) == null)
            return;
        try {
            // A new instance is made on each call, separate from the ones readCustomTypes and
            // exportTableData create.
            Class<?> descrCls = Class.forName(properties.getStringProperty("DB_DESCRIPTOR_CLASS"));
            TableDataImporter importer = (TableDataImporter) descrCls.newInstance();
            importer.importTableDataOnStartup(connection);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | ClassCastException e) {
            throw EngineUtilities.wrapRuntimeError(e, "Error during database initialization");
        }
    }

    /**
     * Runs when disconnecting, before the connection closes; the descriptor class must implement
     * TableDataExporter.
     */
    private void exportTableData() throws Exception {
        if (properties.getStringProperty(ModelPropertyName.DB_DESCRIPTOR_CLASS) == null)
            return;
        try {
            Class<?> descrCls = Class.forName(properties.getStringProperty("DB_DESCRIPTOR_CLASS"));
            TableDataExporter exporter = (TableDataExporter) descrCls.newInstance();
            exporter.exportTableDataOnFinish(connection);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | ClassCastException e) {
            throw EngineUtilities.wrapRuntimeError(e, "Error during export from database");
        }
    }

    /**
     * The schema is built only while logProperties.enabled is true, then the flag is cleared so
     * later calls skip the rebuild.
     */
    @MireMexInternalAPI
    private void initLogTables(Connection connection) throws SQLException {
        if (logProperties.enabled) {
            createLogSchema(connection);
            logProperties.enabled = false;
        }

        // The log table names are added on every call, including calls after the schema already
        // exists.
        for (DatabaseLogTableType table : DatabaseLogTableType.values()) {
            logProperties.loggedNames.add(table.getTableName());
        }
    }

    //use custom identifiers templates
    @SuppressWarnings("serial")
    class UnquotedIdentifierTemplates extends HSQLDBTemplates {

        /**
         * Lets reserved words be written as identifiers without quotes, so table or column names
         * that are keywords still render.
         */
        public UnquotedIdentifierTemplates() {
            // allows reserved words to be rendered as identifiers without quotes
            setSupportsUnquotedReservedWordsAsIdentifier(true);
        }

    }

    /**
     * Starts with HSQLDB templates and registers a column type for each custom type; when no
     * descriptor class is named, none are registered.
     */
    private Configuration createConfiguration() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Configuration config = new Configuration(new UnquotedIdentifierTemplates());

        DatabaseCustomType[] customTypes = readCustomTypes();
        // A null array is treated as empty, so the loop body just does not run.
        for(DatabaseCustomType t : customTypes == null ? new DatabaseCustomType[0] : customTypes) {

            // OPTIONS_LIST columns map to the enum class named by the type's reference, CODE
            // columns to codeValueType, and any other category is not registered.
            switch (t.getCategory()) {
                case OPTIONS_LIST:
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    Class<? extends Enum> enm = (Class<? extends Enum>)Class.forName(t.getReference());
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    EnumAsObjectType et = new EnumAsObjectType(enm);

                    config.register(t.getTableName(), t.getColumnName(), et);
                    break;
                case CODE:
                    // All CODE columns share one static type instance.
                    config.register(t.getTableName(), t.getColumnName(), codeValueType);
                    break;
                default:
                    break;
            }

        }

        return config;
    }

    /**
     * The database path is made canonical from "database/db" relative to the working directory.
     * The mode is compared case-insensitively and must be "file" or "server".
     */
    String getConnectionUrl() throws IOException {
        File dbFile = new File(DATABASE_DB_PATH);
        String dbCanonicalPath = dbFile.getCanonicalPath();

        String dbConnectionStr;
        // A mode that is missing or has any other value reaches the final branch and throws.
        String connectionMode = properties.getStringProperty(ModelPropertyName.DATABASE_CONNECTION_MODE);
        if (connectionMode != null && connectionMode.toLowerCase().equals("file")) {
            // Form connection string for embedded database
            dbConnectionStr = "jdbc:hsqldb:file:" + dbCanonicalPath +
                    ";shutdown=true";
        } else if (connectionMode != null && connectionMode.toLowerCase().equals("server")) {
            // Form connection string for server mode
            String alias = properties.getStringProperty(ModelPropertyName.DATABASE_ALIAS);
            if (alias == null || alias.trim().isEmpty()) {
                throw EngineUtilities.formatRuntimeError("%s property not found", ModelPropertyName.DATABASE_ALIAS);
            }
            dbConnectionStr = "jdbc:hsqldb:hsql://" +
                properties.getStringProperty(ModelPropertyName.DATABASE_SERVER_HOST) + ":" +
                properties.getStringProperty(ModelPropertyName.DATABASE_SERVER_PORT) + "/" +
                 alias + ";file:" + dbCanonicalPath;
        } else {
            throw EngineUtilities.throwRuntimeError("Property DATABASE_CONNECTION_MODE in model.properties file is missing or invalid.");
        }
        return dbConnectionStr;
    }

    /**
     * Upper bound for statechart ids and state ordinals, matching the 16-bit slots of the packed
     * state key.
     */
    private static final int MAX_ID_VALUE = 65535;

    /**
     * Keyed by compound key; each key holds the latest non-last part until the last part arrives
     * or disconnect flushes it.
     */
    private Map<Object, ILogEntry> pendingCompoundEntries = new HashMap<>();

    /**
     * Method to obtain the data type descriptions in the DB
     * @return the configuration
     */
    @MireMexInternalAPI
    public Configuration getDSLConfiguration() {
        // Null until openConnection has run.
        return dslConfiguration;
    }

    /**
     * Executes a SQL statement and returns the result.
     * @param stmt the SQL executable string
     * @return the result of a SQL statement execution
     */
    @MireMexInternalAPI
    public ResultSet select(String stmt) {
        // The connection opens if needed; an SQLException is rethrown unchecked.
        try {
            return getConnection().createStatement().executeQuery(stmt);
        } catch (SQLException e) {
            throw EngineUtilities.asRuntimeException(e);
        }
    }

    /**
     * Executes a SQL statement; the statement is marked to close once the returned result is closed
     * @param stmt the SQL statement
     * @return the result of statement execution
     */
    @MireMexInternalAPI
    public ResultSet execute(String stmt) {
        try {
            Statement st = getConnection().createStatement();
            // With closeOnCompletion, the statement closes by itself once the returned result set
            // is closed.
            st.closeOnCompletion();
            return st.executeQuery(stmt);
        } catch (SQLException e) {
            throw EngineUtilities.asRuntimeException(e);
        }
    }

    /**
     * Selects everything from the table with specified name in the DB
     * @param tableName the name of a table
     * @return the result of a SQL query
     */
    @MireMexInternalAPI
    public ResultSet selectFrom(String tableName) {
        // The table name goes into the text as it is, e.g. "T" becomes "select * from T;".
        return select(String.format("select * from %s;", tableName));
    }


    /**
     * Copies the specified table from another database into this model database
     * @param srcConn connection to the external database
     * @param srcTable source data table
     * @param dstTable target data table
     * @param createTable should we create table or it exists already
     * @param deleteOld should we delete its content or add to existing table
     */
    public void importFromExternalDB(Connection srcConn, String srcTable, String dstTable, boolean createTable, boolean deleteOld) {
        // When createTable is true, the target table is created with the source table's structure
        // before the rows are copied; deleteOld is passed through to the copy.
        try {
            if (createTable) {
                UtilitiesDatabase.createTableLike(srcConn, srcTable, getConnection(), dstTable);
            }
            UtilitiesDatabase.copyDatabaseTable(srcConn, getConnection(), srcTable, dstTable, deleteOld, true);
        } catch (SQLException e) {
            throw EngineUtilities.asRuntimeException(e);
        }
    }

    /**
     * Puts table into external database for further work with it
     * @param srcTable -- name of table in data base
     * @param extConn connection
     * @param extTable name of new table
     * @param createTable true if table have to be created, false if it already exists
     * @param warnNotExist true if warning needed if specified table doesn't exist
     */
    public void exportToExternalDB(String srcTable, Connection extConn, String extTable, boolean createTable, boolean warnNotExist) {
        try {
            // A missing model table ends the call early, with a message on standard error only
            // when warnNotExist is set.
            if (!UtilitiesDatabase.tableExists(getConnection(), srcTable)) {
                if (warnNotExist) {
                    System.err.println("Table " + srcTable + " doesn't exist in the model database, it is not exported");
                }
                return;
            }
            if (createTable) {
                UtilitiesDatabase.createTableLike(getConnection(), srcTable, extConn, extTable);
            }
            // The external table gets the rows of the model table in place of its old ones.
            UtilitiesDatabase.copyDatabaseTable(getConnection(), extConn, srcTable, extTable, !createTable, true);
        } catch (SQLException e) {
            throw EngineUtilities.asRuntimeException(e);
        }
    }

    /**
     * Wraps a native result set together with its statement
     */
    @MireMexInternalAPI
    public com.miremex.engine.connectivity.ResultSet wrapResultSet(ResultSet nativeRS) {
        // A statement that cannot be read or wrapped leaves the wrapper null, and the result set
        // is still wrapped.
        com.miremex.engine.connectivity.Statement wrappedStmt;
        try {
            wrappedStmt = resultSetWrapper.wrapStatement(nativeRS.getStatement(), false);
        } catch (Exception e) {
            wrappedStmt = null;
        }

        return resultSetWrapper.wrapResultSet(wrappedStmt, nativeRS, true);
    }

    /**
     * Stores a CodeValue as VARCHAR: only its code string is written, and reading builds a
     * CodeValue from the column text with a null first argument.
     */
    private static AbstractType<CodeValue> codeValueType = new AbstractType<CodeValue>(Types.VARCHAR) {
        @Override
        public Class<CodeValue> getReturnedClass() {
            return CodeValue.class;
        }

        public CodeValue readCode(ResultSet rs, int startIndex) throws SQLException {
            return new CodeValue(null, rs.getString(startIndex));
        }

        public void writeCode(PreparedStatement st, int startIndex, CodeValue value) throws SQLException {
            st.setString(startIndex, value.getCode());
        }

        // setValue and getValue delegate to writeCode and readCode, so both directions go through
        // the code string.
        public void setValue(PreparedStatement st, int startIndex, CodeValue value) throws SQLException
        {
            writeCode(st, startIndex, value);
        }

        public CodeValue getValue(ResultSet rs, int startIndex) throws SQLException
        {
            return readCode(rs, startIndex);
        }

    };

}
