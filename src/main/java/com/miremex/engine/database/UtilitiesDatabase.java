package com.miremex.engine.database;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.CustomDistribution;
import com.miremex.engine.Engine;
import com.miremex.engine.HyperArray;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.AbstractMarkupSubunit;
import com.miremex.engine.presentation.Light3D;
import com.miremex.engine.presentation.ProgressConsumer;
import com.miremex.engine.presentation.Shape;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class UtilitiesDatabase {
    
    /**
     * Variants are tried in order and the first that runs is used. Each uses a different dialect's
     * syntax to return the table's columns without any rows.
     */
    private static final String[] LIMIT_ZERO_QUERIES = {
            "SELECT * FROM %s LIMIT 0;",
            "SELECT TOP 0 * FROM %s",
            "SELECT * FROM %s WHERE ROWNUM <= 0",
        };

    /**
     * <p>
     * Returns the string used by the database to quote SQL identifiers.
     * </p>
     * <p>
     * If the driver fails to provide it, the method returns ANSI SQL quote character ({@code "}):
     * {@code SELECT * FROM "my_table"}.
     * </p>
     *
     * @param con  database connection
     * @return identifier quote string
     *         (see {@link java.sql.DatabaseMetaData#getIdentifierQuoteString()})
     */
    @MireMexInternalAPI
    public static String getIdentifierQuoteString(Connection con) {
        String idQuote;
        try {
            idQuote = con.getMetaData().getIdentifierQuoteString();
        } catch (UnsupportedOperationException | SQLException e) {
            // Used when the driver cannot report a quote string. A driver that does not support
            // quoting reports a space per JDBC, and that value is used as is.
            idQuote = "\"";
        }
        return idQuote;
    }

    @MireMexInternalAPI
    public static String trimTableName(String tableName) {
        // Names longer than 30 characters keep their first 30. For example, two 35-character names
        // sharing a 30-character prefix map to the same target. A null name throws.
        if (tableName.length() > 30) {
            return tableName.substring(0, 30);
        }
        return tableName;
    }

    /**
     * Exports tables data.
     *
     * @param pc             progress consumer, may be {@code null}
     * @param srcCon         source connection
     * @param dstCon         destination connection
     * @param createSqlStmts SQL CREATE TABLE statements
     * @param tableNames     names of tables
     */
    @MireMexInternalAPI
    public static void exportTables(ProgressConsumer pc,
                                    Connection srcCon,
                                    Connection dstCon,
                                    Collection<String> createSqlStmts,
                                    List<String> tableNames) {
        for (String createSql : createSqlStmts) {
            // Tables are created before any data is copied. The first failing statement stops the
            // export and leaves earlier tables in place.
            try (Statement stmt = dstCon.createStatement()) {
                stmt.executeUpdate(createSql);
            } catch (Exception e) {
                throw EngineUtilities.wrapRuntimeErrorFormatted(e, Messages.STATEMENT_EXECUTION_ERROR, createSql);
            }
        }

        // Source tables are read under the given names and written under their truncated names, so
        // the CREATE statements must create the truncated names.
        List<String> targetTableNames = tableNames.stream()
                                                  .map(UtilitiesDatabase::trimTableName)
                                                  .collect(Collectors.toList());
        // Existing rows are kept, and each table is committed on its own.
        copyDatabaseTables(pc, srcCon, dstCon, tableNames, targetTableNames, false, true);
    }

    /**
     * Transfers database table contents from source to destination, reading the data
     * into memory and then writing it to the destination database.
     * The destination tables must be created to match the source tables, the tables
     * are identified in the source database using {@code sourceTableNames} and in
     * the destination database using {@code targetTableNames} such that the n-th
     * element in {@code sourceTableNames} is copied into the n-th element in
     * {@code targetTableNames}.
     *
     * @param pc                progress consumer (may be {@code null})
     * @param sourceConnection  connection used to read source tables
     * @param targetConnection  connection used to write destination tables
     * @param sourceTableNames  names of source tables
     * @param targetTableNames  names of target tables
     * @param removeRowsInTable {@code true} if existing rows should be removed before copying, {@code false} otherwise
     * @param commit {@code true} if changes should committed to database during execution, {@code false} otherwise
     */
    @MireMexInternalAPI
    @SuppressWarnings("resource")
    public static void copyDatabaseTables(ProgressConsumer pc, Connection sourceConnection, Connection targetConnection,
                                           List<String> sourceTableNames, List<String> targetTableNames,
                                           boolean removeRowsInTable, boolean commit) {
        if (pc != null) {
            pc.setMessage(COPYING_MESSAGE);
        }

        // Checked before anything is copied, so a mismatch changes no table.
        if (sourceTableNames.size() != targetTableNames.size()) {
            throw EngineUtilities.formatRuntimeError(
                Messages.LIST_SIZE_MISMATCH,
                "sourceTableNames", sourceTableNames.size(),
                "targetTableNames", targetTableNames.size()
            );
        }

        for (int i = 0; i < sourceTableNames.size(); i++) {
            String sourceTable = sourceTableNames.get(i);
            String targetTable = targetTableNames.get(i);
            try {
                // On failure the loop stops. Earlier tables stay copied, and committed when commit
                // is true.
                copyDatabaseTable(sourceConnection,
                                  targetConnection,
                                  sourceTable,
                                  targetTable,
                                  removeRowsInTable,
                                  commit);
            } catch (Exception e) {
                throw EngineUtilities.wrapRuntimeErrorFormatted(
                    e,
                    Messages.TABLE_COPY_ERROR,
                    sourceTable,
                    targetTable
                );
            }
            if (pc != null) {
                // Percent of tables finished. For example, with 3 tables: 33, 66, 100.
                pc.setProgress((int) (100.0 * (i + 1) / sourceTableNames.size()));
            }
        }
    }

    /**
     * Transfers database table contents from source to destination, reading the data
     * into memory and then writing it to the destination database.
     * The destination tables must be created to match the source tables.
     *
     * @param sourceConnection  connection used to read source tables
     * @param targetConnection  connection used to write destination tables
     * @param sourceTableName   name of source table
     * @param targetTableName   name of target table
     */
    @MireMexInternalAPI
    public static void copyDatabaseTable(Connection sourceConnection, Connection targetConnection,
                                         String sourceTableName, String targetTableName) {
        try {
            copyDatabaseTable(sourceConnection, targetConnection, sourceTableName, targetTableName, true, true);
        } catch (Exception e) {
            throw EngineUtilities.wrapRuntimeErrorFormatted(e, Messages.TABLE_COPY_ERROR, sourceTableName, targetTableName);
        }
    }

    /**
     * Transfers database table contents from source to destination, reading the data
     * into memory and then writing it to the destination database.
     * The destination tables must be created to match the source tables.
     *
     * @param sourceConnection  connection used to read source tables
     * @param targetConnection  connection used to write destination tables
     * @param sourceTableName   name of source table
     * @param targetTableName   name of target table
     * @param removeRowsInTable {@code true} if existing rows should be removed before copying, {@code false} otherwise
     * @param commitDuringExecution {@code true} if changes should committed to database during execution, {@code false} otherwise
     * @throws SQLException if SQL error happens
     */
    @MireMexInternalAPI
    @SuppressWarnings("resource")
    public static void copyDatabaseTable(Connection sourceConnection, Connection targetConnection,
                                         String sourceTableName, String targetTableName,
                                         boolean removeRowsInTable, boolean commitDuringExecution)
                                         throws SQLException {
        boolean resetAutoCommit = false;
        if (commitDuringExecution) {
            try {
                // With auto-commit off, the delete and all inserts of this table commit or roll
                // back together. It is switched back on at the end.
                if (targetConnection.getAutoCommit()) {
                    targetConnection.setAutoCommit(false);
                    resetAutoCommit = true;
                } else {
                    // Pending work is committed first, so the rollback below undoes only this
                    // table's changes.
                    targetConnection.commit();
                }
            } catch (SQLException e) {
                // ignored
            }
        }

        // Set only after all rows are inserted and committed. Any exception, checked or not, leads to rollback.
        boolean committed = false;
        try {
            if (removeRowsInTable) {
                try (Statement stmt = targetConnection.createStatement()) {
                    // Table names go into the SQL text as given, without quoting, so they must
                    // already be valid identifiers on each connection.
                    stmt.execute("DELETE FROM " + targetTableName + ";");
                }
            }

            String query = "SELECT * FROM " + sourceTableName + ";";
            try (Statement stmt = sourceConnection.createStatement();
                 ResultSet result = stmt.executeQuery(query)) {
                insertRows(targetConnection, targetTableName, result);
            }
            if (commitDuringExecution) {
                targetConnection.commit();
            }
            committed = true;
        } finally {
            // When commitDuringExecution is false, nothing is committed or rolled back here, and
            // the caller owns the transaction.
            if (commitDuringExecution) {
                try {
                    // Errors here are swallowed, so they never replace an exception already
                    // leaving the try block.
                    if (!committed) {
                        targetConnection.rollback();
                    }
                } catch (SQLException e) {
                    // ignored
                }
                if (resetAutoCommit) {
                    try {
                        targetConnection.setAutoCommit(true);
                    } catch (SQLException e) {
                        // ignored
                    }
                }
            }
        }
    }

    private static void insertRows(Connection connection, String tableName, ResultSet result) throws SQLException {
        // Column names come from the target table and are quoted, so case and special characters
        // are kept.
        String quot = getIdentifierQuoteString(connection);
        StringBuilder insertQuery = new StringBuilder();
        insertQuery.append("INSERT INTO ");
        insertQuery.append(tableName);
        insertQuery.append(" (");

        int columnsCount = 0;

        try (Statement stmt = connection.createStatement();
             ResultSet columns = executeLimitZero(stmt, tableName)) {
            ResultSetMetaData columnsMetaData = columns.getMetaData();
            boolean firstColumn = true;
            for (int i = 1; i <= columnsMetaData.getColumnCount(); i++) {
                String colName = columnsMetaData.getColumnName(i);
                // al_id columns, compared case-insensitively, are left out of the INSERT, so the
                // target table supplies their values.
                if (!(colName.toLowerCase().equals("al_id"))) {
                    if (!firstColumn) {
                        insertQuery.append(", ");
                    }
                    insertQuery.append(quot);
                    insertQuery.append(colName);
                    insertQuery.append(quot);
                    columnsCount++;
                    firstColumn = false;
                }
            }
        }
        insertQuery.append(")");
        insertQuery.append(" VALUES (");

        for (int i = 1; i <= columnsCount; i++) {
            insertQuery.append("?");
            if (i < columnsCount) {
                insertQuery.append(",");
            }
        }
        insertQuery.append(");");

        try (PreparedStatement ps = connection.prepareStatement(insertQuery.toString())) {
            ResultSetMetaData metaInfo = result.getMetaData();
            // Values are bound by position, so source columns without al_id must be in the same
            // order as the target's.
            int alId = -1;
            int srcColumnsCount = metaInfo.getColumnCount();
            for (int i = 1; i <= srcColumnsCount; i++) {
                if (metaInfo.getColumnName(i) != null &&
                    metaInfo.getColumnName(i).toLowerCase().equals("al_id")) {
                    alId = i;
                }
            }

            int realColsCount = srcColumnsCount;
            if (alId != -1) {
                realColsCount--;
            }
            // For example, 5 source columns including al_id give 4, which must equal the 4
            // non-al_id target columns.
            if (realColsCount != columnsCount) {
                throw EngineUtilities.formatRuntimeError(
                    Messages.COLUMN_COUNT_MISMATCH,
                    srcColumnsCount,
                    columnsCount
                );
            }
            int row = 0;
            while (result.next()) {
                // 1-based row number, used only in error messages.
                row++;
                int paramIdx = 1;
                for (int i = 1; i <= srcColumnsCount; i++) {
                    if (i == alId) {
                        continue;
                    }
                    Object val = result.getObject(i);
                    // Empty strings are stored as NULL. Other values are passed through unchanged.
                    if (val != null && val.equals("")) {
                        val = null;
                    }
                    try {
                        ps.setObject(paramIdx++, val);
                    } catch (Exception e) {
                        String colName = metaInfo.getColumnName(i);
                        if (colName == null) {
                            colName = "#" + i;
                        }
                        throw EngineUtilities.wrapRuntimeErrorFormatted(e, Messages.ROW_INSERT_ERROR + " "
                                + Messages.COLUMN_VALUE_ERROR, row, colName);
                    }
                }
                try {
                    // One INSERT per row. With auto-commit off in the caller, all rows commit
                    // together.
                    ps.execute();
                } catch (Exception e) {
                    throw EngineUtilities.wrapRuntimeErrorFormatted(e, Messages.ROW_INSERT_ERROR, row);
                }
            }
        }
    }

    /**
     * Executes `SELECT * FROM {tableName} LIMIT 0` SQL query, applying correction to the query
     * for some dialects.
     *
     * @param statement  statement
     * @param tableName  table name
     * @return result set
     * @throws SQLException if SQL error happens
     */
    private static ResultSet executeLimitZero(Statement statement, String tableName) throws SQLException {
        SQLException lastException = null;

        for (String query : LIMIT_ZERO_QUERIES) {
            try {
                return statement.executeQuery(String.format(query, tableName));
            } catch (SQLException e) {
                // The error from the first variant is kept and rethrown if every variant fails.
                if (lastException == null) {
                    lastException = e;
                }
                // Ignore, try next instead
            }
        }

        throw lastException;
    }

    /**
     * Returns {@code true} if the table with the given name can be read through the connection.
     *
     * @param connection  database connection
     * @param tableName  table name
     */
    @MireMexInternalAPI
    public static boolean tableExists(Connection connection, String tableName) {
        try (Statement stmt = connection.createStatement();
             ResultSet columns = executeLimitZero(stmt, tableName)) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Creates the table {@code targetTableName} in the target database with the columns (names and
     * kinds of values) of the table {@code sourceTableName} in the source database.
     *
     * @param sourceConnection  connection used to read the source table's columns
     * @param sourceTableName  name of the source table
     * @param targetConnection  connection used to create the table
     * @param targetTableName  name of the table to create
     * @throws SQLException if SQL error happens
     */
    @MireMexInternalAPI
    public static void createTableLike(Connection sourceConnection, String sourceTableName,
                                       Connection targetConnection, String targetTableName) throws SQLException {
        String quot = getIdentifierQuoteString(targetConnection);
        StringBuilder columnsSql = new StringBuilder();
        try (Statement stmt = sourceConnection.createStatement();
             ResultSet columns = executeLimitZero(stmt, sourceTableName)) {
            ResultSetMetaData metaData = columns.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                if (i > 1) {
                    columnsSql.append(", ");
                }
                columnsSql.append(quot).append(metaData.getColumnName(i)).append(quot).append(' ')
                          .append(sqlTypeName(metaData.getColumnType(i), metaData.getPrecision(i)));
            }
        }
        try (Statement stmt = targetConnection.createStatement()) {
            stmt.executeUpdate("CREATE TABLE " + targetTableName + " (" + columnsSql + ")");
        }
    }

    /**
     * Returns a column type that most databases know for values of the given JDBC type.
     */
    private static String sqlTypeName(int jdbcType, int precision) {
        switch (jdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DOUBLE PRECISION";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            default:
                // Text and anything else is kept as text of the source's length, at least 255 and
                // at most 4000 characters.
                return "VARCHAR(" + Math.min(Math.max(precision, 255), 4000) + ")";
        }
    }

    /**
     * Stores log entry defined by the given supplier if the corresponding logging type of
     * the object is enabled.
     *
     * @param ou  object
     * @param loggingType  logging type
     * @param logMe  logging data supplier
     * @return {@code true} if row entry was logged,
     *         {@code false} otherwise
     */
    @MireMexInternalAPI
    public static boolean logIfNeeded(Utilities ou, LoggingType loggingType, Supplier<ILogEntry> logMe) {
        return logIfNeeded(ou, loggingType, false, logMe);
    }

    /**
     * <p>
     * Stores log entry defined by the given supplier if the following conditions are satisfied:
     * <ul>
     *   <li>the engine of the object exists;</li>
     *   <li>the corresponding logging type of the {@code object} is enabled;</li>
     *   <li>the logging of object is enabled OR {@code logEvenIfFlagIsNotOn} is {@code true}.</li>
     * </ul>
     *
     * @param ou  object
     * @param loggingType  logging type
     * @param logEvenIfFlagIsNotOn  {@code true} if no need to check logging of model dynamics object,
     *                              {@code false} otherwise
     * @param logMe  logging data supplier
     * @return {@code true} if row entry was logged,
     *         {@code false} otherwise
     */
    @MireMexInternalAPI
    public static boolean logIfNeeded(Utilities ou, LoggingType loggingType, boolean logEvenIfFlagIsNotOn, Supplier<ILogEntry> logMe) {
        // Returns false for a null object, a missing engine, disabled logging, or a supplier that
        // yields null.
        if (ou != null) {
            Engine engine = ou.getEngine();
            if (engine != null) {
                ModelDatabase modelDB = engine.getModelDatabase();

                if (loggingType.isLoggingOn(engine) &&
                    ou.isLoggingClassToDB(loggingType) &&
                    ((logEvenIfFlagIsNotOn) || ou.isLoggingToDB(loggingType))) {
                    // The entry is built only after every check passes, so a disabled log costs no
                    // work.
                    ILogEntry le = logMe.get();
                    if (le != null) {
                        modelDB.log(le);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns string representation of specified object for storing
     * in SQL table.
     *
     * @param obj object to convert into string
     * @return converted string
     */
    public static String toStringDB(Object obj) {
        // Arrays nested up to two levels are expanded. For example, new int[][][]{{{1,2,3}}} gives
        // "{{int[3]}}".
        return describeObject(obj, 2);
    }

    /**
     * Builds a short string representation of the object; nested arrays are expanded
     * up to {@code maxArrays} levels.
     */
    private static String describeObject(Object obj, int maxArrays) {
        String result = null;
        try {
            // Branches are checked in order and the first match wins. A failure inside any branch
            // falls back to String.valueOf.
            try {
                if (obj instanceof Agent) {
                    result = ((Agent) obj).getFullName();
                } else if (obj instanceof AgentList) {
                    AgentList<?> ph = (AgentList<?>) obj;
                    result = ph.getOwner().getNameOf(ph) + "[" + ph.size() + "]";
                } else if (obj != null && obj.getClass().isArray()) {
                    int length = Array.getLength(obj);
                    StringBuilder sb = new StringBuilder();
                    if (maxArrays > 0) {
                        sb.append("{");
                        // At most 10 elements are shown. For example, 15 elements give "{e0, ...,
                        // e9 ...}, size: 15".
                        int showArrayItems = Math.min(10, length);
                        for (int i = 0; i < showArrayItems; i++) {
                            sb.append(describeObject(Array.get(obj, i), maxArrays-1));
                            if (i + 1 < showArrayItems) {
                                sb.append(", ");
                            }
                        }
                        if (showArrayItems < length) {
                            sb.append(" ...");
                        }
                        sb.append("}");
                        if (showArrayItems < length) {
                            sb.append(", size: ").append(length);
                        }
                    } else {
                        // Below the expansion depth, only the component type and length are shown,
                        // for example "int[3]".
                        sb.append(displayName(obj.getClass().getComponentType()));
                        sb.append('[').append(length).append("]");
                    }

                    result = sb.toString();
                } else if (obj instanceof Shape) {
                    result = ((Shape) obj).getName();
                } else if (obj instanceof Light3D) {
                    result = ((Light3D) obj).getName();
                } else if (obj instanceof AbstractMarkup) {
                    result = ((AbstractMarkup) obj).getName();
                } else if (obj instanceof AbstractMarkupSubunit) {
                    result = ((AbstractMarkupSubunit) obj).getName();
                } else if (obj instanceof Collection) {
                    result = displayName(obj.getClass()) + "[" + ((Collection<?>) obj).size() + "]";
                } else if (obj instanceof Map) {
                    result = displayName(obj.getClass()) + "[" + ((Map<?, ?>) obj).size() + "]";
                } else if (obj instanceof HyperArray) {
                    // Only the first two values are shown, followed by " ..." when there are more.
                    // An empty array throws here and falls back to String.valueOf.
                    double[] data = ((HyperArray) obj).getData();
                    if (data.length == 1) {
                        return "[ " + data[0] + " ]";
                    } else {
                        return "[ " + data[0] + ", " + data[1] + (data.length > 2 ? " ... ]" : " ]");
                    }
                } else if (obj instanceof Date) {
                    // Rendered in JDBC timestamp format, yyyy-mm-dd hh:mm:ss.fffffffff.
                    result = new Timestamp(((Date) obj).getTime()).toString();
                } else if (obj instanceof CustomDistribution) {
                    result = obj.toString();
                } else if (obj instanceof TableInput) {
                    // Only the class name is stored; this object's state is not rendered.
                    result = obj.getClass().getName();
                } else if (obj instanceof Random) {
                    result = obj.getClass().getName();
                }
            } catch (Throwable ignore) {
                // defensive
            }
            if (result == null) {
                result = String.valueOf(obj);
            }
            return result;
        } catch (Throwable e) {
            return e.toString();
        }
    }

    private static String displayName(Class<?> c) {
        String name = c.getName();
        // Engine, java.lang and java.util classes get their simple name; for example, an ArrayList
        // of 3 gives "ArrayList[3]". Other classes keep their full name.
        if (name.startsWith("com.miremex.") || name.startsWith("java.lang.") || name.startsWith("java.util.")) {
            return c.getSimpleName();
        }
        return name;
    }

    /** Message about copying tables. */
    private static final String COPYING_MESSAGE = "Copying tables data...";

}
