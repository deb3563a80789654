/*
 * Exercises the engine's database layer from end to end. The four model-database cases (queries,
 * builders, logging, importExport) are static methods that main picks by name. runInTempFolder
 * runs each one in a child JVM whose working folder is the temporary folder, so the relative files
 * database/db and external/db belong to that case alone. The JUnit test learns the result from the
 * child's exit code and reads the child's captured output on failure. Each case builds its engine
 * with engine(...), whose properties name Descriptor, so startup creates ITEMS and, with
 * test.import set, fills it from the external database. The remaining tests open external files
 * and copy a table as text inside the test JVM.
 */
package com.miremex.engine.database;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.ModelProperties;
import com.miremex.engine.ModelPropertyName;
import com.miremex.engine.TableFunction;
import com.miremex.engine.TableTransferable;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.gui.CodeModel;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The built-in model database (jobs 27 to 30), external databases (job 31) and tables copied as text (job 32).
 * <p>
 * The model database lives in "database/db" under the working folder, which a running JVM cannot change; so each
 * model-database case runs in a fresh JVM started in a temporary folder ({@link #main(String[])}).
 */
public class DatabaseTest {

    /**
     * A fresh folder per test; it becomes the child JVM's working folder, so every relative path a
     * case uses resolves under it.
     */
    @TempDir
    java.nio.file.Path dir;

    // ------------------------------------------------------------------------------------------------------------
    // The model's side: its table class, its database descriptor and its root agent

    /** The table ITEMS (NAME, WEIGHT, ACTION), as a model's generated table class declares it. */
    public static class QItems extends RelationalPathBase<QItems> {
        public final StringPath name = createString("NAME");
        public final NumberPath<Double> weight = createNumber("WEIGHT", Double.class);
        /**
         * Typed as CodeValue although the metadata below declares the column VARCHAR(64); the
         * descriptor's custom type marks ITEMS.ACTION as code, and the builders case relies on
         * that when it writes and reads a CodeValue.
         */
        public final SimplePath<CodeValue> action = createSimple("ACTION", CodeValue.class);

        public QItems() {
            // Schema PUBLIC and table ITEMS must match the table the descriptor creates at
            // startup; "items" is the alias used in the generated SQL.
            super(QItems.class, "items", "PUBLIC", "ITEMS");
            // Column indexes 1 to 3 follow the column order of the CREATE TABLE in
            // importTableDataOnStartup.
            addMetadata(name, ColumnMetadata.named("NAME").withIndex(1).ofType(Types.VARCHAR).withSize(64));
            addMetadata(weight, ColumnMetadata.named("WEIGHT").withIndex(2).ofType(Types.DOUBLE));
            addMetadata(action, ColumnMetadata.named("ACTION").withIndex(3).ofType(Types.VARCHAR).withSize(64));
        }
    }

    /**
     * One shared instance, which every case uses to build its queries.
     */
    static final QItems ITEMS = new QItems();

    /** The external database of the import/export case, a HSQLDB file in the working folder. */
    static Connection external() throws SQLException {
        // The path is relative to the working folder, so each child JVM gets its own external
        // database; shutdown=true makes HSQLDB close the files when the last connection closes,
        // which lets each later external() call reopen them.
        return DriverManager.getConnection("jdbc:hsqldb:file:" + new File("external/db").getAbsolutePath() + ";shutdown=true", "SA", "");
    }

    /** The model's database descriptor: ACTION holds code; ITEMS is created on startup (and imported, if asked). */
    public static class Descriptor implements DBInfo, TableDataImporter, TableDataExporter {
        @Override
        public DatabaseCustomType[] getCustomTypes() {
            // Only ITEMS.ACTION is registered as code, so only its values are written and read as
            // CodeValue.
            return new DatabaseCustomType[]{DatabaseCustomType.createCode("ITEMS", "ACTION")};
        }

        @Override
        public void importTableDataOnStartup(Connection connection) throws Exception {
            try (Statement s = connection.createStatement()) {
                // IF NOT EXISTS keeps rows from an earlier start on the same folder; the queries
                // case reopens the database and still finds its two remaining rows.
                s.execute("CREATE TABLE IF NOT EXISTS ITEMS (NAME VARCHAR(64), WEIGHT DOUBLE, ACTION VARCHAR(64))");
            }
            // the log views the model selected, when it logs
            if (UtilitiesDatabase.tableExists(connection, ModelDatabase.AL_SELECTED_LOG_OBJECTS)) {
                try (Statement s = connection.createStatement()) {
                    // Replaces any earlier selection with the three views the logging case
                    // queries.
                    s.execute("DELETE FROM AL_SELECTED_LOG_OBJECTS");
                    s.execute("INSERT INTO AL_SELECTED_LOG_OBJECTS VALUES ('agents_log', 'VIEW'), ('trace_log', 'VIEW'), ('events_log', 'VIEW')");
                }
            }
            // Boolean.getBoolean reads a system property that only importExport sets, so the other
            // cases never open the external database.
            if (Boolean.getBoolean("test.import")) {
                try (Connection ext = external()) {
                    // Fills the model's ITEMS from SUPPLIES on startup; with the two supply rows
                    // weighing 2.5 and 0.5, ITEMS sums to 3.0.
                    UtilitiesDatabase.copyDatabaseTable(ext, connection, "SUPPLIES", "ITEMS");
                }
            }
        }

        @Override
        public void exportTableDataOnFinish(Connection connection) throws Exception {
            if (Boolean.getBoolean("test.import")) {
                try (Connection ext = external()) {
                    // Copies the model's ITEMS out to REPORT when the model finishes; importExport
                    // checks REPORT after stop and releaseResources.
                    UtilitiesDatabase.copyDatabaseTable(connection, ext, "ITEMS", "REPORT");
                }
            }
        }
    }

    /** A root agent with a timeout that fires at 1 and 2 and traces to the database. */
    public static class Root extends Agent {
        /**
         * Fires first at time 1 and then every 1 time unit (set in onStartup); with a stop time of
         * 2.5 it runs at 1 and 2 only.
         */
        final EventTimeout tick = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                // The message number is the current time cast to int, so time 1.0 gives "tick 1".
                traceToDB("tick %d", (int) time());
            }
        };

        public Root(Engine engine) {
            super(engine, null, null);
        }

        @Override
        public void onStartup() {
            tick.setCyclic(1);
            tick.restart(1);
        }
    }

    /**
     * The shared setup of every case: hour time units, the Descriptor class, a file-mode database,
     * and logging on or off.
     */
    static Engine engine(boolean logging) {
        Engine engine = new Engine();
        engine.setTimeUnit(TimeUnits.HOUR);
        ModelProperties p = engine.getModelProperties();
        p.setStringProperty(ModelPropertyName.DB_DESCRIPTOR_CLASS, Descriptor.class.getName());
        p.setStringProperty(ModelPropertyName.DATABASE_CONNECTION_MODE, "file");
        p.setStringProperty(ModelPropertyName.LOGGING, String.valueOf(logging));
        return engine;
    }

    // ------------------------------------------------------------------------------------------------------------
    // The cases, each run in its own JVM in a temporary working folder

    /** Job 27: query objects and plain SQL on the model database. */
    static void queries() {
        Engine engine = engine(false);
        Root root = new Root(engine);
        // Starting the root opens the model database, which runs the descriptor and creates ITEMS
        // before any query below.
        engine.start(root);
        // Three insert styles add bolt 2.5, nut 0.5, gear 4.0 and pin 0.25; the calls that return
        // a count report one row each.
        assertEquals(1, root.insertInto(ITEMS).columns(ITEMS.name, ITEMS.weight).values("bolt", 2.5).execute());
        root.insertInto(ITEMS).columns(ITEMS.name, ITEMS.weight).values("nut", 0.5).execute();
        root.insertInto(ITEMS).set(ITEMS.name, Expressions.constant("gear")).set(ITEMS.weight, Expressions.constant(4.0)).execute();
        assertEquals(1, root.executeStatement("INSERT INTO ITEMS (NAME, WEIGHT) VALUES (?, ?)", "pin", 0.25));

        // The weights above 0.4 are 2.5, 0.5 and 4.0, so three rows; pin at 0.25 is left out.
        assertEquals(3, root.selectFrom(ITEMS).where(ITEMS.weight.gt(0.4)).count());
        // Only gear (4.0) and bolt (2.5) exceed 1.0, and they are listed heaviest first.
        assertEquals(List.of("gear", "bolt"), root.selectFrom(ITEMS).where(ITEMS.weight.gt(1.0)).orderBy(ITEMS.weight.desc()).list(ITEMS.name));
        assertEquals(4.0, root.selectFrom(ITEMS).uniqueResult(ITEMS.weight.max()));
        assertEquals(2.5, root.selectFrom(ITEMS).where(ITEMS.name.eq("bolt")).firstResult(ITEMS.weight, double.class));
        // bolt becomes 3.0; the plain firstResult above was cached, so the next read passes false
        // to bypass the cache.
        assertEquals(1, root.update(ITEMS).set(ITEMS.weight, 3.0).where(ITEMS.name.eq("bolt")).execute());
        // uncached: the new weight
        assertEquals(3.0, root.selectFrom(ITEMS).where(ITEMS.name.eq("bolt")).firstResult(false, ITEMS.weight, double.class));
        // Once pin is deleted, ITEMS holds nut 0.5, bolt 3.0 and gear 4.0, the rows every later
        // check counts.
        assertEquals(1, root.deleteFrom(ITEMS).where(ITEMS.name.eq("pin")).execute());
        // a unique result leaves no row limit on the query
        SelectQuery all = root.selectFrom(ITEMS);
        assertEquals(4.0, all.uniqueResult(false, ITEMS.weight.max()));
        assertEquals(List.of("bolt", "gear", "nut"), all.orderBy(ITEMS.name.asc()).list(ITEMS.name));

        // 0.5 + 3.0 + 4.0 = 7.5.
        assertEquals(7.5, root.selectFirstValue(Double.class, "SELECT SUM(WEIGHT) FROM ITEMS"));
        assertEquals(List.of("bolt", "gear", "nut"), root.selectValues(String.class, "SELECT NAME FROM ITEMS ORDER BY NAME"));
        assertArrayEquals(new double[]{0.5, 3.0, 4.0}, root.selectArrayOfDouble("SELECT WEIGHT FROM ITEMS ORDER BY WEIGHT"));
        // The weights above 1.0, 3.0 and 4.0, come back as the ints 3 and 4.
        assertArrayEquals(new int[]{3, 4}, root.selectFrom(ITEMS).where(ITEMS.weight.gt(1.0)).orderBy(ITEMS.weight.asc()).arrayOfInt(ITEMS.weight));
        // Fills an empty table function with x = weight and y = weight × 2, giving the points
        // (0.5, 1), (3, 6) and (4, 8); linear interpolation at 3.5 gives 7.0.
        TableFunction byWeight = root.selectFrom(ITEMS).orderBy(ITEMS.weight.asc()).tableFunction(
                new TableFunction(new double[0], new double[0], TableFunction.InterpolationType.INTERPOLATION_LINEAR, 2,
                        TableFunction.OutOfRangeAction.OUTOFRANGE_NEAREST, 0), ITEMS.weight, ITEMS.weight.multiply(2));
        assertEquals(7.0, byWeight.get(3.5), 1e-12);
        // selectExists binds the parameter; pin was deleted, so the second check is false.
        assertTrue(root.selectExists("SELECT * FROM ITEMS WHERE NAME = ?", "nut"));
        assertFalse(root.selectExists("SELECT * FROM ITEMS WHERE NAME = ?", "pin"));
        List<String> seen = new ArrayList<>();
        // The callback sees the names in weight order (nut, bolt, gear), and the call returns the
        // row count 3.
        assertEquals(3, root.selectAndDoForEach(rs -> seen.add((String) rs.getObject(1)), "SELECT NAME FROM ITEMS ORDER BY WEIGHT"));
        assertEquals(List.of("nut", "bolt", "gear"), seen);
        // the cached value stays until the cache is cleared
        assertEquals(3L, (long) root.selectFirstValue(Long.class, "SELECT COUNT(*) FROM ITEMS"));
        root.executeStatement("DELETE FROM ITEMS WHERE NAME = 'nut'");
        // Still 3: the cached COUNT from the line above is returned although nut is gone; only the
        // uncached call below sees 2.
        assertEquals(3L, (long) root.selectFirstValue(Long.class, "SELECT COUNT(*) FROM ITEMS"));
        assertEquals(2L, (long) root.selectFirstValue(false, Long.class, "SELECT COUNT(*) FROM ITEMS"));
        // Built straight on the root's connection and the model database's Querydsl configuration;
        // where(name, "gear") picks the row and valueOf reads one column of it.
        CachedSelectQuery cached = new CachedSelectQuery(root.getDatabaseConnection(), engine.getModelDatabase().getDSLConfiguration(), ITEMS);
        assertEquals(4.0, cached.where(ITEMS.name, "gear").valueOf(ITEMS.weight));
        // another column of the same row is not the cached weight
        assertEquals("gear", cached.valueOf(ITEMS.name));

        // Two rows remain, so a unique value must fail; the next line fails on zero rows and the
        // one after on a missing table, each with a RuntimeException.
        assertThrows(RuntimeException.class, () -> root.selectUniqueValue(false, "SELECT NAME FROM ITEMS"));
        assertThrows(RuntimeException.class, () -> root.selectFrom(ITEMS).where(ITEMS.name.eq("none")).uniqueResult(false, ITEMS.weight));
        assertThrows(RuntimeException.class, () -> root.selectValues("SELECT * FROM NO_SUCH_TABLE"));
        // Stopping and releasing the database must leave HSQLDB's file database (db.script or
        // db.properties) under the database folder.
        engine.stop();
        engine.releaseResources();
        assertTrue(new File("database/db.script").exists() || new File("database/db.properties").exists());
        // a model that names no descriptor class opens its database too, logging or not
        Engine plain = new Engine();
        plain.getModelProperties().setStringProperty(ModelPropertyName.DATABASE_CONNECTION_MODE, "file");
        plain.getModelProperties().setStringProperty(ModelPropertyName.LOGGING, "true");
        // This engine gets no time unit and no descriptor and is never started; the Root needs
        // only its connection, and the two rows left after nut was deleted are still in the same
        // files.
        assertEquals(2L, (long) new Root(plain).selectFirstValue(false, Long.class, "SELECT COUNT(*) FROM ITEMS"));
        plain.releaseResources();
    }

    /** Job 28: a table function, a custom distribution and code values built from database tables. */
    static void builders() {
        // Saves the default zone and replaces it, so the schedule's timestamps below read as Tokyo
        // local time; the saved zone is set back near the end.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        Engine engine = engine(false);
        // A CodeModel root, whose base field the code values below read.
        CodeModel root = new CodeModel(engine);
        engine.start(root);
        root.executeStatement("CREATE TABLE POINTS (X DOUBLE, Y DOUBLE)");
        root.executeStatement("INSERT INTO POINTS VALUES (0, 0), (1, 10), (3, 20)");
        // One point per row, so the function passes through (0, 0), (1, 10) and (3, 20): at 2,
        // linear interpolation between 10 and 20 gives 15; at 5, past the last x, the nearest
        // value is 20.
        TableFunction f = root.createTableElementDatabaseBuilder().setSqlQuery("SELECT X, Y FROM POINTS ORDER BY X")
                .buildTableFunction(TableFunction.InterpolationType.INTERPOLATION_LINEAR, 2,
                        TableFunction.OutOfRangeAction.OUTOFRANGE_NEAREST, 0);
        assertEquals(15.0, f.get(2), 1e-12);
        assertEquals(20.0, f.get(5), 1e-12);
        // Only the rows with X > 0.5 qualify, so the sample values are 10 and 20, and each of the
        // twenty draws must be one of them.
        com.miremex.engine.CustomDistribution d = root.createTableElementDatabaseBuilder().setOwner(root)
                .setSqlQuery("SELECT Y FROM POINTS WHERE X > ?", 0.5)
                .buildCustomDistribution("SAMPLE", com.miremex.engine.CustomDistribution.InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_NONE);
        for (int i = 0; i < 20; i++) {
            double v = d.get();
            assertTrue(v == 10 || v == 20, "sampled " + v);
        }
        // a NULL in the data is refused
        root.executeStatement("INSERT INTO POINTS VALUES (4, NULL)");
        assertThrows(RuntimeException.class, () -> root.createTableElementDatabaseBuilder().setSqlQuery("SELECT X, Y FROM POINTS")
                .buildTableFunction(TableFunction.InterpolationType.INTERPOLATION_LINEAR, 2, TableFunction.OutOfRangeAction.OUTOFRANGE_NEAREST, 0));

        // the ACTION column holds code, run in the context of the agent that reads it
        root.insertInto(ITEMS).columns(ITEMS.name, ITEMS.action).values("triple", new CodeValue(root, "base * 3")).execute();
        // Read back through the ACTION custom type, the CodeValue keeps its text.
        CodeValue code = root.selectFrom(ITEMS).where(ITEMS.name.eq("triple")).firstResult(ITEMS.action);
        assertEquals("base * 3", code.getCode());
        // Evaluated against the root's base at this point, giving 21, three times that base.
        assertEquals(21, (int) code.execute(Integer.class));
        // Read through plain SQL, the column still comes back as a CodeValue; with base set to 2
        // it yields 6, so the code reads base when it runs, not when it was stored.
        CodeValue plain = root.selectFirstValue(CodeValue.class, "SELECT ACTION FROM ITEMS");
        root.base = 2;
        assertEquals(6, (int) plain.execute(Integer.class));

        // a weekly calendar schedule, open Monday and Wednesday 08-12 local time, read on a Monday at 10 (the JVM in Tokyo)
        root.executeStatement("CREATE TABLE HOURS (S TIMESTAMP, E TIMESTAMP, V BOOLEAN)");
        root.executeStatement("INSERT INTO HOURS VALUES ('2024-01-01 08:00:00', '2024-01-01 12:00:00', TRUE), ('2024-01-03 08:00:00', '2024-01-03 12:00:00', TRUE)");
        // A schedule with a one-week period in milliseconds, filled below from HOURS, whose two
        // rows fall on a Monday and a Wednesday.
        com.miremex.engine.Schedule open = new com.miremex.engine.Schedule(root, true, TimeUnit.DAYS.toMillis(7), 1, false);
        root.createTableElementDatabaseBuilder().setSqlQuery("SELECT S, E, V FROM HOURS ORDER BY S")
                .fillSchedule(open, Boolean.class, false, false, TimeUnit.DAYS.toMillis(7), true, false, 1);
        // The start is the Monday one week after the first row, at 10:00, inside the 08-12
        // interval: the schedule is true now and changes at 12:00, which is 2.0 away in the
        // engine's hour unit.
        engine.setStartDate(java.sql.Timestamp.valueOf("2024-01-08 10:00:00"));
        assertEquals(true, open.getValue());
        assertEquals(2.0, open.getTimeoutToNextValue(), 1e-9);
        java.util.TimeZone.setDefault(zone);
        engine.stop();
        engine.releaseResources();
    }

    /** Job 29: agents, events and trace messages logged into the log tables and seen through the log views. */
    static void logging() {
        Engine engine = engine(true);
        // A stop time of 2.5 lets the cyclic tick fire at 1 and 2 but not at 3.
        engine.setStopTime(2.5);
        Root root = new Root(engine);
        engine.start(root);
        // Runs to the stop time before the assertions, so every log row is written by then.
        engine.runFast();
        assertEquals(List.of("tick 1", "tick 2"), root.selectValues(String.class, "SELECT MESSAGE_TEXT FROM trace_log ORDER BY DATE"));
        // The root is the only agent, so agents_log has one row; events_log has one row per tick,
        // two in all.
        assertEquals(1L, (long) root.selectFirstValue(false, Long.class, "SELECT COUNT(*) FROM agents_log"));
        assertEquals(2L, (long) root.selectFirstValue(false, Long.class, "SELECT COUNT(*) FROM events_log WHERE EVENT = 'tick'"));
        // the log objects are registered, so the next run drops and re-creates them
        assertTrue(root.selectExists(false, "SELECT * FROM AL_DB_OBJECTS WHERE NAME = ? AND TYPE = ? AND USAGE = 'LOG'", "trace_log", "VIEW"));
        engine.stop();
        engine.releaseResources();

        Engine again = engine(true);
        Root second = new Root(again);
        again.start(second);
        // Started but not run, so no tick has fired yet; a count of 0 shows that the first run's
        // two trace rows are gone.
        assertEquals(0L, (long) second.selectFirstValue(false, Long.class, "SELECT COUNT(*) FROM trace_log"));
        again.stop();
        again.releaseResources();
    }

    /** Job 30: a table imported from an external database on start, one exported on finish, copies both ways. */
    static void importExport() throws Exception {
        // The external tables must exist before the model starts, because the startup import reads
        // SUPPLIES and the finish export writes REPORT.
        try (Connection ext = external(); Statement s = ext.createStatement()) {
            s.execute("CREATE TABLE SUPPLIES (NAME VARCHAR(64), WEIGHT DOUBLE, ACTION VARCHAR(64))");
            s.execute("INSERT INTO SUPPLIES VALUES ('bolt', 2.5, NULL), ('nut', 0.5, NULL)");
            s.execute("CREATE TABLE REPORT (NAME VARCHAR(64), WEIGHT DOUBLE, ACTION VARCHAR(64))");
        }
        // Turns on the descriptor's import and export; the property stays set for the rest of this
        // JVM, which runs no other case.
        System.setProperty("test.import", "true");
        Engine engine = engine(false);
        Root root = new Root(engine);
        engine.start(root);
        // The imported rows give 2.5 + 0.5 = 3.0.
        assertEquals(3.0, root.selectFirstValue(false, Double.class, "SELECT SUM(WEIGHT) FROM ITEMS"));
        root.insertInto(ITEMS).columns(ITEMS.name, ITEMS.weight).values("gear", 4.0).execute();
        try (Connection ext = external()) {
            ModelDatabase db = engine.getModelDatabase();
            // Copies SUPPLIES into a new model table, STOCK, which then holds its two rows.
            db.importFromExternalDB(ext, "SUPPLIES", "STOCK", true, true);
            assertEquals(2L, (long) root.selectFirstValue(false, Long.class, "SELECT COUNT(*) FROM STOCK"));
            // Exports the three current ITEMS rows to ITEMS_COPY in the external database.
            db.exportToExternalDB("ITEMS", ext, "ITEMS_COPY", true, false);
            // A missing source table raises no exception here and creates no NONE table.
            db.exportToExternalDB("NO_SUCH_TABLE", ext, "NONE", true, false);
            assertFalse(UtilitiesDatabase.tableExists(ext, "NONE"));
        }
        // Stopping runs the finish export into REPORT: bolt 2.5, nut 0.5 and gear 4.0, three rows
        // that sum to 7.0.
        engine.stop();
        engine.releaseResources();
        try (Connection ext = external(); Statement s = ext.createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(WEIGHT) FROM REPORT")) {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
                assertEquals(7.0, rs.getDouble(2));
            }
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM ITEMS_COPY")) {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
            }
        }
        // a descriptor that is not an importer is an initialization error
        Engine wrong = engine(false);
        wrong.getModelProperties().setStringProperty(ModelPropertyName.DB_DESCRIPTOR_CLASS, String.class.getName());
        // String is not a descriptor class, so opening the connection fails even though this
        // engine was never started.
        assertThrows(RuntimeException.class, () -> wrong.getModelDatabase().getConnection());
    }

    /** Runs one case named by the argument; exits with 0 when it passes. */
    public static void main(String[] args) {
        try {
            // args[0] names the case; an unknown name throws and, like any other failure, prints
            // the stack trace to the captured output and exits with code 1.
            switch (args[0]) {
                case "queries": queries(); break;
                case "builders": builders(); break;
                case "logging": logging(); break;
                case "importExport": importExport(); break;
                default: throw new IllegalArgumentException(args[0]);
            }
            // Flushes before System.exit so that the parent's log file holds everything printed.
            System.out.flush();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** Starts {@link #main(String[])} for the case in a fresh JVM working in the temporary folder. */
    void runInTempFolder(String name) throws Exception {
        // The child uses the test JVM's own Java installation and class path; the headless AWT
        // setting lets it run without a display.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = dir.resolve("out.txt").toFile();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                DatabaseTest.class.getName(), name).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        // A case still running after 60 seconds fails the test here.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the case did not finish");
        // The child's combined output is read only when the exit code is not 0, and then serves as
        // the assertion message.
        assertEquals(0, p.exitValue(), () -> readLog(log));
        // Every case must have created the database folder inside its working folder.
        assertTrue(new File(dir.toFile(), "database").isDirectory());
    }

    static String readLog(File log) {
        try {
            // Returns the exception text instead of throwing, so an unreadable log still yields a
            // failure message.
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    void queryObjectsAndPlainSql() throws Exception {
        runInTempFolder("queries");
    }

    @Test
    void valuesBuiltFromTables() throws Exception {
        runInTempFolder("builders");
    }

    @Test
    void modelEventsLoggedIntoLogTables() throws Exception {
        runInTempFolder("logging");
    }

    @Test
    void importOnStartExportOnFinish() throws Exception {
        runInTempFolder("importExport");
    }

    // ------------------------------------------------------------------------------------------------------------
    // External databases (job 31) and a table copied as text (job 32), in this JVM

    @Test
    void externalDatabaseDescriptors() throws Exception {
        // A file database under the temporary folder, shared by the custom descriptor and the
        // redirected MSSQL descriptor below.
        String url = "jdbc:hsqldb:file:" + dir.resolve("ext").toAbsolutePath() + ";shutdown=true";
        DatabaseDescriptor custom = DatabaseDescriptorFactory.createCustomDescriptor("org.hsqldb.jdbc.JDBCDriver", url, "SA", "");
        assertEquals(DatabaseType.CUSTOM, custom.getType());
        try (DatabaseDescriptorRegistry registry = new DatabaseDescriptorRegistry()) {
            Connection c = registry.getConnection(custom);
            // A second, equal descriptor gets the very same connection object back from the
            // registry.
            assertSame(c, registry.getConnection(DatabaseDescriptorFactory.createCustomDescriptor("org.hsqldb.jdbc.JDBCDriver", url, "SA", "")));
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE T (A INT)");
                s.execute("INSERT INTO T VALUES (5)");
            }
            // T must outlive the registry: the MSSQL read below opens the same files and expects
            // the value 5.
            assertTrue(UtilitiesDatabase.tableExists(c, "T"));
        }

        // MSSQL: the setting points the descriptor at the local database; its driver class loads
        System.setProperty(DatabaseDescriptorFactory.MSSQL_URL_PROPERTY, url);
        // With the property set, the descriptor connects to the HSQLDB url instead of the given
        // host and database, so it reads T back.
        try (Connection c = DatabaseDescriptorFactory.createMSSQLDescriptor("host", "db", "SA", "").createConnection();
             Statement s = c.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT A FROM T")) {
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
        } finally {
            // Cleared in finally, so later tests build ordinary MSSQL URLs.
            System.clearProperty(DatabaseDescriptorFactory.MSSQL_URL_PROPERTY);
        }
        // Without the property, the URL takes the jTDS scheme and port 1433 for the given host and
        // database.
        assertTrue(DatabaseDescriptorFactory.createMSSQLDescriptor("host", "db", null, null).url.startsWith("jdbc:jtds:sqlserver://host:1433/db"));

        // Excel and Access files: the type follows the extension (opened in the two cases below)
        assertEquals(DatabaseType.EXCEL, DatabaseDescriptorFactory.createFileDescriptor("book.xlsx", null, null).getType());
        assertEquals(DatabaseType.ACCESS, DatabaseDescriptorFactory.createFileDescriptor("base.accdb", null, null).getType());
        // An extension with no known type yields null, not a descriptor.
        assertNull(DatabaseDescriptorFactory.createFileDescriptor("notes.txt", null, null));
    }

    /** Reads the rows of ITEMS (NAME, WEIGHT) of the file, opened as a model opens an external database. */
    static List<String> readItems(String file) throws Exception {
        List<String> rows = new ArrayList<>();
        // The registry, statement and result set are closed in reverse order on return.
        try (DatabaseDescriptorRegistry registry = new DatabaseDescriptorRegistry();
             Statement s = registry.getConnection(DatabaseDescriptorFactory.createFileDescriptor(file, null, null)).createStatement();
             ResultSet rs = s.executeQuery("SELECT * FROM ITEMS")) {
            while (rs.next()) {
                // Each row becomes NAME and WEIGHT joined by a single space, with the weight
                // printed as a double, for example "bolt 2.5".
                rows.add(rs.getString(1) + " " + rs.getDouble(2));
            }
        }
        return rows;
    }

    @Test
    void excelFileWrittenAndReadThroughItsDescriptor() throws Exception {
        String file = dir.resolve("book.xlsx").toString();
        try (DatabaseDescriptorRegistry registry = new DatabaseDescriptorRegistry()) {
            // book.xlsx does not exist yet; the table and its row must be in the file once the
            // registry is closed, because readItems opens it anew.
            Connection c = registry.getConnection(DatabaseDescriptorFactory.createFileDescriptor(file, null, null));
            c.createStatement().execute("CREATE TABLE ITEMS (NAME VARCHAR(64), WEIGHT DOUBLE)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO ITEMS (NAME, WEIGHT) VALUES (?, ?)");
            insert.setString(1, "bolt");
            insert.setDouble(2, 2.5);
            insert.execute();
        }
        assertEquals(List.of("bolt 2.5"), readItems(file));
    }

    @Test
    void accessFileCreatedWithJackcessReadAndWrittenThroughItsDescriptor() throws Exception {
        File file = dir.resolve("base.accdb").toFile();
        // Jackcess writes the file directly, without any descriptor, so the read side meets a file
        // it did not create.
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2010, file)) {
            Table t = new TableBuilder("ITEMS").addColumn(new ColumnBuilder("NAME", DataType.TEXT))
                    .addColumn(new ColumnBuilder("WEIGHT", DataType.DOUBLE)).toTable(db);
            t.addRow("bolt", 2.5);
            t.addRow("nut", 0.5);
        }
        try (DatabaseDescriptorRegistry registry = new DatabaseDescriptorRegistry()) {
            Connection c = registry.getConnection(DatabaseDescriptorFactory.createFileDescriptor(file.toString(), null, null));
            PreparedStatement insert = c.prepareStatement("INSERT INTO ITEMS (NAME, WEIGHT) VALUES (?, ?)");
            insert.setString(1, "gear");
            insert.setDouble(2, 4.0);
            insert.execute();
            // an Access SQL function
            ResultSet rs = c.createStatement().executeQuery("SELECT NAME, IIF(WEIGHT > 1, 'big', 'small') FROM ITEMS WHERE NAME = 'bolt'");
            assertTrue(rs.next());
            assertEquals("big", rs.getString(2));
        }
        // The rows come back in insertion order: the two Jackcess rows, then the one inserted
        // through the descriptor.
        assertEquals(List.of("bolt 2.5", "nut 0.5", "gear 4.0"), readItems(file.toString()));
    }

    @Test
    void tableCopiedAsText() throws Exception {
        // The first row is a header; the Integer 1 in the last row prints as "1", not "1.0".
        List<List<Object>> rows = List.of(List.of("name", "weight"), List.of("bolt", 2.5), List.of("nut", 1));
        TableTransferable t = new TableTransferable(rows);
        assertTrue(t.isDataFlavorSupported(DataFlavor.stringFlavor));
        String text = (String) t.getTransferData(DataFlavor.stringFlavor);
        // cells by tabs, every row ended by the engine's line separator (read from a setting by a hidden name)
        String end = com.miremex.engine.internal.EngineUtilities.LINE_SEPARATOR;
        assertEquals("name\tweight" + end + "bolt\t2.5" + end + "nut\t1" + end, text);
        // The XML flavor yields UTF-8 bytes of a spreadsheet document that holds the same cells.
        String xml = new String((byte[]) t.getTransferData(TableTransferable.xmlDataFlavor), StandardCharsets.UTF_8);
        assertTrue(xml.contains("bolt") && xml.contains("2.5"));
        // markup characters and an empty cell still give a sheet that reads back
        List<Object> odd = new ArrayList<>(List.of("a<b & c"));
        odd.add(null);
        // A row with text that needs escaping, followed by a null cell; getExcelData parses the
        // bytes back, and a matching first cell shows the markup characters survived the round
        // trip.
        byte[] sheet = (byte[]) new TableTransferable(List.of(odd)).getTransferData(TableTransferable.xmlDataFlavor);
        assertEquals("a<b & c", TableTransferable.getExcelData(sheet).get(0).get(0).getSecond());
        // a flavor the table does not offer gives nothing
        assertFalse(t.isDataFlavorSupported(DataFlavor.imageFlavor));
        // An unsupported flavor returns an empty string instead of throwing.
        assertEquals("", t.getTransferData(DataFlavor.imageFlavor));
    }
}
