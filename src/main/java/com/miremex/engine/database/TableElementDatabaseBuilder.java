/*
 * Reads every row of a SQL result set into column arrays and turns them into table functions,
 * custom distributions or schedule data. Callers first configure a source with setSqlQuery or a
 * select query plus setColumns, optionally set an owner, then call one build or fill method. Each
 * of those opens a result set through openResultSet, reads it fully with readColumns (which closes
 * it) and converts the column arrays to the numeric, boolean, enum or time types the target needs.
 * Cast, SQL and value errors are rethrown through the utilities object with a message naming the
 * expected type.
 */
package com.miremex.engine.database;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.CustomDistribution;
import com.miremex.engine.CustomDistributionOfOptions;
import com.miremex.engine.Schedule;
import com.miremex.engine.TableFunction;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.querydsl.core.types.Expression;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This builder assembles basic elements such as table functions, distributions
 * and schedules from a list of values read from a query result set.
 * <p>
 * It stores query metadata to construct an appropriate exception if something
 * goes wrong.
 */
@MireMexInternalAPI
public class TableElementDatabaseBuilder {

    /**
     * Used to prepare the raw SQL statement and to build every error thrown by this builder.
     */
    private final Utilities utilities;

    /**
     * Optional context handed to the distribution constructors; when null, their overloads without
     * it are used.
     */
    private Utilities owner;
    private String sqlText;

    /**
     * When non-null, rows come from its DSL query with the configured columns instead of from
     * sqlText, and readColumns then leaves the statement open.
     */
    private SelectQuery query;

    private Expression<?>[] columns;


    /**
     * Bound to the placeholders of sqlText by utilities.prepareStatement in openResultSet.
     */
    private Object[] sqlParams;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the product is evaluated in int and fits before
     * widening to long.
     */
    static long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    /**
     * 86,400,000 * 7 = 604,800,000 ms.
     */
    static long MILLIS_PER_WEEK = MILLIS_PER_DAY * 7;

    public TableElementDatabaseBuilder(Utilities utilities) {
        this.utilities = utilities;
    }

    public TableElementDatabaseBuilder setOwner(Utilities owner) {
        this.owner = owner;
        return this;
    }

    /**
     * Text and parameters are only stored here; the statement is prepared when a build or fill
     * method runs.
     */
    public TableElementDatabaseBuilder setSqlQuery(String query, Object... params) {
        this.sqlText = query;
        this.sqlParams = params;
        return this;
    }

    public TableElementDatabaseBuilder setColumns(Expression<?>... columns) {
        this.columns = columns;
        return this;
    }

    /**
     * Create instance of table function from two columns returned by a SQL query
     */
    public TableFunction buildTableFunction(TableFunction.InterpolationType interpType,
                                            int checkedPoints,
                                            TableFunction.OutOfRangeAction action,
                                            double boundaryValue) {
        try {
            // The first column gives the argument values and the second the function values; a
            // non-numeric cell triggers the ClassCastException handled below.
            Object[][] res  = readColumns(openResultSet());
            return new TableFunction(
                    toDoubleArray(res[0]),
                    toDoubleArray(res[1]),
                    interpType, checkedPoints, action, boundaryValue
            );
        } catch (SQLException e) {
            throw utilities.error(e, Messages.DATABASE_ERROR);
        } catch (ClassCastException e) {
            throw utilities.error(e, SharedUtils.formatSafe(Messages.WRONG_VALUE_TYPE, double.class.getName()));
        }
    }

    /**
     * Fill schedule from query results of two or three columns.
     * The start point of the resulting sequence is the start of the day of the first time value.
     *
     * @param schedule - schedule to be filled in
     * @param dtype - type of values in resulting sequence. Use Double.class, Integer.class or Boolean.class.
     * @param alignDate - date alignment flag
     * @param alignWeek - week alignment flag
     * @param period - period of resulting sequence (in milliseconds or abstract time units)
     * @param modernMode - true if there are two columns before value column (i.e. begin and end times).
     * @param relative - true if values in database table have abstract units (e. g. Doubles instead of DateTime).
     * @param factor - multiplier (in milliseconds or abstract time units) to convert values in database table to used by engine
     */
    public void fillSchedule(Schedule schedule,
                             Class<?> dtype,
                             boolean alignDate,
                             boolean alignWeek,
                             long period,
                             boolean modernMode,
                             boolean relative,
                             long factor) {
        try {
            Object[][] res = readColumns(openResultSet());
            // End times exist only in modern mode, where the columns are start, end, value;
            // otherwise they are start, value, so the value column index shifts from 2 to 1.
            long[] times = modernMode ? new long[res[0].length] : null;
            long[] timesStart = new long[res[0].length];
            fillTimes(res[0], modernMode ? res[1] : null, timesStart, times, alignDate, alignWeek, period, modernMode, relative, factor);
            // The value column is boxed to dtype before reaching the schedule; end times stay null
            // outside modern mode.
            schedule.lazyInit(timesStart, times, convertArray(dtype, modernMode ? res[2] : res[1]));
            if (!relative) {
                // Needs at least one row, since the start point is taken from the first start
                // timestamp; with abstract units there is no calendar start to set.
                schedule.setStartPoint(getBeginPoint((Timestamp)res[0][0], alignWeek, alignDate));
            }
        }
        catch (SQLException e) {
            throw utilities.error(e, Messages.DATABASE_ERROR);
        }
        catch (ClassCastException e) {
            // The type in the message is the primitive name matching dtype for the three supported
            // value types.
            String expectedType = "";
            if (dtype == Double.class) {
                expectedType = double.class.getName();
            }
            else if (dtype == Integer.class) {
                expectedType = int.class.getName();
            }
            else if (dtype == Boolean.class) {
                expectedType = boolean.class.getName();
            }
            throw utilities.error(e, SharedUtils.formatSafe(Messages.WRONG_VALUE_TYPE, expectedType));
        }
    }

    /**
     * Any dtype other than Double, Integer or Boolean returns the objects exactly as read from the
     * database.
     */
    private Object[] convertArray(Class<?> dtype, Object[] objArray) {
        if (dtype == Double.class) {
            return toBoxedDoubles(objArray);
        }
        else if (dtype == Integer.class) {
            return toBoxedIntegers(objArray);
        }
        else if (dtype == Boolean.class) {
            return toBoxedBooleans(objArray);
        }
        return objArray;
    }

    /**
     * @param distributionType DistributionType
     * @param interpolationType InterpolationType
     */
    public CustomDistribution buildCustomDistribution(
                                            String distributionType,
                                            CustomDistribution.InterpolationType interpolationType) {
        try {
            // Each case reads the result set itself, so only a matching type opens a query; an
            // unknown type falls through to return null without touching the database.
            switch (distributionType)
            {
                case "HISTOGRAM" : {
                    Object[][] res = readColumns(openResultSet());
                    return owner == null ? new CustomDistribution(
                            toDoubleArray(res[0]),
                            toDoubleArray(res[1]))
                            :
                            new CustomDistribution(
                            toDoubleArray(res[0]),
                            toDoubleArray(res[1]),
                            owner);
                }
                case "SAMPLE" : {
                    Object[][] res = readColumns(openResultSet());
                    // Without interpolation the sample is integral: each value is truncated by
                    // intValue, so 2.7 becomes 2.
                    if (interpolationType == CustomDistribution.InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_NONE) {
                        return owner == null ? new CustomDistribution(
                                toIntArray(res[0]))
                                :
                                new CustomDistribution(
                                toIntArray(res[0]),
                                owner);
                    } else {
                        return owner == null ? new CustomDistribution(
                                toDoubleArray(res[0]))
                                :
                                new CustomDistribution(
                                toDoubleArray(res[0]),
                                owner);
                    }
                }
                case "PDF" : {
                    Object[][] res = readColumns(openResultSet());
                    // PDF data uses the first column as x values and the second as densities, with
                    // the requested interpolation passed on.
                    return owner == null ? new CustomDistribution(
                            toDoubleArray(res[0]),
                            toDoubleArray(res[1]),
                            interpolationType)
                            :
                            new CustomDistribution(
                            toDoubleArray(res[0]),
                            toDoubleArray(res[1]),
                            interpolationType,
                            owner);
                }
            }
            return null;
        }
        catch (SQLException e) {
            throw utilities.error(e, Messages.DATABASE_ERROR);
        }
        catch (ClassCastException e) {
            throw utilities.error(e, SharedUtils.formatSafe(Messages.WRONG_VALUE_TYPE, double.class.getName()));
        }
    }

    /**
     * Creates a new custom distribution of options.
     * @param enumType - enums type of the custom distribution
     */
    public CustomDistributionOfOptions buildCustomDistributionOfOptions(Class enumType) {
        try {
            Object[][] res = readColumns(openResultSet());
            // The first column holds option names and the second their weights; a name with no
            // matching constant raises the IllegalArgumentException handled below.
            return owner == null ? new CustomDistributionOfOptions(
                    toEnumArray(res[0], enumType),
                    toDoubleArray(res[1]))
                    :
                    new CustomDistributionOfOptions(
                    toEnumArray(res[0], enumType),
                    toDoubleArray(res[1]), owner
                    );
        }
        catch (SQLException e) {
            throw utilities.error(e, Messages.DATABASE_ERROR);
        }
        catch (ClassCastException e) {
            throw utilities.error(e, SharedUtils.formatSafe(Messages.WRONG_VALUE_TYPE, double.class.getName()));
        }
        catch (IllegalArgumentException e) {
            throw utilities.error(e, SharedUtils.formatSafe(Messages.INVALID_VALUE, double.class.getName()));
        }
    }

    /**
     * Extracts contents of the passed result set.
     * @param set the result set to read
     * @return the contents of the passed result set.
     * The first dimension corresponds to columns in the result set.
     */
    private Object[][] readColumns(ResultSet set) throws SQLException {
        // Data is gathered column-major: row r's value for column c ends up at result[c][r], so
        // every column has the same length as the row count.
        try {
            final ResultSetMetaData metaData = set.getMetaData();
            final int columnCount = metaData.getColumnCount();

            ArrayList<Object>[] result = new ArrayList[columnCount];
            for (int i = 0; i < columnCount; i++) result[i] = new ArrayList<>();

            while (set.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    Object value = set.getObject(i);

                    // There was a null value. We cannot figure the right value to store here!
                    if (value == null) {
                        // A null cell aborts the whole read, because the primitive and boxed
                        // conversions that follow have no value to put there.
                        throw utilities.error(Messages.NULL_VALUE_IN_RESULT, sqlText);
                    }

                    result[i - 1].add(value);
                }
            }

            Object[][] arrayResult = new Object[columnCount][];
            for (int i = 0; i < columnCount; i++) {
                arrayResult[i] = toArray(result[i]);
            }

            return arrayResult;
        } finally {
            // The statement is fetched before the result set closes, since JDBC rejects
            // getStatement on a closed set; it is closed only on the raw SQL path, where
            // openResultSet created it.
            Statement st = query == null ? set.getStatement() : null;
            try {
                set.close();
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        }
    }

    /**
     * The statement is closed here only if executeQuery fails, because otherwise no result set
     * exists through which readColumns could close it later.
     */
    private ResultSet openResultSet() throws SQLException {
        if (query == null) {
            PreparedStatement st = utilities.prepareStatement(sqlText, sqlParams);
            try {
                return st.executeQuery();
            } catch (SQLException e) {
                st.close();
                throw e;
            }
        } else {
            return query.getDSLQuery().getResults(columns);
        }
    }

    private static Object[] toArray(List<Object> value) {
        Object[] arr = new Object[value.size()];
        int size = value.size();
        for (int i = 0; i < size; i++) arr[i] = value.get(i);
        return arr;
    }

    /**
     * Fractional values are truncated by longValue, for example 3.9 becomes 3.
     */
    private static long[] toLongArray(Object[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((Number)values[i]).longValue();
        }
        return result;
    }

    /**
     * Any Number subtype from the driver is accepted, such as Integer, Long or BigDecimal; other
     * types fail the cast.
     */
    private static double[] toDoubleArray(Object[] values) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((Number)values[i]).doubleValue();
        }
        return result;
    }

    private static int[] toIntArray(Object[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((Number)values[i]).intValue();
        }
        return result;
    }

    private static Double[] toBoxedDoubles(Object[] values) {
        Double[] result = new Double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((Number)values[i]).doubleValue();
        }
        return result;
    }

    private static Integer[] toBoxedIntegers(Object[] values) {
        Integer[] result = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((Number)values[i]).intValue();
        }
        return result;
    }

    /**
     * Values are cast, not converted, so a driver that returns 1 as an Integer for a boolean
     * column fails with ClassCastException.
     */
    private static Boolean[] toBoxedBooleans(Object[] values) {
        Boolean[] result = new Boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (Boolean)values[i];
        }
        return result;
    }

    private static Enum[] toEnumArray(Object[] values, Class<Enum> enumClass) {
        Enum[] result = new Enum[values.length];
        Enum[] enums = enumClass.getEnumConstants();
        for (int i = 0; i < values.length; i++) {
            // Lookup uses the value's toString and needs an exact, case-sensitive constant name.
            result[i] = Enum.valueOf(enumClass, values[i].toString());
        }
        return result;
    }

    /**
     * Linear search by constant name, returning null when nothing matches.
     */
    private static Enum findEnumConstant(Enum[] items, String name) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].name().equals(name)) {
                return items[i];
            }
        }
        return null;
    }

    private void fillTimes(
            Object[] timeStart,
            Object[] times,
            long[] rTimeStart,
            long[] rTimes,
            boolean alignDate,
            boolean alignWeek,
            long period,
            boolean modernMode,
            boolean relative,
            long factor) {
        // Numeric (abstract) times are scaled by factor, while real timestamps are mapped onto the
        // cycle; the error message names the type each path expects.
        if (relative) {
            try {
                fillScaledTimes(timeStart, times, rTimeStart, rTimes, period, modernMode, factor);
            }
            catch (ClassCastException e) {
                throw utilities.error(e, SharedUtils.formatSafe(Messages.WRONG_VALUE_TYPE, double.class.getName()));
            }
        }
        else {
            try {
                fillRelativeTimes(timeStart, times, rTimeStart, rTimes, alignDate, alignWeek, period, modernMode);
            }
            catch (ClassCastException e) {
                throw utilities.error(e, SharedUtils.formatSafe(Messages.WRONG_VALUE_TYPE, Date.class.getName()));
            }
        }
    }

    private static void fillScaledTimes(Object[] timeStart, Object[] times, long[] rTimeStart, long[] rTimes, long period, boolean modernMode, long factor) {
        for (int i = 0; i < timeStart.length; i++) {
            // The value is truncated before scaling: 2.5 with factor 1000 gives 2 * 1000 = 2000,
            // not 2500.
            rTimeStart[i] = ((Number)timeStart[i]).longValue() * factor;
            if (modernMode) {
                rTimes[i] = ((Number)times[i]).longValue() * factor;
            }
        }
    }

    /**
     * @param timestamps - timestamps from db
     * @param timestampsEnd - endTimestamps from db
     * @param relativeTimestamps - relative timestamps for creating schedule element
     * @param relativeEndTimestamps - relative endTimestamps for creating schedule element
     * @param alignDate - date alignment flag
     * @param alignWeek - week alignment flag
     * @param period - period of cycle
     * @param modernMode - true if end timestamps are present
     */
    private void fillRelativeTimes(Object[] timestamps, Object[] timestampsEnd, long[] relativeTimestamps,
            long[] relativeEndTimestamps, boolean alignDate, boolean alignWeek, long period, boolean modernMode) {
        // Searching for startPoint
        Timestamp first = (Timestamp)timestamps[0];

        // check real period
        // get end time of cycle
        LocalDateTime endOfLast = (modernMode) ?
                ((Timestamp)timestampsEnd[timestampsEnd.length - 1]).toLocalDateTime() :
                ((Timestamp)timestamps[timestamps.length - 1]).toLocalDateTime();
        // The span runs from the first start to the last end (or last start without end times);
        // for example Monday 08:00 to Sunday 20:00 is 561,600,000 ms, which fits a one-week period
        // of 604,800,000.
        long dbCycle = Math.abs(Duration.between(endOfLast, first.toLocalDateTime()).toMillis());
        if (dbCycle > period) {
            throw utilities.error(Messages.SCHEDULE_PERIOD_TOO_SHORT);
        }

        // get startPoint
        LocalDateTime startPoint = getBeginPoint(first, alignWeek, alignDate);

        // calculate dbStartTimes in context of cycle
        for (int i = 0; i < timestamps.length; i++) {
            // Each time becomes milliseconds since the start point, reduced modulo period so it
            // lands inside one cycle.
            relativeTimestamps[i] = convertToRelativeTime((Timestamp)timestamps[i], startPoint, period);
            if (modernMode) {
                relativeEndTimestamps[i] = convertToRelativeTime((Timestamp)timestampsEnd[i], startPoint, period);
            }
        }
    }

    /**
     * The result is midnight of the first timestamp's local date, so a first time of 14:35 gives
     * 00:00 of that same day.
     */
    public static LocalDateTime getBeginPoint(Timestamp firstTimestamp, boolean alignWeek, boolean alignDate) {
        LocalDateTime startPoint = firstTimestamp.toLocalDateTime();

        // discard time - aligning hours, minutes, etc. to zero
        startPoint = startPoint.toLocalDate().atStartOfDay();
        return startPoint;
    }

    public static long convertToRelativeTime(Timestamp timestamp, LocalDateTime startPoint, long period) {
        // With the start at midnight and a timestamp one day and two hours later, 93,600,000 %
        // 86,400,000 = 7,200,000 ms (02:00); a period of zero throws ArithmeticException, and a
        // time before startPoint gives a negative remainder.
        return Duration.between(startPoint, timestamp.toLocalDateTime()).toMillis() % period;
    }
}
