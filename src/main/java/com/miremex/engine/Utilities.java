package com.miremex.engine;

import com.miremex.engine.analysis.DataSet;
import com.miremex.engine.analysis.Histogram2DData;
import com.miremex.engine.analysis.HistogramData;
import com.miremex.engine.analysis.StatisticsContinuous;
import com.miremex.engine.analysis.StatisticsDiscrete;
import com.miremex.engine.database.CodeValue;
import com.miremex.engine.database.DeleteQuery;
import com.miremex.engine.database.InsertQuery;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.ModelDatabase;
import com.miremex.engine.database.SelectQuery;
import com.miremex.engine.database.TableElementDatabaseBuilder;
import com.miremex.engine.database.UpdateQuery;
import com.miremex.engine.database.UtilitiesDatabase;
import com.miremex.engine.elements.MarkupSegmentArcDescriptor;
import com.miremex.engine.elements.MarkupSegmentDescriptor;
import com.miremex.engine.elements.MarkupSegmentLineDescriptor;
import com.miremex.engine.gui.ConsoleItemPrintStream;
import com.miremex.engine.internal.EncodedText;
import com.miremex.engine.internal.EngineSettings;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.LogFilter;
import com.miremex.engine.internal.annotation.code_wizard.MiremexStandardAPI;
import com.miremex.engine.internal.annotation.code_wizard.Parameter;
import com.miremex.engine.internal.annotation.code_wizard.SelectedByDefault;
import com.miremex.engine.internal.annotation.code_wizard.ValidatorEnum;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.internal.jdbc.DoubleArrayReader;
import com.miremex.engine.internal.jdbc.IntArrayReader;
import com.miremex.engine.internal.jdbc.TableFunctionReader;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.UtilitiesColor;
import com.bbn.openmap.geo.Geo;
import com.bbn.openmap.proj.GreatCircle;
import com.bbn.openmap.proj.Length;
import com.querydsl.sql.RelationalPathBase;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Utilities is an abstract class which stores various useful functions for dealing with classes which
 * provide access to Engine.
 * Provides randomness, time and date functions, model database access, geometry functions, statistical data generators
 * and other useful primitives.
 */
public abstract class Utilities extends Presentable implements AgentConstants, EnvironmentConstants {

  private static final long serialVersionUID = 6314369142765963867L;
  /**
   * Upper bound on redraws in the truncated distributions. When the accepted window has almost no
   * probability, ProbabilityDistributionInfiniteLoopException is thrown instead of looping without
   * end.
   */
  private static final int MAX_SAMPLING_ATTEMPTS = 10_000;

  /**
   * The SUNDAY day of the week
   */
  public static final int SUNDAY = Calendar.SUNDAY;
  /**
   * The MONDAY day of the week
   */
  public static final int MONDAY = Calendar.MONDAY;
  /**
   * The TUESDAY day of the week
   */
  public static final int TUESDAY = Calendar.TUESDAY;
  /**
   * The WEDNESDAY day of the week
   */
  public static final int WEDNESDAY = Calendar.WEDNESDAY;
  /**
   * The THURSDAY day of the week
   */
  public static final int THURSDAY = Calendar.THURSDAY;
  /**
   * The FRIDAY day of the week
   */
  public static final int FRIDAY = Calendar.FRIDAY;
  /**
   * The SATURDAY day of the week
   */
  public static final int SATURDAY = Calendar.SATURDAY;
  /**
   * The JANUARY month - all months are just like Calendar's, 0-based.
   */
  public static final int JANUARY = Calendar.JANUARY;
  /**
   * The FEBRUARY month
   */
  public static final int FEBRUARY = Calendar.FEBRUARY;
  /**
   * The MARCH month
   */
  public static final int MARCH = Calendar.MARCH;
  /**
   * The APRIL month
   */
  public static final int APRIL = Calendar.APRIL;
  /**
   * The MAY month
   */
  public static final int MAY = Calendar.MAY;
  /**
   * The JUNE month
   */
  public static final int JUNE = Calendar.JUNE;
  /**
   * The JULY month
   */
  public static final int JULY = Calendar.JULY;
  /**
   * The AUGUST month
   */
  public static final int AUGUST = Calendar.AUGUST;
  /**
   * The SEPTEMBER month
   */
  public static final int SEPTEMBER = Calendar.SEPTEMBER;
  /**
   * The OCTOBER month
   */
  public static final int OCTOBER = Calendar.OCTOBER;
  /**
   * The NOVEMBER month
   */
  public static final int NOVEMBER = Calendar.NOVEMBER;
  /**
   * The DECEMBER month
   */
  public static final int DECEMBER = Calendar.DECEMBER;
  /**
   * The UNDECIMBER month - the thirteenth month of the year
   */
  @MireMexLegacyAPI
  public static final int UNDECIMBER = Calendar.UNDECIMBER;

  /**
   * The AM hours of the day
   */
  public static final int AM = Calendar.AM;
  /**
   * The PM hours of the day
   */
  public static final int PM = Calendar.PM;

  /**
   * One Calendar per thread, because Calendar is mutable and not thread-safe. All static date
   * helpers on a thread share this instance, so each of them sets the time (or every field) before
   * reading, and nothing may rely on state left by an earlier call. EngineSettings.timeZone is
   * read when a thread first calls get, so a later change reaches only threads that have not used
   * it yet.
   */
  private static final ThreadLocal<Calendar> calendarLocal;

  /**
   * Infinity value
   */
  public static final double infinity          = Double.POSITIVE_INFINITY;

  /**
   * The 15 coefficients belong to g = 607/128 in gammaLog. Changing either one without the other
   * breaks the approximation.
   */
  private static double[] lanczosCoefficients;

  /**
   * Half of ln(2 * pi), about 0.9189: the constant term of the formula in gammaLog.
   */
  private static final double halfLogTwoPi;

  // labels used in error messages of the field aggregation methods
  private static final String sumFieldLabel;
  private static final String averageFieldLabel;
  private static final String minFieldLabel;
  private static final String maxFieldLabel;
  private static final String countFieldLabel;

  @MireMexLegacyAPI
  public static final long TIME_UNIT_MILLISECOND = 1L;
  @MireMexLegacyAPI
  public static final long TIME_UNIT_SECOND = 1000L;
  @MireMexLegacyAPI
  public static final long TIME_UNIT_MINUTE = 60000L;
  @MireMexLegacyAPI
  public static final long TIME_UNIT_HOUR = 3600000L;
  @MireMexLegacyAPI
  public static final long TIME_UNIT_DAY = 86400000L;
  @MireMexLegacyAPI
  public static final long TIME_UNIT_WEEK = 604800000L;
  /**
   * 30 days: 30 * 86,400,000 = 2,592,000,000 ms.
   */
  @MireMexLegacyAPI
  public static final long TIME_UNIT_MONTH = 2592000000L;
  /**
   * 365 days with no leap day: 365 * 86,400,000 = 31,536,000,000 ms.
   */
  @MireMexLegacyAPI
  public static final long TIME_UNIT_YEAR = 31536000000L;

  public static final LengthUnits LENGTH_UNIT_CENTIMETER;
  public static final LengthUnits LENGTH_UNIT_INCH;
  public static final LengthUnits LENGTH_UNIT_METER;
  public static final LengthUnits LENGTH_UNIT_FOOT;
  public static final LengthUnits LENGTH_UNIT_KILOMETER;
  public static final LengthUnits LENGTH_UNIT_MILE;

  public static final CustomDistribution.InterpolationType CUSTOM_DISTRIBUTION_INTERPOLATION_NONE;
  public static final CustomDistribution.InterpolationType CUSTOM_DISTRIBUTION_INTERPOLATION_STEP;
  public static final CustomDistribution.InterpolationType CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR;

  /**
   * English symbols make the decimal point '.' and the grouping separator ',' whatever the default
   * locale is, so format() output does not depend on the locale.
   */
  private static final DecimalFormatSymbols englishSymbols;
  /**
   * DecimalFormat is not thread-safe, hence one instance per thread for each pattern.
   */
  private static final ThreadLocal<DecimalFormat> groupedDecimalFormat;
  private static final ThreadLocal<DecimalFormat> scientificDecimalFormat;
  private static final ThreadLocal<DecimalFormat> integerDecimalFormat;
  /**
   * Shared by all threads and uses the default locale: at least two integer digits and at most one
   * fraction digit, so 5.25 seconds prints as "05.2" with half-even rounding.
   */
  private static final NumberFormat secondsFormat;
  /**
   * Medium date and time style in EngineSettings.getLocale(), fixed for each thread at its first
   * use.
   */
  private static ThreadLocal<DateFormat> dateTimeFormat;

  private static String[] weekdayNames;
  private static String[] shortWeekdayNames;
  private static String[] monthNames;
  private static String[] shortMonthNames;

  private static final String[] rhumbNames;
  private static final double halfRhumbAngle;
  private static final double rhumbAngle;
  private static final String northName;
  private static final String southName;
  private static final String eastName;
  private static final String westName;
  private static final String degreeSymbol = "\u00b0";

  /**
   * powersOfTen[powersOfTenOffset + k] holds 10^k for k from -offset to +offset. With an offset of
   * 10 the array has 21 entries: index 0 holds 1e-10, index 10 holds 1, and index 20 holds 1e10.
   */
  static double[] powersOfTen;
  private static int powersOfTenOffset;

  static {
    LogFilter.install();
    calendarLocal = new ThreadLocal<Calendar>() {
      protected Calendar create() {
        return Calendar.getInstance(EngineSettings.timeZone);
      }

      @Override
      protected Calendar initialValue() {
        return create();
      }
    };
    lanczosCoefficients = new double[] {0.9999999999999971, 57.15623566586292, -59.59796035547549,
        14.136097974741746, -0.4919138160976202, 3.399464998481189e-5, 4.652362892704858e-5, -9.837447530487956e-5,
        1.580887032249125e-4, -2.1026444172410488e-4, 2.1743961811521265e-4, -1.643181065367639e-4, 8.441822398385275e-5,
        -2.6190838401581408e-5, 3.6899182659531625e-6};
    halfLogTwoPi = .5 * Math.log(2 * Math.PI);
    // Built once at class load; each label is passed as the first argument of the matching
    // field-aggregation error message.
    sumFieldLabel = new EncodedText(new long[] {-1348470791191181174L, 5056880621441319286L}).toString();
    averageFieldLabel = new EncodedText(new long[] {-7512759078756054843L, -6548086487472722159L,
        2668547618284318878L}).toString();
    minFieldLabel = new EncodedText(new long[] {-5886038767672458294L, 2754145527232661093L}).toString();
    maxFieldLabel = new EncodedText(new long[] {6002575339231651258L, 6580841883064224297L}).toString();
    countFieldLabel = new EncodedText(new long[] {-4267669567651286427L, -4528397926041040977L}).toString();
    LENGTH_UNIT_CENTIMETER = LengthUnits.CENTIMETER;
    LENGTH_UNIT_INCH = LengthUnits.INCH;
    LENGTH_UNIT_METER = LengthUnits.METER;
    LENGTH_UNIT_FOOT = LengthUnits.FOOT;
    LENGTH_UNIT_KILOMETER = LengthUnits.KILOMETER;
    LENGTH_UNIT_MILE = LengthUnits.MILE;
    CUSTOM_DISTRIBUTION_INTERPOLATION_NONE = CustomDistribution.InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_NONE;
    CUSTOM_DISTRIBUTION_INTERPOLATION_STEP = CustomDistribution.InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP;
    CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR = CustomDistribution.InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR;
    englishSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
    groupedDecimalFormat = new ThreadLocal<DecimalFormat>() {
      protected DecimalFormat create() {
        return new DecimalFormat("#,##0.###", Utilities.englishSymbols);
      }

      @Override
      protected DecimalFormat initialValue() {
        return create();
      }
    };
    scientificDecimalFormat = new ThreadLocal<DecimalFormat>() {
      protected DecimalFormat create() {
        return new DecimalFormat("0.###E0", Utilities.englishSymbols);
      }

      @Override
      protected DecimalFormat initialValue() {
        return create();
      }
    };
    integerDecimalFormat = new ThreadLocal<DecimalFormat>() {
      protected DecimalFormat create() {
        return new DecimalFormat("#,##0", Utilities.englishSymbols);
      }

      @Override
      protected DecimalFormat initialValue() {
        return create();
      }
    };
    secondsFormat = NumberFormat.getNumberInstance();
    secondsFormat.setMinimumIntegerDigits(2);
    secondsFormat.setMaximumFractionDigits(1);
    dateTimeFormat = new ThreadLocal<DateFormat>() {
      protected DateFormat create() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, EngineSettings.getLocale());
      }

      @Override
      protected DateFormat initialValue() {
        return create();
      }
    };
    DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.ENGLISH);
    weekdayNames = symbols.getWeekdays();
    shortWeekdayNames = symbols.getShortWeekdays();
    monthNames = symbols.getMonths();
    shortMonthNames = symbols.getShortMonths();
    // The '|' is escaped because String.split takes a regular expression.
    rhumbNames = com.miremex.engine.internal.Messages.baseHeadingNames != null
        ? com.miremex.engine.internal.Messages.baseHeadingNames.split("\\|") : null;
    // Any count other than 16 or 32 makes class initialization fail, so Utilities cannot be used
    // at all, rather than headings being misnamed.
    if (rhumbNames == null || rhumbNames.length != 32 && rhumbNames.length != 16) {
      throw new IllegalStateException(SharedUtils.formatSafe("Error in resources: baseHeadingNames should have 32 or 16 |-separated rhumb names. Current value is \"%s\"",
          com.miremex.engine.internal.Messages.baseHeadingNames));
    }
    // One sector spans 360 / 16 = 22.5 degrees or 360 / 32 = 11.25 degrees. The half angle lets
    // each sector be centred on its compass point.
    rhumbAngle = 360.0 / rhumbNames.length;
    halfRhumbAngle = 180.0 / rhumbNames.length;
    // Names run clockwise from north. East, south and west sit at a quarter, a half and three
    // quarters of the list, for example at indices 4, 8 and 12 when there are 16 names.
    northName = rhumbNames[0];
    eastName = rhumbNames[rhumbNames.length / 4];
    southName = rhumbNames[rhumbNames.length / 2];
    westName = rhumbNames[3 * rhumbNames.length / 4];
    // Must be assigned before initializePowersOfTen runs, because that method sizes and fills the
    // table from this value.
    powersOfTenOffset = 10;
    initializePowersOfTen();
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw error(...)" and the
   * compiler sees the branch end.
   */
  public RuntimeException error(final String message) {
    return error(null, message);
  }

  public RuntimeException error(final String s, final Object... args) {
    return error(UtilitiesError.formatSafe(s, args));
  }

  public RuntimeException errorInModel(final String message) {
    return errorInModel(null, message);
  }

  public RuntimeException errorInModel(final String msg, final Object... args) {
    return error(SharedUtils.formatSafe(msg, args));
  }

  public abstract RuntimeException error(Throwable ex, String message);

  public RuntimeException error(final Throwable ex, final String s, final Object... args) {
    return error(ex, SharedUtils.formatSafe(s, args));
  }

  public abstract RuntimeException errorInModel(final Throwable ex, final String message);

  public RuntimeException errorInModel(final Throwable ex, final String s, final Object... args) {
    return errorInModel(ex, SharedUtils.formatSafe(s, args));
  }

  public abstract void warning(final String message);

  /**
   * Signal a model's warning, pass {@code msg} as a format string and {@code args} as its arguments
   */
  public abstract void warning(final String msg, final Object... args);

  /**
   * Returns underlying models database
   * @return underlying models database
   */
  private ModelDatabase getModelDatabase() {
    return this.getEngine().getModelDatabase();
  }

  /**
   * Convenience method for models database access: creates a select query for the given table.
   */
  public SelectQuery selectFrom(RelationalPathBase<?> expression) {
    return new SelectQuery(this.getModelDatabase(), expression, this);
  }

  /**
   * Convenience method for models database access: creates an insert query for the given table.
   */
  public InsertQuery insertInto(RelationalPathBase<?> expression) {
    return new InsertQuery(this.getModelDatabase(), expression);
  }

  /**
   * Convenience method for models database access: creates a delete query for the given table.
   */
  public DeleteQuery deleteFrom(RelationalPathBase<?> expression) {
    return new DeleteQuery(this.getModelDatabase(), expression);
  }

  /**
   * Convenience method for models database access: creates an update query for the given table.
   */
  public UpdateQuery update(RelationalPathBase<?> expression) {
    return new UpdateQuery(this.getModelDatabase(), expression);
  }

  /**
   * Determine whether we are logging operation, associated with class described by {@code type}
   * @param type
   * @return {@code true} if we are logging operation, associated with class described by {@code type}
   */
  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType type) {
    return this.isLoggingClassToDB(type);
  }

  @MireMexInternalAPI
  public boolean isLoggingClassToDB(LoggingType type) {
    // Base behaviour: every logging type counts as enabled.
    return true;
  }

  /**
   * Returns whether the given query returns at least one row in model database.
   * The result is cached.
   * <p>
   * This method is identical to {@code selectExists(true, inner, params)}.
   *
   * @param inner the {@code SELECT} query to check
   * @param params the query arguments, substituted for any {@code ?} characters contained in the {@code inner} SQL query
   * @return whether the query returns rows in model database.
   */
  public boolean selectExists(String inner, Object... params) {
    // Caching is on by default here and in the short selectFirstValue and selectUniqueValue
    // overloads. selectValues, selectResultSet and executeStatement never use the cache.
    return this.selectExists(true, inner, params);
  }

  /**
   * Returns whether the given query returns at least one row in model database.
   * <p>
   * You have the power to enable caching using the {@code useCache} parameter, or disable caching by passing {@code false}.
   * Caching means that multiple executions of the same query will be much faster and won't call the database
   * repeatedly. This doesn't work if the database content changes between executions, which leads to staleness.
   *
   * @param useCache determines whether you want caching for this statement.
   * @param inner the {@code SELECT} query to check
   * @param params the query arguments, substituted for any {@code ?} characters contained in the {@code inner} SQL query
   * @return whether the query returns rows in model database.
   */
  public boolean selectExists(boolean useCache, String inner, Object... params) {
    // When useCache is false, the cache is neither read nor written.
    Boolean r = null;
    LRUCache cache = null;
    ModelDatabase.DatabaseCacheKey key = null;
    if (useCache) {
      // The "EXISTS" tag keeps this boolean apart from any value that getResult caches for the
      // same SQL and parameters.
      key = new ModelDatabase.DatabaseCacheKey("EXISTS", inner, params);
      cache = this.getModelDatabase().getCache();
      r = (Boolean) cache.get(key);
    }
    // A cached false is a non-null Boolean, so negative answers skip the query too.
    if (r == null) {
      try (PreparedStatement s = this.prepareStatement(inner, params)) {
        try (ResultSet resultSet = s.executeQuery()) {
          // Only whether a first row exists matters. The cursor is not read any further.
          r = resultSet.next();
        }
      }
      catch (final SQLException ex) {
        throw this.error(ex, com.miremex.engine.internal.Messages.sqlQueryError);
      }
      if (useCache) {
        cache.put(key, r);
      }
    }
    return r;
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column of the first row.
   * If the query returns no rows, the result is {@code null}.
   * The result is cached.
   */
  @SuppressWarnings("unchecked")
  public <T> T selectFirstValue(String query, Object... params) {
    return (T) this.selectFirstValue(true, query, params);
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column.
   * If the query returns no rows or more than one row, an error is thrown.
   * The result is cached.
   */
  @SuppressWarnings("unchecked")
  public <T> T selectUniqueValue(String query, Object... params) {
    return (T) this.selectUniqueValue(true, query, params);
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column of the first row,
   * cast into the provided {@code type}.
   * If the query returns no rows, the result is {@code null}.
   * The result is cached.
   *
   * @see #castTypes(Object, Class)
   */
  public <T> T selectFirstValue(Class<T> type, String query, Object... params) {
    return selectFirstValue(true, type, query, params);
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column,
   * cast into the provided {@code type}.
   * If the query returns no rows or more than one row, an error is thrown.
   * The result is cached.
   *
   * @see #castTypes(Object, Class)
   */
  public <T> T selectUniqueValue(Class<T> type, String query, Object... params) {
    return this.selectUniqueValue(true, type, query, params);
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column of the first row.
   * If the query returns no rows, the result is {@code null}.
   *
   * @param useCache determines whether you want caching for this statement.
   */
  @SuppressWarnings("unchecked")
  public <T> T selectFirstValue(boolean useCache, String query, Object... params) {
    return (T) this.getResult(useCache, false, Object.class, query, params);
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column.
   * If the query returns no rows or more than one row, an error is thrown.
   *
   * @param useCache determines whether you want caching for this statement.
   */
  @SuppressWarnings("unchecked")
  public <T> T selectUniqueValue(boolean useCache, String query, Object... params) {
    return (T) this.getResult(useCache, true, Object.class, query, params);
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column of the first row,
   * cast into the provided {@code type}.
   * If the query returns no rows, the result is {@code null}.
   *
   * @param useCache determines whether you want caching for this statement.
   * @see #castTypes(Object, Class)
   */
  public <T> T selectFirstValue(boolean useCache, Class<T> type, String query, Object... params) {
    return this.getResult(useCache, false, type, query, params);
  }

  /**
   * Executes the provided {@code SELECT} query and gets a result from the first column,
   * cast into the provided {@code type}.
   * If the query returns no rows or more than one row, an error is thrown.
   *
   * @param useCache determines whether you want caching for this statement.
   * @see #castTypes(Object, Class)
   */
  public <T> T selectUniqueValue(boolean useCache, Class<T> type, String query, Object... params) {
    return this.getResult(useCache, true, type, query, params);
  }

  @MireMexInternalAPI
  public <T> T getResult(boolean useCache, boolean exception, Class<T> type, String query, Object... params) {
    Object value = null;
    boolean hasValue = false;
    LRUCache cache = null;
    ModelDatabase.DatabaseCacheKey key = null;
    // The key covers only the query and its parameters, not the requested type or the uniqueness
    // flag. A cache hit returns whatever the first caller stored.
    if (useCache) {
      key = new ModelDatabase.DatabaseCacheKey(query, params);
      cache = this.getModelDatabase().getCache();
      value = cache.get(key);
      // A stored null is a valid cached value: either the first row's column was SQL NULL, or
      // there were no rows while exception was false. containsKey tells it apart from a miss.
      hasValue = value != null || cache.containsKey(key);
    }

    if (hasValue == false) {
      try (PreparedStatement s = prepareStatement(query, params)) {
        try (ResultSet resultSet = s.executeQuery()) {
          if (resultSet.next()) {
            value = this.sqlGetObject(resultSet, 1, type);

            // Only one extra row is read to detect a second result.
            if (resultSet.next()) {
              if (exception == true) {
                throw this.error(com.miremex.engine.internal.Messages.tooManyResultsError);
              }
            }
          }
          else if (exception == true) {
            throw this.error(com.miremex.engine.internal.Messages.noResultError);
          }
        }
      }
      catch (final SQLException ex) {
        throw this.error(ex, com.miremex.engine.internal.Messages.sqlQueryError);
      }
      // Caches the value as already converted for this call's type.
      if (useCache) {
        cache.put(key, value);
      }
    }

    // Converted again for the current caller. This also turns a cached null into zero or false
    // when the type is primitive.
    return this.castTypes(value, type);
  }

  /**
   * Selects all values in model database, produced by executing the provided
   * {@code query} as a prepared statement, using {@code params} values to initialize
   * prepared statement's parameters.
   * @return the result List of values will contain values from the 1st column.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> selectValues(String query, Object... params) {
    return (List<T>) (List<?>) this.selectValues(Object.class, query, params);
  }

  /**
   * Selects all values in model database, produced by executing the provided
   * {@code query} as a prepared statement, using {@code params} values to initialize
   * prepared statement's parameters.
   * @param type the type of your result value
   * @return the result List of values will contain values from the 1st column.
   */
  public <T> List<T> selectValues(Class<T> type, String query, Object... params) {
    // Never cached; the query runs on every call.
    final List<T> result = new ArrayList<>();

    try (PreparedStatement s = prepareStatement(query, params)) {
      try (ResultSet resultSet = s.executeQuery()) {
        while (resultSet.next()) {
          result.add(this.sqlGetObject(resultSet, 1, type));
        }
      }
    }
    catch (final SQLException ex) {
      throw this.error(ex, com.miremex.engine.internal.Messages.sqlQueryError);
    }
    return result;
  }

  /**
   * Selects the result values in model database and stores them in the resulting array.
   * @return the result array of values
   */
  public double[] selectArrayOfDouble(String query, Object... params) {
    return DoubleArrayReader.INSTANCE.read(selectResultSet(query, params));
  }

  /**
   * Selects the result values in model database and stores them in the resulting array.
   * @return the result array of values
   */
  public int[] selectArrayOfInt(String query, Object... params) {
    return IntArrayReader.INSTANCE.read(selectResultSet(query, params));
  }

  /**
   * Selects the result in model database and returns it as a result set.
   */
  public com.miremex.engine.connectivity.ResultSet selectResultSet(String query, Object... params) {
    // The prepared statement is not closed here; the result set reaches the caller through the
    // wrapper. selectAndDoForEach closes it with try-with-resources.
    try {
      return this.getModelDatabase().wrapResultSet(this.prepareStatement(query, params).executeQuery());
    }
    catch (final SQLException ex) {
      throw this.error(ex, com.miremex.engine.internal.Messages.sqlQueryError);
    }
  }

  /**
   * @param consumer will receive the result set, positioned at each row in turn.
   * @return number of rows iterated over.
   */
  public int selectAndDoForEach(Consumer<com.miremex.engine.connectivity.ResultSet> consumer, String query, Object... params) {
    // The consumer receives the same result set each time, positioned at the current row. Calling
    // next inside the consumer would skip rows.
    int result = 0;
    try (com.miremex.engine.connectivity.ResultSet resultSet = this.selectResultSet(query, params)) {
      while (resultSet.next()) {
        consumer.accept(resultSet);
        ++result;
      }
    }
    // Counts only rows handed to the consumer. An exception from the consumer propagates, and the
    // result set is still closed.
    return result;
  }

  /**
   * Executes provided SQL statement, initializing prepared statement's parameters using {@code params} values.
   * @return either (1) the row count for SQL Data Manipulation Language (DML) statements or (2) 0 for SQL statements
   * that return nothing
   */
  public int executeStatement(String query, Object... params) {
    // JDBC parameter indices start at 1, hence i + 1.
    try (PreparedStatement s = this.getModelDatabase().getConnection().prepareStatement(query)) {
      for (int i = 0; i < params.length; i++) {
        sqlSetObject(s, i + 1, params[i]);
      }
      return s.executeUpdate();
    }
    catch (final SQLException ex) {
      throw this.error(ex, com.miremex.engine.internal.Messages.sqlUpdateError);
    }
  }

  /**
   * Reads the given table function from the result of the provided {@code query} using given {@code params}.
   */
  public TableFunction selectTableFunction(TableFunction tableFunction, String query, Object... params) {
    return (TableFunction) (new TableFunctionReader(tableFunction).read(selectResultSet(query, params)));
  }

  public Connection getDatabaseConnection() {
    return this.getModelDatabase().getConnection();
  }

  /**
   * Creates a builder object for table elements
   */
  @MireMexInternalAPI
  public TableElementDatabaseBuilder createTableElementDatabaseBuilder() {
    return new TableElementDatabaseBuilder(Utilities.this);
  }

  public void sqlSetObject(PreparedStatement preparedStatement, int parameterIndex, Object value) {

    try {
      // The value is first converted to a JDBC type: a CodeValue to its code, an enum to toString,
      // a java.util.Date to a Timestamp.
      preparedStatement.setObject(parameterIndex, this.castTypesBack(value));
    }
    catch (final SQLException ex) {
      throw this.error(ex, com.miremex.engine.internal.Messages.sqlUpdateError);
    }
  }

  /**
   * Reads the value of the given column and converts it to the appropriate type
   * @param resultSet ResultSet where method working with
   * @param columnLabel the label for the column specified with the SQL AS clause. If the SQL AS clause was not
   * specified, then the label is the name of the column
   * @param type Class is used for casting in order to return appropriate type
   */
  public <T> T sqlGetObject(ResultSet resultSet, String columnLabel, Class<T> type) {
    try {
      return this.castTypes(resultSet.getObject(columnLabel), type);
    }
    catch (final SQLException ex) {
      throw this.error(ex, com.miremex.engine.internal.Messages.sqlQueryError);
    }
  }

  public <T> T sqlGetObject(com.miremex.engine.connectivity.ResultSet resultSet, String columnLabel, Class<T> type) {
    return this.sqlGetObject(resultSet.getSQLResultSet(), columnLabel, type);
  }

  /**
   * Reads the value of the given column and converts it to the appropriate type
   * @param resultSet ResultSet where method working with
   * @param columnIndex index of the column, starting with 1
   * @param type Class is used for casting in order to return appropriate type
   */
  public <T> T sqlGetObject(ResultSet resultSet, int columnIndex, Class<T> type) {
    try {
      return this.castTypes(resultSet.getObject(columnIndex), type);
    }
    catch (final SQLException ex) {
      throw this.error(ex, com.miremex.engine.internal.Messages.sqlQueryError);
    }
  }

  public <T> T sqlGetObject(com.miremex.engine.connectivity.ResultSet resultSet, int columnIndex, Class<T> type) {
    return this.sqlGetObject(resultSet.getSQLResultSet(), columnIndex, type);
  }

    /**
     * Prepares {@code PreparedStatement} for a given {@code query} and substitutes parameters
     * in a given order
     * @param query the query string
     * @param params the values for the {@code ?} placeholders
     * @return prepared statement object for a query
     * @throws SQLException if SQLException occurred during preparing the statement
     * @apiNote Don't forget to close the statement returned from this method!
     */
  public PreparedStatement prepareStatement(String query, Object... params) throws SQLException {
    // The caller owns the returned statement and must close it, as the select methods here do with
    // try-with-resources.
    final PreparedStatement result = this
        .getModelDatabase()
        .getConnection()
        .prepareStatement(query);
    for (int i = 0; i < params.length; i++) {
      this.sqlSetObject(result, i + 1,  params[i]);
    }

    return result;
  }

  /**
   * Converts {@code value} to appropriate type and returns it
   * @param value value read from the database
   * @param type used for casting in order to return appropriate type
   * @return converted value in appropriate type
   */
  @MireMexInternalAPI
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <RT> RT castTypes(Object value, Class<RT> type) {
    // A null read into a primitive type becomes that type's zero ('\0', false, 0 or 0.0), so
    // unboxing at the call site cannot throw. A null read into any reference type stays null.
    if (value == null) {
      if (type.isPrimitive()) {
        if (type == char.class) {
          value = (char) 0;
        }
        else if (type == boolean.class) {
          value = false;
        }
        else {
          value = this.castNumberTypes(0, type);
        }
      }
    }
    else if (type == String.class) {
      // Any non-null value, numbers and dates included, becomes its String.valueOf text when
      // String is requested.
      value = String.valueOf(value);
    }
    else if (value instanceof Number) {
      // castNumberTypes returns null for targets that are not numeric, such as Object or Boolean;
      // the original Number is then kept.
      final Object castResult = this.castNumberTypes((Number) value, type);

      if (castResult != null) {
        value = castResult;
      }
    }
    else if (value instanceof Timestamp || value instanceof Date || value instanceof Time) {
      if (type == java.util.Date.class || type == Object.class) {
        // A new java.util.Date is built, so callers never receive the java.sql subclass.
        value = new java.util.Date(((java.util.Date) value).getTime());
      }
      else if (type == Double.TYPE || type == Double.class) {
        if (value instanceof Time) {
          // A SQL TIME becomes its offset from midnight in model time units. For example, 06:00
          // with an hour time unit gives 21,600,000 / 3,600,000 = 6.0. Dates and timestamps go
          // through dateToTime instead.
          value = (double) ((Time) value).toLocalTime().get(ChronoField.MILLI_OF_DAY) / this.getEngine().getTimeUnit().toMilliseconds();
        }
        else {
          value = this.dateToTime((java.util.Date) value);
        }
      }
    }
    else if (type.isEnum() && value instanceof String) {
      // Matched by constant name. An unknown name makes Enum.valueOf throw
      // IllegalArgumentException.
      value = Enum.valueOf((Class) type, (String) value);
    }
    else if (type == CodeValue.class && value instanceof String) {
      value = new CodeValue(this, (String) value);
    }

    // Any combination not handled above returns the JDBC object unchanged, so a type mismatch
    // shows up as a ClassCastException where the caller uses the result.
    return (RT) value;
  }

  /**
   * Converts {@code value} to a jdbc-supported type.
   * Detects if value has a "special" type (such like {@code Date}, {@code CodeValue} or {@code Enum}) which
   * needs to be converted back to jdbc-supported type.
   * Returns original value in other cases.
   * @param value source value which type needs to be converted
   * @return value with jdbc-supported type.
   */
  public Object castTypesBack(Object value) {
    if (value == null) {
      return null;
    }
    else if (value instanceof CodeValue) {
      return ((CodeValue)value).getCode();
    }
    else if (value.getClass().isEnum()) {
      // Enums are written with toString and read back in castTypes with Enum.valueOf, so a round
      // trip works only when toString returns the constant name.
      return value.toString();
    }
    else if (value instanceof java.util.Date) {
      java.util.Date utilDate = (java.util.Date) value;
      // Any java.util.Date, including the java.sql subclasses, is stored as a Timestamp that keeps
      // its milliseconds.
      return new Timestamp(utilDate.getTime());
    }
    return value;
  }

  /**
   * Converts {@code number} into appropriate type and returns it
   * @param number source number
   * @param type target type
   * @return converted value, or {@code null} if {@code type} is not a numeric type
   */
  @MireMexInternalAPI
  @SuppressWarnings("unchecked")
  public <RT> RT castNumberTypes(Number number, Class<RT> type) {
    // Narrowing follows Number's xxxValue rules: 3.9 becomes int 3 and 300 becomes byte 44. char,
    // boolean and all non-numeric types yield null.
    Number result = null;
    if (type == int.class || type == Integer.class) {
      result = number.intValue();
    }
    else if (type == double.class || type == Double.class) {
      result = number.doubleValue();
    }
    else if (type == byte.class || type == Byte.class) {
      result = number.byteValue();
    }
    else if (type == short.class || type == Short.class) {
      result = number.shortValue();
    }
    else if (type == long.class || type == Long.class) {
      result = number.longValue();
    }
    else if (type == float.class || type == Float.class) {
      result = number.floatValue();
    }

    return (RT) result;
  }

  /**
   * Executes the given code as an action.
   */
  public void executeAction(String code, Object... args) {
    try {
      this.getEngine().getCodeEvaluator().executeAction(this, code, args);
    }
    catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
        | IllegalArgumentException | InvocationTargetException | ClassNotFoundException
        | URISyntaxException ex) {
      throw this.error(ex.getMessage());
    }
  }

  /**
   * Execute expression.
   */
  @SuppressWarnings("unchecked")
  public <T> T executeExpression(String code, Object... args) {
    return (T) this.executeExpression(Object.class, code, args);
  }

  /**
   * Execute expression.
   */
  public <T> T executeExpression(Class<T> returnType, String code, Object... args) {
    try {
      return this.getEngine().getCodeEvaluator().evaluateExpression(this, code, returnType, args);
    }
    catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
        | IllegalArgumentException | InvocationTargetException | ClassNotFoundException
        | URISyntaxException ex) {
      throw this.error(ex, ex.getMessage());
    }
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double time() {
    return this.getEngine().time();
  }

  /**
   * Returns the model time in the requested time units.
   * @param timeUnits the time units of the returned model time
   * @return the model time in the requested time units
   */
  public double time(final TimeUnits timeUnits) {
    return this.getEngine().time(timeUnits);
  }

  /**
   * @deprecated use {@link #time()} instead
   * @return model's time
   */
  @Deprecated
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double getTime() {
    return time();
  }

  public java.util.Date date() {
    return this.getEngine().date();
  }

  public java.util.Date timeToDate(final double time) {
    return this.getEngine().timeToDate(time);
  }

  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double dateToTime(final java.util.Date date) {
    return this.getEngine().dateToTime(date);
  }

  /**
   * Returns millisecond field value of the given date.
   */
  public static int getMillisecond(final java.util.Date date) {
    return millisecondOf(date.getTime());
  }

  static int millisecondOf(long timeInMillis) {
    // setTimeInMillis recomputes every field, so nothing from an earlier use of this thread's
    // calendar leaks into the result. The same holds for all the xxxOf helpers below.
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.MILLISECOND);
  }

  /**
   * Returns second field value of the given date.
   */
  public static int getSecond(final java.util.Date date) {
    return secondOf(date.getTime());
  }

  static int secondOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.SECOND);
  }

  /**
   * Returns minute field value of the given date.
   */
  public static int getMinute(final java.util.Date date) {
    return minuteOf(date.getTime());
  }

  static int minuteOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.MINUTE);
  }

  /**
   * Returns hour field value of the given date in 12-hour time.
   */
  public static int getHour(final java.util.Date date) {
    return hourOf(date.getTime());
  }

  static int hourOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    // Calendar.HOUR runs from 0 to 11, so both noon and midnight give 0; getAmPm tells them apart.
    return c.get(Calendar.HOUR);
  }

  /**
   * Returns AM_PM field value of the given date.
   * <p>Constants: AM, PM
   */
  public static int getAmPm(final java.util.Date date) {
    return amPmOf(date.getTime());
  }

  static int amPmOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.AM_PM);
  }

  /**
   * Returns the hour of day field value of the given date.
   */
  public static int getHourOfDay(final java.util.Date date) {
    return hourOfDayOf(date.getTime());
  }

  static int hourOfDayOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.HOUR_OF_DAY);

  }

  /**
   * Returns the day of week field value of the given date.
   */
  public static int getDayOfWeek(final java.util.Date date) {
    return dayOfWeekOf(date.getTime());
  }

  static int dayOfWeekOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    // Calendar numbering: SUNDAY is 1 and SATURDAY is 7, matching the constants above.
    return c.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * Returns the day of month field value of the given date.
   */
  public static int getDayOfMonth(final java.util.Date date) {
    return dayOfMonthOf(date.getTime());
  }

  static int dayOfMonthOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Returns the day of year field value of the given date.
   */
  public static int getDayOfYear(final java.util.Date date) {
    return dayOfYearOf(date.getTime());
  }

  static int dayOfYearOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.DAY_OF_YEAR);

  }

  /**
   * Returns month field value of the given date.
   * <p> January is 0, February is 1 and so on.
   */
  public static int getMonth(final java.util.Date date) {
    return monthOf(date.getTime());
  }

  static int monthOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    // 0-based: JANUARY is 0 and DECEMBER is 11.
    return c.get(Calendar.MONTH);
  }

  /**
   * Returns the year field value of the given date.
   */
  public static int getYear(final java.util.Date date) {
    return yearOf(date.getTime());
  }

  static int yearOf(long timeInMillis) {
    final Calendar c = calendarLocal.get();
    c.setTimeInMillis(timeInMillis);
    return c.get(Calendar.YEAR);

  }

  /**
   * Returns millisecond field value of the current model date.
   */
  public int getMillisecond() {
    return this.getEngine().getMillisecond();
  }

  /**
   * Returns second field value of the current model date.
   */
  public int getSecond() {
    return this.getEngine().getSecond();
  }

  /**
   * Returns minute field value of the current model date.
   */
  public int getMinute() {
    return this.getEngine().getMinute();
  }

  /**
   * Returns hour field value of the current model date in 12-hour time.
   */
  public int getHour() {
    return this.getEngine().getHour();
  }

  /**
   * Returns AM_PM field value of the current model date.
   * <p>Constants: AM, PM
   */
  public int getAmPm() {
    return this.getEngine().getAmPm();
  }

  /**
   * Returns hour of day field value of the current model date.
   */
  public int getHourOfDay() {
    return this.getEngine().getHourOfDay();
  }

  /**
   * Returns day of week field value of the current model date.
   */
  public int getDayOfWeek() {
    return this.getEngine().getDayOfWeek();
  }

  /**
   * Returns day of month field value of the current model date.
   */
  public int getDayOfMonth() {
    return this.getEngine().getDayOfMonth();
  }

  /**
   * Returns month field value of the current model date.
   * <p> January is 0, February is 1 and so on.
   */
  public int getMonth() {
    return this.getEngine().getMonth();
  }

  /**
   * Returns the year field value of the current model date.
   */
  public int getYear() {
    return this.getEngine().getYear();
  }

  /**
   * Converts the given amount of the calendar field, counted from the current model date,
   * into model time.
   * @param calendarField one of the java.util.Calendar field constants
   * @param amount amount of the calendar field units
   * @return the model time interval
   */
  @Deprecated
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double toTimeout(final int calendarField, final double amount) {
    // Infinite or NaN amounts are returned unchanged, so an infinite timeout stays infinite.
    if (!Double.isInfinite(amount) && !Double.isNaN(amount)) {
      if (calendarField == Calendar.MILLISECOND) {
        // Milliseconds have a fixed length and need no calendar: 1500 ms with a second time unit
        // gives 1.5.
        return amount / this.getEngine().getTimeUnit().toMilliseconds();
      }
      final long currentDateInMillis = this.getEngine().dateInMillis();
      // Any other field is added on the calendar starting from the current model date, so the
      // interval depends on that date. One month from January 1 spans 31 days, while one month
      // from February 1 of a non-leap year spans 28.
      return (double) (UtilitiesCommon.addToDate(currentDateInMillis, calendarField, amount, calendarLocal.get()) - currentDateInMillis)
          / this.getEngine().getTimeUnit().toMilliseconds();
    }
    return amount;
  }

  /**
   * Converts the given amount of calendar units, counted from the current model date,
   * into model time.
   * @param timeUnits enum version of calendar field
   * @param amount amount of calendar units
   */
  @Deprecated
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double toTimeout(final TimeUnits timeUnits, final double amount) {
    return this.toTimeoutInCalendar(timeUnits, amount);
  }

  /**
   * Converts the given amount of calendar units, counted from the current model date,
   * into model time.
   * @param timeUnits enum version of calendar field
   * @param timeInCalendarUnits
   * @return the MTU time
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double toTimeoutInCalendar(final TimeUnits timeUnits, final double timeInCalendarUnits) {
    return this.toTimeout(timeUnits.getCalendarConstant(), timeInCalendarUnits);
  }

  /**
   * Returns the model time interval from the current model date to the nearest date
   * in the future satisfying the given calendar field value range.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double getTimeoutToNextTime(final int calendarField, final int minValue, final int maxValue) {
    final long currentDateInMillis = this.getEngine().dateInMillis();
    return (double) (UtilitiesCommon.getDateWithTimeNextTo(currentDateInMillis, calendarField, minValue, maxValue,
        calendarLocal.get()) - currentDateInMillis)
        / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Adds given {@code amount} of {@code timeUnit} to this {@code date}
   * @param date base date, to which increment is added
   * @param timeUnit {@code TimeUnits} enum version of calendar field
   * @param amount value that is needed to be added to {@code date}
   * @return a date resulting from adding the {@code amount} to this {@code date}
   */
  public static java.util.Date addToDate(final java.util.Date date, final TimeUnits timeUnit, final double amount) {
    return addToDate(date, timeUnit.getCalendarConstant(), amount);
  }

  /**
   * Adds given {@code amount} of the calendar field to this {@code date}
   * @param date base date, to which increment is added
   * @param calendarField calendar field constant
   * @param amount value that is needed to be added to {@code date}
   * @return a date resulting from adding the {@code amount} to this {@code date}
   */
  @MireMexLegacyAPI
  public static java.util.Date addToDate(final java.util.Date date, final int calendarField, final double amount) {
    if (Double.isInfinite(amount) || Double.isNaN(amount)) {
      // Unlike toTimeout, non-finite amounts are rejected here.
      throw EngineUtilities.formatRuntimeError(com.miremex.engine.internal.Messages.invalidArgumentValue, new Object[] { "amount", amount });
    }
    if (calendarField == Calendar.MILLISECOND) {
      // Fractional milliseconds are dropped by the long cast, so 2.9 adds 2 ms.
      return new java.util.Date(date.getTime() + (long) amount);
    }
    else {

      return new java.util.Date(UtilitiesCommon.addToDate(date.getTime(), calendarField, amount, calendarLocal.get()));
    }
  }

  /**
   * Returns the difference between two dates in the chosen time units
   */
  @Deprecated
  public static double differenceInDateUnits(final TimeUnits timeUnits, final java.util.Date date1, final java.util.Date date2) {
    return differenceInUnitsMillis(timeUnits, date1.getTime(), date2.getTime(), calendarLocal.get());
  }

  /**
   * Returns the difference between two dates in the given calendar units
   * @return the difference, with sign according to order of the arguments
   */
  public static double differenceInCalendarUnits(final TimeUnits timeUnits, final java.util.Date date1, final java.util.Date date2) {
    // Positive when date2 is after date1.
    return differenceInUnits(timeUnits, date1, date2, calendarLocal.get());
  }

  static double differenceInUnits(final TimeUnits timeUnits,
                                  final java.util.Date date1, final java.util.Date date2,
                                  final Calendar calendar) {
    return differenceInUnitsMillis(timeUnits, date1.getTime(), date2.getTime(), calendar);
  }

  /**
   * Returns the difference between two dates in the given calendar field units
   */
  @Deprecated
  public static double differenceInDateUnits(final int calendarField, final java.util.Date date1, final java.util.Date date2) {
    return differenceInUnitsMillis(TimeUnits.fromCalendarConstant(calendarField), date1.getTime(), date2.getTime(), calendarLocal.get());
  }

  @Deprecated
  public double differenceInDateUnits(final TimeUnits timeUnits, final double modelTime1, final double modelTime2) {
    return differenceInUnitsModel(timeUnits, modelTime1, modelTime2, this.getEngine());
  }

  public double differenceInCalendarUnits(final TimeUnits timeUnits, final double modelTime1, final double modelTime2) {
    return differenceInUnitsModel(timeUnits, modelTime1, modelTime2, this.getEngine());
  }

  @Deprecated
  public double differenceInDateUnits(final int calendarField, final double modelTime1, final double modelTime2) {
    return differenceInUnitsModel(TimeUnits.fromCalendarConstant(calendarField), modelTime1, modelTime2, this.getEngine());
  }

  private static double differenceInUnitsModel(final TimeUnits timeUnits, final double modelTime1, final double modelTime2,
                                               final Engine engine) {
    final double diff = modelTime2 - modelTime1;
    // Non-finite differences are returned as they are, so an infinite interval stays infinite
    // instead of being turned into dates.
    if (Double.isNaN(diff) || Double.isInfinite(diff)) {
      return diff;
    }
    return differenceInUnitsMillis(timeUnits, engine.timeToDateInMillis(modelTime1), engine.timeToDateInMillis(modelTime2),
        calendarLocal.get());
  }

  /**
   * Counts how many timeUnits lie between the two instants, with a sign: the result is positive
   * when timeInMillis2 is later. Fixed-length units are divided directly. For calendar units whose
   * length varies, the truncated estimate is corrected by stepping the calendar back and then
   * forward, and the remainder becomes a fraction of the unit that contains it. Example in months
   * from Jan 15 to Mar 1 of a non-leap year (45 days), with an estimate of 1: Jan 15 + 1 month is
   * Feb 15 (31 days, fits) and Feb 15 + 1 month is Mar 15 (59 days, too far), so the result is 1 +
   * (45 - 31) / (59 - 31) = 1.5. The calendar passed in is overwritten.
   */
  private static double differenceInUnitsMillis(final TimeUnits timeUnits, final long timeInMillis1, final long timeInMillis2, final Calendar calendar) {
    if (timeInMillis1 == timeInMillis2) {
      return 0;
    }

    final long diffInMillis = timeInMillis2 - timeInMillis1;
    final double approx = diffInMillis / (double) timeUnits.toMilliseconds();
    if (timeUnits.isFixedLength()) {
      return approx;
    }

    // Variable length time units, so need to examine actual time difference for exact result.

    double diff = Math.abs(diffInMillis);
    int sign = (int) Math.signum(diffInMillis);
    // Truncates toward zero. The two loops below move the estimate whichever way it is off. An
    // estimate of 0 adds nothing, so the first loop exits at once.
    int result = (int) approx; // initial evaluation
    final int field = timeUnits.getCalendarConstant();
    calendar.setTimeInMillis(timeInMillis1);
    calendar.add(field, result);
    long addition;
    // step back while the estimate overshoots the difference
    do {
      addition = calendar.getTimeInMillis() - timeInMillis1;
      if (Math.abs(addition) <= diff) {
        break;
      }
      // When even a single unit overshoots, the answer is a fraction of that one unit. For
      // example, 10 days into a 31-day month gives about 0.32. The sign comes from addition,
      // because diff is an absolute value.
      if (Math.abs(result) == 1) {
        return diff / addition;
      }
      result -= sign;
      calendar.add(field, -sign);
    }
    while (true);

    // whole is the offset of the largest whole number of units that fits. After the next loop,
    // addition is one unit further, so (addition - whole) is the real length of the partial unit.
    long whole = addition;

    // step forward while whole units still fit into the difference
    do {
      calendar.add(field, sign);
      addition = calendar.getTimeInMillis() - timeInMillis1;
      if (Math.abs(addition) > diff) {
        break;
      }
      result += sign;
      whole = addition;
    }
    while (true);

    // The partial unit is measured with its own calendar length, not with the nominal length from
    // toMilliseconds.
    return result + (double) (diffInMillis - whole) / Math.abs(addition - whole);
  }

  /**
   * Drop time part from given Date.
   * Returned date will have
   * Hour, Minute, Second, Millisecond set to 0.
   * @param date date to drop time for
   * @return date with zeroed time part
   */
  public static java.util.Date dropTime(final java.util.Date date) {
    return UtilitiesCommon.dropTime(date, calendarLocal.get());
  }

  public static void trace(final Object obj) {
    System.out.print(EngineUtilities.arrayToString(obj));
  }

  public static void trace(final String format, final Object... args) {
    // String.format here uses the default locale, unlike the locale-independent format(double).
    Utilities.trace(String.format(format, args));
  }

  public static void traceln() {
    System.out.println();
  }

  public static void traceln(final Object obj) {
    System.out.println(EngineUtilities.arrayToString(obj));
  }

  public static void traceln(final String format, final Object... args) {
    Utilities.traceln(String.format(format, args));
  }

  public static void traceln(final Color color, final Object message) {
    // The previous console color is restored in finally, so an exception thrown while printing
    // cannot leave the new color set.
    java.awt.Color previousColor = ConsoleItemPrintStream.getColorAndSet(System.out, color);
    try {
      Utilities.traceln(message);
    }
    finally {
      ConsoleItemPrintStream.setColor(System.out, previousColor);
    }
  }

  public static void traceln(final Color color, final String format, final Object... args) {
    java.awt.Color previousColor = ConsoleItemPrintStream.getColorAndSet(System.out, color);
    try {
      Utilities.traceln(format, args);
    }
    finally {
      ConsoleItemPrintStream.setColor(System.out, previousColor);
    }
  }

  /**
   * Write statistics to database, if this kind of logging is enabled.
   * @param stats Instance of {@link StatisticsContinuous}
   * @param name Name of the variable, used for identification.
   */
  public void logToDB(final StatisticsContinuous stats, final String name) {
    // Entries from objects that are not agents are logged with a null agent.
    final Agent agentReference = this instanceof Agent ? (Agent) this : null;

    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_STATISTICS, () -> LogEntryFactory.statisticsContinuousLogEntry(agentReference, name, stats));
  }

  /**
   * Write statistics to database, if this kind of logging is enabled.
   * @param stats Instance of {@link StatisticsDiscrete}
   * @param name Name of the variable, used for identification.
   */
  public void logToDB(final StatisticsDiscrete stats, final String name) {
    final Agent agentReference = this instanceof Agent ? (Agent) this : null;

    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_STATISTICS, () -> LogEntryFactory.statisticsDiscreteLogEntry(agentReference, name, stats));
  }

  /**
   * Write data set to database, if this kind of logging is enabled.
   * @param dataSet Instance of {@link DataSet}
   * @param name Name of the variable, used for identification.
   */
  public void logToDB(final DataSet dataSet, final String name) {
    final Agent agentReference = this instanceof Agent ? (Agent) this : null;
    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_DATASETS, () -> LogEntryFactory.dataSetLogEntry(agentReference, name, dataSet));
  }

  /**
   * Write histogram data and its statistics to database, if this kind of logging is enabled.
   * @param histogramData Instance of {@link HistogramData}
   * @param name Name of the variable, used for identification.
   */
  public void logToDB(final HistogramData histogramData, final String name) {
    final Agent agentReference = this instanceof Agent ? (Agent) this : null;
    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_HISTOGRAMS, () -> LogEntryFactory.histogramDataLogEntry(agentReference, name, histogramData));
    // The histogram's own statistics are logged as well, under the same name.
    this.logToDB(histogramData.getStatistics(), name);
  }

  /**
   * Write a trace message to database, if this kind of logging is enabled.
   * @param message Message to trace.
   * @see Utilities#trace(Object)
   */
  public void traceToDB(final Object message) {
    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_TRACE, () -> LogEntryFactory.traceLogEntry(this, String.valueOf(EngineUtilities.arrayToString(message))));
  }

  /**
   * Write a formatted trace message to database, if this kind of logging is enabled.
   * @param messagePattern Message format to trace.
   * @param args Format arguments.
   * @see Utilities#trace(Object)
   */
  public void traceToDB(final String messagePattern, final Object... args) {
    UtilitiesDatabase.logIfNeeded(this, LoggingType.LOGGING_TRACE, () -> LogEntryFactory.traceLogEntry(this, String.format(messagePattern, args)));
  }


  /**
   * Sets a default random generator, which will be used in calls to most
   * random functions provided by Utilities.
   *
   * @param random the random generator to become default on next calls to random functions
   */
  public void setDefaultRandomGenerator(Random random) {
    this.getEngine().setDefaultRandomGenerator(random);
  }

  /**
   * Returns current default random generator.
   *
   * @return default random generator
   */
  public Random getDefaultRandomGenerator() {
    return this.getEngine().getDefaultRandomGenerator();
  }

  //------------- Probability distributions methods ---------------

  /**
   * Uniform
   * <br> [0,1)
   */
  public double uniform() {
    // Every instance distribution method draws from the engine's default generator. The static
    // overloads take the generator explicitly.
    return Utilities.uniform(this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Same as {@link #uniform()}.
   */
  @MireMexInternalAPI
  public double random() {
    return this.uniform();
  }

  /**
   * Uniform
   * <br> [0,1)
   */
  public static double uniform(final Random rg) {
    return rg.nextDouble();
  }

  /**
   * Uniform
   * <br> (0,1)
   */
  @MiremexStandardAPI(readableName = "Uniform (positive)")
  public double uniform_pos() {
    return Utilities.uniform_pos(this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Uniform
   * <br> (0,1)
   */
  public static double uniform_pos(final Random rg) {
    double result = uniform(rg);
    // nextDouble can return exactly 0.0, so the value is redrawn. Callers that take its logarithm
    // therefore never see ln 0 = -Infinity.
    while (result == 0d) {
      result = uniform(rg);
    }
    return result;
  }

  /**
   * Uniform
   * <br> [a,b)
   */
  @MiremexStandardAPI
  public double uniform(@Parameter(defaultValue = "0", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double a,
    @Parameter(defaultValue = "1")
    final double b) {
    return Utilities.uniform(a, b, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Uniform
   * <br> [0,z)
   */
  public double uniform(final double z) {
    // A negative z gives values in (z, 0].
    return Utilities.uniform(this.getEngine().getDefaultRandomGenerator()) * z;
  }

  /**
   * Uniform
   * <br> [a,b)
   */
  public static double uniform(final double a, final double b, final Random rg) {
    // With a > b the values fall in (b, a]; a == b always returns a.
    return uniform(rg) * (b - a) + a;
  }

  /**
   * Uniform integer
   * <br> [a,b]
   */
  @MiremexStandardAPI(readableName = "Uniform (discrete)")
  public int uniform_discr(@Parameter(defaultValue = "0", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_INT)
    final int a,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_INT)
    final int b) {
    return Utilities.uniform_discr(a, b, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Uniform integer
   * <br> [0,z]
   */
  public int uniform_discr(final int z) {
    // Values from 0 to z, both inclusive.
    return this.uniform_discr(0, z);
  }

  /**
   * Uniform integer
   * <br> [a,b]
   */
  public static int uniform_discr(final int a,
    final int b,
    final Random rg) {
    // b + 1d is computed in double, so b = Integer.MAX_VALUE does not overflow. Example a = 0, b =
    // 2: a uniform value in [0, 3) floors to 0, 1 or 2, each with equal chance.
    return (int) Math.floor(uniform(a, b + 1d, rg));
  }

  public Color randomColor() {
    // Draws an index from 0 to 139, both inclusive.
    return UtilitiesColor.getStandardColor(this.uniform_discr(139));
  }

  /**
   * Random TRUE
   * @param probability of getting true
   */
  @MiremexStandardAPI(readableName = "Random TRUE")
  public boolean randomTrue(@Parameter(defaultValue = "0.3", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double probability) {
    return Utilities.randomTrue(probability, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Random TRUE
   * @param probability of getting true
   */
  public static boolean randomTrue(final double probability, final Random rg) {
    // A probability of 0 or less never yields true. A probability of 1 or more always does,
    // because uniform is always below 1.
    if (Utilities.uniform(rg) < probability) {
      return true;
    }
    return false;
  }

  /**
   * Random FALSE
   * @param probability of getting false
   */
  @MiremexStandardAPI(readableName = "Random FALSE")
  public boolean randomFalse(@Parameter(defaultValue = "0.3", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double probability) {
    return Utilities.randomFalse(probability, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Random FALSE
   * @param probability of getting false
   */
  public static boolean randomFalse(final double probability, final Random rg) {
    // Complement of randomTrue: a probability of 0 always yields true, and a probability of 1 or
    // more never does.
    if (Utilities.uniform(rg) >= probability) {
      return true;
    }
    return false;
  }

  @SuppressWarnings("javadoc")
  @MireMexLegacyAPI
  public <T> T getRandom(final Collection<T> collection) {
    return this.randomFrom(collection);
  }

  @SuppressWarnings("javadoc")
  @MireMexLegacyAPI
  public static <T> T getRandom(final Collection<T> collection, final Random rg) {
    return randomFrom(collection, rg);
  }

  /**
   * Returns a random element of the given collection
   * @param collection
   * @return a random element of the given collection, or {@code null} if it is empty
   */
  public <T> T randomFrom(final Iterable<T> collection) {
    return randomFrom(collection, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Returns a random element of the given collection
   * @param collection
   * @param rg random generator to use
   * @return a random element of the given collection, or {@code null} if it is empty
   */
  @SuppressWarnings("unchecked")
  public static <T> T randomFrom(final Iterable<T> collection, final Random rg) {
    // An AgentList chooses its own random element.
    if (collection instanceof AgentList) {
      return (T) ((AgentList<?>) collection).random(rg);
    }
    // The size is taken before iterating, so the collection must not change in between. Iterables
    // that are not Lists are walked i steps, so the cost grows with the chosen index.
    final int size = UtilitiesCollection.sizeOf(collection);
    if (size == 0) {
      return null;
    }
    int i = uniform_discr(0, size - 1, rg);
    if (collection instanceof List) {
      return ((List<T>) collection).get(i);
    }
    final Iterator<T> iter = collection.iterator();
    while (i-- > 0) {
      iter.next();
    }
    return iter.next();
  }

  /**
   * Returns a random element of the given collection for which the predicate is true
   * @param collection
   * @return a random element of the given collection for which the predicate is true
   */
  public <T> T randomWhere(final Iterable<T> collection, final Predicate<T> predicate) {
    return Utilities.randomWhere(collection, predicate, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Returns a random element of the given collection for which the predicate is true
   * @param collection
   * @param rg random generator to use
   * @return a random element of the given collection for which the predicate is true
   */
  public static <T> T randomWhere(final Iterable<T> collection, final Predicate<T> predicate, final Random rg) {
    if (UtilitiesCollection.isEmptyIterable(collection)) {
      return null;
    }
    // The predicate is evaluated on every element before one is chosen. If none match, the
    // filtered list is empty and null is returned.
    final List<T> filtered = UtilitiesCollection.filter(collection, predicate);
    return Utilities.randomFrom(filtered, rg);
  }

  /**
   * Returns a random element of the given array.
   * If the array is empty, {@code null} is returned.
   * @param array
   * @return a random element of the given array
   */
  public <T> T randomFrom(final T[] array) {
    return randomFrom(array, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Returns a random element of the given array.
   * If the array is empty, {@code null} is returned.
   * @param array
   * @param rg random generator to use
   * @return a random element of the given array
   */
  public static <T> T randomFrom(final T[] array, final Random rg) {
    if (array.length == 0) {
      return null;
    }
    final int i = uniform_discr(0, array.length - 1, rg);
    return array[i];
  }

  /**
   * Returns a random element of the given array for which the predicate is true
   * @param array
   * @return a random element of the given array for which the predicate is true
   */
  public <T> T randomWhere(final T[] array, final Predicate<T> predicate) {
    return randomWhere(array, predicate, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Returns a random element of the given array for which the predicate is true
   * @param array
   * @param rg
   * @return a random element of the given array for which the predicate is true
   */
  public static <T> T randomWhere(final T[] array, final Predicate<T> predicate, final Random rg) {
    if (array.length == 0) {
      return null;
    }
    final List<T> filtered = UtilitiesCollection.filter(array, predicate);
    return Utilities.randomFrom(filtered, rg);
  }

  /**
   * Returns a random element of the given enum type.
   * @param clazz class of the enum to get random value of.
   * @return a random element of the given enum type.
   */
  public <T extends Enum<T>> T randomFrom(final Class<T> clazz) {
    return randomFrom(clazz, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Returns a random element of the given enum type.
   * @param clazz class of the enum to get random value of.
   * @param rg random generator to use.
   * @return a random element of the given enum type.
   */
  public static <T extends Enum<T>> T randomFrom(final Class<T> clazz, Random rg) {
    // Each enum constant is equally likely.
    return Utilities.randomFrom(clazz.getEnumConstants(), rg);
  }

  /**
   * Produces an object using a randomly chosen supplier
   * @param suppliers suppliers of possible objects.
   * @return the result of the chosen supplier; if {@code suppliers} are empty
   * then this method returns {@code null}.
   */
  public <T> T randomlyCreate(final Supplier<? extends T>... suppliers) {
    return Utilities.randomlyCreate(this.getEngine().getDefaultRandomGenerator(), suppliers);
  }

  /**
   * Instantiates a randomly chosen class using its public no-argument constructor.
   * @param suppliers classes of possible objects to create.
   * @return an instance of the randomly chosen class; if {@code suppliers} are empty
   * then this method returns {@code null}.
   */
  public <T> T randomlyCreate(final Class<? extends T>... suppliers) {
    return Utilities.randomlyCreate(this.getEngine().getDefaultRandomGenerator(), suppliers);
  }

  /**
   * Produces an object using a randomly chosen supplier
   * @param rg random generator to use for calculations.
   * @param suppliers suppliers of possible objects.
   * @return the result of the chosen supplier; if {@code suppliers} are empty
   * then this method returns {@code null}.
   */
  public static <T> T randomlyCreate(final Random rg, final Supplier<? extends T>... suppliers) {
    if ((suppliers == null) || (suppliers.length == 0)) {
      return null;
    }
    // Each supplier has an equal chance, and only the chosen one is invoked.
    return randomFrom(suppliers, rg).get();
  }

  /**
   * Instantiates a randomly chosen class using its public no-argument constructor.
   * @param rg random generator to use for calculations.
   * @param classes classes of possible objects to create.
   * @return an instance of the randomly chosen class; if {@code classes} are empty
   * then this method returns {@code null}.
   */
  public static <T> T randomlyCreate(final Random rg, final Class<? extends T>... classes) {
    if ((classes == null) || (classes.length == 0)) {
      return null;
    }
    final Class<? extends T> classInst = randomFrom(classes, rg);
    try {
      // Needs an accessible no-argument constructor. Class.newInstance passes on anything the
      // constructor throws, checked exceptions included, without wrapping; only
      // InstantiationException and IllegalAccessException are wrapped here.
      return classInst.newInstance();
    }
    catch (InstantiationException | IllegalAccessException ex) {
      throw EngineUtilities.wrapRuntimeErrorFormatted(ex, com.miremex.engine.internal.Messages.cannotCreateInstance, new Object[] {classInst});
    }
  }

  /**
   * Shuffles the provided list randomly using Engine default random generator.
   * @param list list to shuffle
   */
  public void shuffle(final List<?> list) {
    // Uses the same generator as the distribution functions.
    Collections.shuffle(list, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Bernoulli. Returns 1 with probability p.
   * @param p probability of 1
   */
  @MiremexStandardAPI
  public int bernoulli(@Parameter(defaultValue = "0.7", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double p) {
    return Utilities.bernoulli(p, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Bernoulli
   * @see #bernoulli(double)
   */
  public static int bernoulli(final double p, final Random rg) {
    // Same threshold rule as randomTrue: p >= 1 always gives 1 and p <= 0 always gives 0.
    if (Utilities.uniform(rg) < p) {
      return 1;
    }
    return 0;
  }

  /**
   * Beta
   * <br> [0,1]
   * @param a a-parameter of beta distribution
   * @param b b-parameter of beta distribution
   */
  public double beta(final double a,
    final double b) {
    return Utilities.beta(a, b, 0d, 1d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Beta
   * <br> [A,B]
   * @see #beta(double, double)
   * @param constantA lower bound
   * @param constantB upper bound
   */
  @MiremexStandardAPI
  public double beta(@Parameter(defaultValue = "2", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "4", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double b,
    @Parameter(defaultValue = "5", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double constantA,
    @Parameter(defaultValue = "10", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double constantB) {
    return Utilities.beta(a, b, constantA, constantB, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Beta truncated
   */
  @MiremexStandardAPI(truncated = true)
  public double beta(
    @Parameter(defaultValue = "5", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double upperLimit,
    @Parameter(defaultValue = "10")
    final double lowerLimit,
    @Parameter(defaultValue = "2", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "4", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double b,
    @Parameter(defaultValue = "7")
    final double locationShift,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double scaling) {
    return Utilities.beta(upperLimit, lowerLimit, a, b, locationShift, scaling, this.getEngine()
        .getDefaultRandomGenerator());
  }

  /**
   * Beta
   * @param a a-parameter of beta distribution
   * @param b b-parameter of beta distribution
   * @param constantA lower bound
   * @param constantB upper bound
   */
  public static double beta(final double a,
    final double b,
    final double constantA,
    final double constantB,
    final Random rg) {
    // X / (X + Y), with X ~ Gamma(a) and Y ~ Gamma(b), follows Beta(a, b) on [0, 1], and is then
    // mapped linearly onto [constantA, constantB].
    final double x = gamma(a, 1d, 0d, rg);
    final double y = gamma(b, 1d, 0d, rg);
    return x / (x + y) * (constantB - constantA) + constantA;
  }

  /**
   * Beta truncated
   */
  public static double beta(final double upperLimit, final double lowerLimit,
                            final double a, final double b,
                            final double locationShift, final double scaling, final Random rg) {
    double leftLimit, rightLimit;
    // Limits may be given in either order. Equal limits return that value without sampling.
    if (upperLimit > lowerLimit) {
      leftLimit = lowerLimit;
      rightLimit = upperLimit;
    }
    else if (upperLimit == lowerLimit) {
      return upperLimit;
    }
    else {
      leftLimit = upperLimit;
      rightLimit = lowerLimit;
    }
    // The untruncated sample lies between locationShift and locationShift + scaling, in reverse
    // order when scaling is negative. If that span misses [leftLimit, rightLimit], no draw could
    // ever be accepted, so the method fails at once instead of using up the attempts.
    if ((locationShift >= rightLimit || scaling + locationShift <= leftLimit) && scaling >= 0d ||
            scaling <= 0d && (locationShift <= leftLimit || scaling + locationShift >= rightLimit)) {
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTruncationParameters);
    }

    int attempts = 0;
    double result;
    do {
      // Rejection sampling: draws are repeated until one falls inside the limits, and after
      // MAX_SAMPLING_ATTEMPTS rejections an exception is thrown.
      if (++attempts > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      result = Utilities.beta(a, b, 0, 1, rg) * scaling + locationShift;
    }
    while (result < leftLimit || result > rightLimit);
    return result;
  }

  /**
   * Binomial
   * <br> [0,1]
   * @param p binomial probability
   */
  public int binomial(final double p) {
    return Utilities.binomial(p, 1, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Binomial
   * <br> [0,k]
   * @param p binomial probability
   * @param k amount of trials
   */
  @MiremexStandardAPI
  public int binomial(@Parameter(defaultValue = "0.3", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double p,
    @Parameter(defaultValue = "10", validator = ValidatorEnum.GREATER_THAN_ZERO_INT)
    final int k) {
    return Utilities.binomial(p, k, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Binomial truncated
   * @param constantA one limit
   * @param constantB other limit
   * @param p probability
   * @param k amount of trials
   */
  @MiremexStandardAPI(truncated = true)
  public double binomial(@Parameter(defaultValue = "0", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double constantA,
    @Parameter(defaultValue = "10")
    final double constantB,
    @Parameter(defaultValue = "0.3", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double p,
    @Parameter(defaultValue = "10", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double k,
    @Parameter(defaultValue = "5")
    final double locationShift,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double scaling) {
    return Utilities.binomial(constantA, constantB, p, k, locationShift, scaling, this.getEngine()
        .getDefaultRandomGenerator());
  }

  /**
   * Binomial
   * <br> [0,k]
   */
  public static int binomial(double p, int k, final Random rg) {
    // Counts successes in k trials. A large k is reduced by order statistics instead of drawing k
    // uniforms: u ~ Beta(a, b) with a + b = k + 1 is distributed like the a-th smallest of k
    // uniforms.
    int result = 0;
    while (k > 10) { // split large trial counts using the beta distribution
      final int a = 1 + k / 2;
      final int b = 1 + k - a;
      final double u = beta(a, b, 0d, 1d, rg);
      // If u >= p, every success (a uniform below p) is among the a - 1 smaller values, which are
      // uniform on [0, u). The loop continues with k = a - 1 and probability p/u.
      if (u >= p) {
        k = a - 1;
        p = p / u;
      }
      else {
        // Otherwise the a smallest uniforms are all successes. The other b - 1 are uniform on (u,
        // 1), where success has probability (p - u)/(1 - u). Example k = 20: a = 11 and b = 10, so
        // either 10 trials remain, or 11 successes are counted and 9 trials remain.
        result += a;
        k = b - 1;
        p = (p - u) / (1d - u);
      }
    }
    // At most 10 direct Bernoulli trials remain here. A k of 0 or less yields 0.
    for (int j = 0; j < k; j++) {
      if (uniform(rg) < p) {
        result++;
      }
    }

    return result;
  }

  public static double binomial(double constantA, double constantB, double p, double k, double locationShift, double scaling, Random rg) {
    double leftLimit, rightLimit;
    if (constantA > constantB) {
      leftLimit    = constantB;
      rightLimit   = constantA;
    }
    else if (constantA == constantB) {
      return constantA;
    }
    else {
      leftLimit    = constantA;
      rightLimit   = constantB;
    }

    // k is rounded half up, so 10.5 trials become 11.
    int n = roundToInt(k);

    // Fails at once when the reachable span, from locationShift to locationShift + scaling * n,
    // lies entirely outside the limits.
    if (locationShift > rightLimit && scaling >= 0d || scaling * n + locationShift < leftLimit && scaling >= 0d ||
        locationShift < leftLimit && scaling <= 0d || locationShift + scaling * n > rightLimit && scaling <= 0d) {
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTruncationParameters);
    }
    int attempts = 0;
    double result;
    do {
      if (++attempts > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      result = Utilities.binomial(p, n, rg) * scaling + locationShift;
    }
    while (result < leftLimit || result > rightLimit);
    return result;
  }

  /**
   * Cauchy.
   * <br> [-inf,inf]
   * @param scale scale parameter
   */
  public double cauchy(final double scale) {
    return Utilities.cauchy(scale, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Cauchy.
   * <br> [-inf,inf]
   */
  @MiremexStandardAPI
  public double cauchy(@Parameter(defaultValue = "1", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double scale,
    @Parameter(defaultValue = "0")
    final double location) {
    return Utilities.cauchy(scale, location, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Cauchy.
   * <br> [-inf,inf]
   */
  public static double cauchy(final double scale, final double location, final Random rg) {
    // Avoid u = 0.5
    double u;
    // u = 0.5 puts tan(pi * u) at the tangent's pole, so it is redrawn.
    do {
      u = uniform(rg);
    }
    while (u == 0.5d);
    return scale * Math.tan(Math.PI * u) + location;
  }

  /**
   * Chi-Square
   * <br> [0,+inf]
   * @param degree degrees of freedom
   */
  public double chi2(final double degree) {
    return Utilities.chi2(degree, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Chi-Square
   * @param degree degrees of freedom
   * @param location displacement of the distribution
   */
  @MiremexStandardAPI(readableName = "Chi Squared")
  public double chi2(@Parameter(defaultValue = "1")
    final double degree,
    @Parameter(defaultValue = "0")
    final double location) {
    return Utilities.chi2(degree, location, this.getEngine().getDefaultRandomGenerator());
  }

  public static double chi2(final double degree, final double location, final Random rg) {
    // Chi-square with k degrees of freedom equals 2 * Gamma(k/2, 1).
    return 2d * gamma(degree / 2d, 1d, 0d, rg) + location;
  }

  /**
   * Erlang
   * <br> [0,+inf]
   * @param scaleParam scale param of Erlang distribution
   * @param phasesParam number of phases
   */
  public double erlang(final double scaleParam,
    final int phasesParam) {
    return Utilities.erlang(scaleParam, phasesParam, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Erlang
   * @param scaleParam scale param of Erlang distribution
   * @param phasesParam number of phases
   * @param shiftParam shift of the distribution
   */
  @MiremexStandardAPI
  public double erlang(@Parameter(defaultValue = "1", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double scaleParam,
    @Parameter(defaultValue = "5", validator = ValidatorEnum.GREATER_THAN_ZERO_INT)
    final int phasesParam,
    @Parameter(defaultValue = "0")
    final double shiftParam) {
    return Utilities.erlang(scaleParam, phasesParam, shiftParam, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Erlang
   */
  public static double erlang(final double scaleParam, final int phasesParam, final double shiftParam, final Random rg) {
    // Erlang is a Gamma with the integer shape phasesParam and the scale scaleParam.
    return gamma(phasesParam, scaleParam, 0d, rg) + shiftParam;
  }

  /**
   * Exponential
   * <br> [0,+inf]
   */
  public double exponential() {
    return Utilities.exponential(1d, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Exponential
   * <br> [0,+inf]
   * @see Utilities#exponential()
   */
  public double exponential(final double lambda) {
    return Utilities.exponential(lambda, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Exponential
   * <br> [location,+inf]
   * @param lambda lambda parameter of exponential distribution
   * @param location location of the distribution.
   */
  @MiremexStandardAPI
  public double exponential(
    @Parameter(defaultValue = "1", validator = ValidatorEnum.NOT_EQUALS_TO_ZERO_DOUBLE)
    final double lambda,
    @Parameter(defaultValue = "0")
    final double location) {
    return Utilities.exponential(lambda, location, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Exponential truncated
   * @param leftLimit one limit
   * @param rightLimit other limit
   * @param locationShift shift of the distribution
   * @param scaling scaling coefficient
   */
  @MiremexStandardAPI(truncated = true)
  public double exponential(
    @Parameter(defaultValue = "0", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double leftLimit,
    @Parameter(defaultValue = "10")
    final double rightLimit,
    @Parameter(defaultValue = "5")
    final double locationShift,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double scaling) {
    return Utilities.exponential(leftLimit, rightLimit, locationShift, scaling, this.getEngine()
        .getDefaultRandomGenerator());
  }

  /**
   * Exponential
   * @param lambda lambda parameter of exponential distribution
   * @param location location of the distribution.
   */
  public static double exponential(final double lambda, final double location, final Random rg) {
    // Inversion: -ln(U) / lambda with U strictly inside (0, 1). uniform_pos excludes U = 0, which
    // would give +Infinity. Example: lambda 2 and U = e^(-1) give 0.5.
    return -(1d / lambda) * Math.log(uniform_pos(rg)) + location;
  }

  /**
   * Exponential truncated
   */
  public static double exponential(double leftLimit, double rightLimit,
                                   final double locationShift, final double scaling, final Random rg) {
    double a, b;
    if (leftLimit > rightLimit) {
      a = rightLimit;
      b = leftLimit;
    }
    else if (leftLimit == rightLimit) {
      return leftLimit;
    }
    else {
      a = leftLimit;
      b = rightLimit;
    }

    // The exponential only extends one way from locationShift, so only the start of the span is
    // checked against the far limit.
    if (locationShift >= b && scaling >= 0d || scaling <= 0d && locationShift <= a) {
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTruncationParameters);
    }
    int attempts = 0;
    double result;
    do {
      if (++attempts > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      // Draws a standard exponential (rate 1) and then scales and shifts it, so scaling acts as
      // the mean.
      result = Utilities.exponential(1, 0, rg) * scaling + locationShift;
    }
    while (result < a || result > b);

    return result;
  }

  /**
   * Gamma
   * <br> [0,+inf]
   * @param a shape parameter of gamma distribution
   * @param b scale parameter of gamma distribution
   */
  public double gamma(final double a,
    final double b) {
    return Utilities.gamma(a, b, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Gamma
   * <br> [location,+inf]
   * @param a shape parameter of gamma distribution
   * @param b scale parameter of gamma distribution
   * @param location location of the distribution.
   */
  @MiremexStandardAPI
  public double gamma(@Parameter(defaultValue = "2", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double b,
    @Parameter(defaultValue = "1")
    final double location) {
    return Utilities.gamma(a, b, location, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Gamma truncated
   * @param leftLimit one limit
   * @param rightLimit other limit
   * @param a shape parameter
   * @param locationShift shift of the distribution
   * @param scaling scaling coefficient
   */
  @MiremexStandardAPI(truncated = true)
  public double gamma(@Parameter(defaultValue = "0", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double leftLimit,
    @Parameter(defaultValue = "10")
    final double rightLimit,
    @Parameter(defaultValue = "2", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "5")
    final double locationShift,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double scaling) {
    return Utilities.gamma(leftLimit, rightLimit, a, locationShift, scaling,
        this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Gamma
   * @param a shape parameter of gamma distribution
   * @param b scale parameter of gamma distribution
   * @param location location of the distribution.
   */
  public static double gamma(final double a, final double b, final double location, final Random rg) {
    return gammaSample(a, b, rg) + location;
  }

  private static double gammaSample(final double shapeParam, final double scaleParam, final Random rg) {
    // Independent gammas with the same scale add their shapes, so shape 2.5 is drawn as Gamma(2) +
    // Gamma(0.5). An integer shape skips the fractional part, and shape 0 yields 0.
    int shapeInt = (int) Math.floor(shapeParam);
    if (shapeParam == shapeInt) {
      return scaleParam * gammaIntegerShape(shapeInt, rg);
    }
    if (shapeInt == 0) {
      return scaleParam * gammaSmallShape(shapeParam, rg);
    }
    return scaleParam * (gammaIntegerShape(shapeInt, rg) + gammaSmallShape(shapeParam - shapeInt, rg));
  }

  // Gamma variate with integer shape
  private static double gammaIntegerShape(int shape, Random rg) {
    // For a small integer n, -ln(U1 * ... * Un) is a sum of n unit exponentials, that is Gamma(n,
    // 1), computed with a single logarithm. uniform_pos keeps every factor, and so the product,
    // above 0.
    if (shape < 12) { // sum of logarithms of uniform variates
      double product = 1, x;
      for (int j = 0; j < shape; j++) {
        x = uniform_pos(rg);
        product *= x;
      }
      return -Math.log(product);
    }
    else {
      // From 12 upward, rejection sampling is used, whose cost does not grow with the shape.
      return gammaRealShape(shape, rg);
    }
  }

  // Rejection method for gamma variate with large shape
  private static double gammaRealShape(double shape, Random rg) {
      // Rejection sampling with a Cauchy-shaped proposal y = s * tan(pi * U) + shape - 1 centred
      // at the mode, where s = sqrt(2 * shape - 1). It needs shape > 1 because of log(y / (shape -
      // 1)), and it is only called with shape >= 12. Proposals of 0 or below are rejected.
      double s = Math.sqrt(2d * shape - 1d);
      double x, y;
      do {
          x = Math.tan(Math.PI * uniform(rg));
          y = s * x + shape - 1d;
      }
      while (y <= 0d || uniform(rg) > (1d + x * x) * Math.exp((shape - 1d) * Math.log(y / (shape - 1d)) - s * x));
      return y;
  }

  // Rejection method for gamma variate with shape below 1
  private static double gammaSmallShape(double shape, Random rg) {
      // For 0 < shape < 1 a mixture proposal is used. With probability e / (shape + e), x =
      // V^(1/shape) lies in (0, 1] and is accepted with probability e^(-x). Otherwise x = 1 - ln V
      // >= 1 is accepted with probability x^(shape - 1). Callers pass only fractional parts
      // strictly between 0 and 1.
      double threshold = Math.E / (shape + Math.E);
      double x, y;
      do {
          double v1 = uniform(rg);
          double v2 = uniform_pos(rg);
          if (v1 < threshold) {
              x = Math.exp(1d / shape * Math.log(v2));
              y = Math.exp(-x);
          }
          else {
              x = 1d - Math.log(v2);
              y = Math.exp((shape - 1d) * Math.log(x));
          }
      }
      while (uniform(rg) >= y);
      return x;
  }

  public static double gamma(final double leftLimit, final double rightLimit,
                             final double a, final double locationShift, final double scaling, final Random rg) {
    double a2, b;
    if (leftLimit > rightLimit) {
      a2 = rightLimit;
      b = leftLimit;
    }
    else if (leftLimit == rightLimit) {
      return leftLimit;
    }
    else {
      a2 = leftLimit;
      b = rightLimit;
    }

    // Same reachability test as the truncated exponential.
    if (locationShift >= b && scaling >= 0d || scaling <= 0d && locationShift <= a2) {
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTruncationParameters);
    }
    double r;
    // Shapes below 1 are sampled with shape 1 here. The scale is 1 before scaling is applied.
    if (a < 1d) {
      r = 1d;
    }
    else {
      r = a;
    }

    int attempts = 0;
    double result;
    do {
      if (++attempts > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      result = Utilities.gamma(r, 1, 0, rg) * scaling + locationShift;
    }
    while (result < a2 || result > b);
    return result;
  }

  /**
   * Geometric
   * @param p probability of geometric distribution
   */
  @MiremexStandardAPI
  public int geometric(@Parameter(defaultValue = "0.5", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double p) {
    return Utilities.geometric(p, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Geometric
   * @param p probability of geometric distribution
   */
  public static int geometric(double p, final Random rg) {
    // p = 1 means success on the first trial every time.
    if (p == 1d) {
      return 1;
    }
    // Inversion: floor(ln U / ln(1 - p)) + 1, so the smallest result is 1. Example p = 0.5, U =
    // 0.3: ln 0.3 / ln 0.5 is about 1.74, which gives 2.
    return (int) (Math.log(uniform_pos(rg)) / Math.log(1d - p) + 1d);
  }

  /**
   * Hypergeometric
   * @param N sample size
   * @param d number of successes in the population
   * @param p population size
   */
  @MiremexStandardAPI
  public int hypergeometric(@Parameter(defaultValue = "20", validator = ValidatorEnum.GREATER_THAN_OR_EQUALS_TO_ZERO_INT)
    final int N,
    @Parameter(defaultValue = "10", validator = {
        ValidatorEnum.GREATER_THAN_OR_EQUALS_TO_ZERO_INT, ValidatorEnum.DN_LESS_THAN_OR_EQUALS_TO_PS})
    final int d,
    @Parameter(defaultValue = "100", validator = {
        ValidatorEnum.GREATER_THAN_OR_EQUALS_TO_ZERO_INT, ValidatorEnum.DN_LESS_THAN_OR_EQUALS_TO_PS})
    final int p) {
    return Utilities.hypergeometric(N, d, p, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Hypergeometric
   * @param N sample size
   * @param d number of successes in the population
   * @param p population size
   */
  public static int hypergeometric(final int N,
    final int d,
    final int p,
    final Random rg) {
    // Draws without replacement, one item at a time. r items remain, a of them successes, and the
    // next draw is a success with probability a/r.
    int k = d;
    int n1 = p - d;
    int n = N;
    int b = k + n1;
    int h = 0;
    int a = k;
    int r = k + n1;
    int i = 0;

    // The sample cannot be larger than the population b, which equals p.
    if (n > b) {
      n = b;
    }
    // When the sample is at least half the population, the smaller complement (b - n items) is
    // drawn instead, and the result is k minus its successes. Example N = 20, d = 10, p = 100:
    // since 20 < 50, twenty direct draws are made.
    if (n < b / 2) {
      // draw the sample directly
      for (int j = 0; j < n; j++) {
        if ((double) r * uniform(rg) < a) {
          i++;
          // Once all k successes are drawn, no later draw can add one, so the loop stops early.
          if (i == k) {
            h = i;
            return h;
          }
          --a;
        }
        --r;
      }
      h = i;
      return h;
    }
    else {
      // draw the complement of the sample
      for (int j = 0; j < b - n; j++) {
        if (r * uniform(rg) < a) {
          i++;
          if (i == k) {
            h = k - i;
            return h;
          }
          --a;
        }
        --r;
      }
      h = k - i;
      return h;
    }
  }

  /**
   * Gumbel Type I
   * @param alpha alpha parameter for Gumbel I distribution
   * @param beta beta parameter for Gumbel I distribution
   */
  @MiremexStandardAPI(readableName = "Gumbel Type I")
  public double gumbel1(@Parameter(defaultValue = "1", validator = ValidatorEnum.NOT_EQUALS_TO_ZERO_DOUBLE)
    final double alpha,
    @Parameter(defaultValue = "5", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double beta) {
    return Utilities.gumbel1(alpha, beta, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Gumbel Type I
   */
  public static double gumbel1(final double alpha, final double beta, Random rg) {
    final double u = uniform_pos(rg);
    // Inversion of the Gumbel CDF. u strictly inside (0, 1) keeps -ln(u) positive, so its
    // logarithm is finite.
    return (Math.log(beta) - Math.log(-Math.log(u))) / alpha;
  }

  /**
   * Gumbel Type II
   * <br> [0,+inf]
   * @param alpha alpha parameter for Gumbel II distribution
   * @param beta beta parameter for Gumbel II distribution
   */
  @MiremexStandardAPI(readableName = "Gumbel Type II")
  public double gumbel2(@Parameter(defaultValue = "5", validator = ValidatorEnum.NOT_EQUALS_TO_ZERO_DOUBLE)
    final double alpha,
    @Parameter(defaultValue = "1")
    final double beta) {
    return Utilities.gumbel2(alpha, beta, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Gumbel Type II
   * <br> [0,+inf]
   */
  public static double gumbel2(final double alpha, final double beta, final Random rg) {
    double u = uniform_pos(rg);
    // u strictly inside (0, 1) makes -ln(u) positive; for beta > 0 the base of the power is
    // positive.
    return Math.pow(-beta / Math.log(u), 1d / alpha);
  }

  /**
   * Laplace
   * <br> [-inf,+inf]
   * @param alpha scale parameter of Laplace distribution
   * @param beta location parameter of Laplace distribution
   */
  @MiremexStandardAPI
  public double laplace(@Parameter(defaultValue = "1")
    final double alpha,
    @Parameter(defaultValue = "0")
    final double beta) {
    return Utilities.laplace(alpha, beta, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Laplace
   */
  public static double laplace(final double alpha, final double beta, final Random rg) {
    double u;
    // Avoid u = 0
    do {
      // u is uniform on [-1, 1). u = 0 is redrawn because ln 0 is -Infinity. The sign of u picks
      // the side of beta and |u| sets the distance, since both branches use ln|u| <= 0.
      u = 2d * uniform(rg) - 1d;
    }
    while (u == 0d);
    double result;
    if (u < 0d) {
      result = alpha * Math.log(-u);
    }
    else {
      result = -alpha * Math.log(u);
    }
    return result + beta;
  }

  @MiremexStandardAPI
  public int logarithmic(@Parameter(defaultValue = "0.5", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double p) {
    return Utilities.logarithmic(p, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * p must lie strictly between 0 and 1, because c = ln(1 - p) is -Infinity at p = 1. Results
   * start at 1.
   */
  public static int logarithmic(final double p, final Random rg) {
    int y;
    final double c = Math.log(1d - p);
    final double v = uniform_pos(rg);

    // v >= p returns 1 without drawing a second uniform.
    if (v >= p) {
      y = 1;
    }
    else {
      double u = uniform_pos(rg);
      u = 1d - Math.exp(c * u);
      if (v <= u * u) {
        y = (int) (1d + Math.log(v) / Math.log(u));
      }
      else if (v <= u) {
        y = 2;
      }
      else {
        y = 1;
      }
    }
    return y;
  }

  @MiremexStandardAPI
  public double logistic(@Parameter(defaultValue = "1", validator = ValidatorEnum.GREATER_THAN_OR_EQUALS_TO_ZERO_DOUBLE)
    final double k,
    @Parameter(defaultValue = "10")
    double x) {
    return Utilities.logistic(k, x, this.getEngine().getDefaultRandomGenerator());
  }

  public static double logistic(final double a, final double b, final Random rg) {
    double y;
    do {
      // y is drawn strictly inside (0, 1), so ln(y / (1 - y)) is finite. a scales the result and b
      // shifts it; y = 0.5 gives exactly b.
      y = uniform_pos(rg);
    }
    while (y == 1d);
    return a * Math.log(y / (1d - y)) + b;
  }

  @MiremexStandardAPI
  public double lognormal(@Parameter(defaultValue = "5")
    final double a,
    @Parameter(defaultValue = "0.5")
    final double b,
    @Parameter(defaultValue = "3")
    final double locationShift) {
    return Utilities.lognormal(a, b, locationShift, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * a and b are the mean and the standard deviation of ln(result - locationShift), not of the
   * result itself.
   */
  public static double lognormal(final double a, final double b, final double locationShift, final Random rg) {
    double y1, y2;
    double w;
    do {
      y1 = -1d + 2d * uniform(rg);
      y2 = -1d + 2d * uniform(rg);
      w = y1 * y1 + y2 * y2;
    }
    while (w > 1d || w == 0d);
    // Polar method: a point strictly inside the unit disc, other than its centre, makes y1 * w a
    // standard normal. The second normal, y2 * w, is not used.
    w = Math.sqrt((-2d * Math.log(w)) / w);
    return Math.exp(b * (y1 * w) + a) + locationShift;
  }

  /**
   * Negative Binomial
   *
   * @param p probability
   * @param k number of successes
   */
  @MiremexStandardAPI(readableName = "Negative Binomial")
  public int negativeBinomial(@Parameter(defaultValue = "0.8", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE_EXCLUDING)
    final double p,
    @Parameter(defaultValue = "10", validator = ValidatorEnum.GREATER_THAN_OR_EQUALS_TO_ZERO_DOUBLE)
    final double k) {
    return Utilities.negativeBinomial(p, k, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Negative Binomial truncated
   * @param constantA one limit
   * @param constantB other limit
   * @param p probability
   */
  @MiremexStandardAPI(truncated = true, readableName = "Negative Binomial")
  public double negativeBinomial(@Parameter(defaultValue = "1", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double constantA,
    @Parameter(defaultValue = "6")
    final double constantB,
    @Parameter(defaultValue = "0.8", validator = ValidatorEnum.BEETWEEN_ZERO_AND_ONE)
    final double p,
    @Parameter(defaultValue = "10", validator = ValidatorEnum.GREATER_THAN_OR_EQUALS_TO_ZERO_DOUBLE)
    final double k,
    @Parameter(defaultValue = "0")
    final double locationShift,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double scaling) {
    return Utilities.negativeBinomial(constantA, constantB, p, k, locationShift, scaling,
        this.getEngine().getDefaultRandomGenerator());
  }

  public static int negativeBinomial(final double p, final double k, final Random rg) {
    // Gamma–Poisson mixture: a Poisson count whose mean is Gamma(k, 1) * (1 - p) / p. p must lie
    // strictly between 0 and 1; p = 0 divides by zero.
    return Utilities.poisson(gamma(k, 1d, 0d, rg) * (1d - p) / p, rg);
  }

  public static double negativeBinomial(double leftLimit, double rightLimit,
                                        final double p, final double k,
                                        final double locationShift, final double scaling, final Random rg) {
    double a, b;
    if (leftLimit > rightLimit) {
      a = rightLimit;
      b = leftLimit;
    }
    else if (leftLimit == rightLimit) {
      return leftLimit;
    }
    else {
      a = leftLimit;
      b = rightLimit;
    }

    if (locationShift > b && scaling >= 0d || scaling <= 0d && locationShift < a) {
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTruncationParameters);
    }

    // k is rounded half up to a whole number here, unlike the untruncated form, which accepts a
    // fractional k.
    int n = roundToInt(k);
    int i = 0;
    double result;
    do {
      if (++i > MAX_SAMPLING_ATTEMPTS) {
          throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      result = Utilities.negativeBinomial(p, n, rg) * scaling + locationShift;
    } while (result < a || result > b);

    return result;
  }

  /**
   * Normal
   * <br> [-inf,+inf]
   */
  public double normal() {
    return Utilities.normal(1d, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Normal
   * <br> [-inf,+inf]
   */
  public double normal(final double sigma) {
    return Utilities.normal(sigma, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Normal
   * <br> [-inf,+inf]
   */
  @MiremexStandardAPI
  public double normal(@Parameter(defaultValue = "1")
    final double sigma,
    @Parameter(defaultValue = "10")
    final double mean) {
    return Utilities.normal(sigma, mean, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Normal
   * <br> [-inf,+inf]
   * @param sigma sigma parameter of normal distribution
   * @param mean mean parameter of normal distribution
   */
  public static double normal(final double sigma, final double mean, final Random rg) {
    return rg.nextGaussian() * sigma + mean;
  }

  /**
   * Normal truncated
   * @param leftLimit one limit
   * @param rightLimit other limit
   * @param mean mean param of normal distribution
   * @param sigma sigma param of normal distribution
   */
  @MiremexStandardAPI(truncated = true)
  public double normal(@Parameter(defaultValue = "8", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double leftLimit,
    @Parameter(defaultValue = "11")
    final double rightLimit,
    @Parameter(defaultValue = "10")
    final double mean,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double sigma) {
    return Utilities.normal(leftLimit, rightLimit, mean, sigma, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Normal truncated
   * @param leftLimit one limit
   * @param rightLimit other limit
   * @param mean mean param of normal distribution
   * @param sigma sigma param of normal distribution
   */
  public static double normal(double leftLimit, double rightLimit, final double mean, final double sigma, final Random rg) {
    double a, b;

    if (leftLimit > rightLimit) {
      a = rightLimit;
      b = leftLimit;
    }
    else if (leftLimit == rightLimit) {
      return leftLimit;
    }
    else {
      a = leftLimit;
      b = rightLimit;
    }

    // A sigma of 0 makes every draw equal to mean. A mean outside the limits is rejected up front;
    // otherwise the first draw returns mean.
    if (sigma == 0d) {
      if (mean < a || mean > b) {
        throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.meanOutsideLimits);
      }
    }
    double random;

    int attempts = 0;
    do {
      if (++attempts > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      random = Utilities.normal(1, 0, rg) * sigma + mean;
    }
    while (random < a || random > b);

    return random;
  }

  /**
   * Pareto
   * @param a shape parameter of Pareto distribution
   */
  public double pareto(final double a) {
    return Utilities.pareto(a, 1d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Pareto
   * @see Utilities#pareto(double)
   */
  @MiremexStandardAPI
  public double pareto(@Parameter(defaultValue = "10", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "1")
    final double b) {
    return Utilities.pareto(a, b, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Pareto
   * <br> [b,+inf]
   * @see Utilities#pareto(double)
   */
  public static double pareto(final double a, final double b, final Random rg) {
    // Inversion b * U^(-1/a) with U inside (0, 1) gives values of at least b. Example: a = 2, b =
    // 1 and U = 0.25 give 2.
    return b * Math.pow(uniform_pos(rg), -1d / a);
  }

  /**
   * PERT
   * @param minimal_value minimum parameter of PERT distribution
   * @param positive_value maximum parameter of PERT distribution
   * @param most_probable_value most probable parameter of PERT distribution
   */
  @MiremexStandardAPI(readableName = "PERT")
  public double pert(@Parameter(defaultValue = "10", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double minimal_value,
    @Parameter(defaultValue = "100")
    final double positive_value,
    @Parameter(defaultValue = "20", validator = ValidatorEnum.MODE_BETWEEN_MIN_AND_MAX)
    final double most_probable_value) {
    return Utilities.pert(minimal_value, positive_value, most_probable_value, this.getEngine()
        .getDefaultRandomGenerator());
  }

  /**
   * PERT
   * @param minimal_value minimum parameter of PERT distribution
   * @param positive_value maximum parameter of PERT distribution
   * @param most_probable_value most probable parameter of PERT distribution
   */
  public static double pert(double minimal_value, double positive_value,
                            final double most_probable_value, final Random rg) {

    // A mode above the maximum is handled by swapping the two, so the larger value becomes the
    // maximum.
    if (most_probable_value > positive_value) {
      return Utilities.pert(minimal_value, most_probable_value, positive_value, rg);
    }

    // A degenerate or reversed range returns minimal_value without sampling.
    if (minimal_value >= positive_value) {
      return minimal_value;
    }

    double range = positive_value - minimal_value;
    // alpha = 1 + 4(mode - min) / range and beta = 1 + 4(max - mode) / range, so alpha + beta is
    // always 6. Example min 10, max 100, mode 20: alpha is about 1.44 and beta about 4.56.
    double alpha = (range + 4d * (most_probable_value - minimal_value)) / range;
    double beta = (range + 4d * (positive_value - most_probable_value)) / range;

    return Utilities.beta(alpha, beta, minimal_value, positive_value, rg);
  }

  /**
   * Poisson
   * <br> [0,+inf]
   * @param a mean of Poisson distribution
   */
  @MiremexStandardAPI
  public int poisson(@Parameter(defaultValue = "1")
    final double a) {
    return Utilities.poisson(a, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Poisson truncated
   * @see Utilities#poisson(double)
   */
  @MiremexStandardAPI(truncated = true)
  public double poisson(@Parameter(defaultValue = "10", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double constantA,
    @Parameter(defaultValue = "100")
    final double constantB,
    @Parameter(defaultValue = "15")
    final double b,
    @Parameter(defaultValue = "0")
    final double locationShift,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double scaling) {
    return Utilities.poisson(constantA, constantB, b, locationShift, scaling, this.getEngine()
        .getDefaultRandomGenerator());
  }

  public static int poisson(double a, final Random rg) {
    int z = 0;
    double nu;
    // reduce large means step by step using gamma variates
    while (a > 10d) {
      int u = (int) (a * 0.875);
      nu = gammaIntegerShape(u, rg);
      if (nu >= a) {
        return z + binomial(a / nu, u - 1, rg);
      }
      z += u;
      a -= nu;
    }
    // Multiplication method for means up to 10: uniforms are multiplied until the product drops to
    // e^(-a) or below, and the number of factors minus one is Poisson(a). A mean of 0 or less
    // returns 0, because the first product is already below e^(-a) >= 1.
    double q = 1d;
    nu = Math.exp(-a);

    do {
      q *= (uniform(rg));
      z++;
    }
    while (q > nu);

    return z - 1;
  }

  public static double poisson(double constantA, double constantB,
                               double b, double locationShift, double scaling, Random rg) {
    double a, B;
    if (constantA > constantB) {
      a = constantB;
      B = constantA;
    }
    else if (constantA == constantB) {
      return constantA;
    }
    else {
      a = constantA;
      B = constantB;
    }

    if (locationShift > B && scaling >= 0d || scaling <= 0d && locationShift < a) {
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTruncationParameters);
    }
    double result;
    int i = 0;
    do {
      if (++i > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      result = Utilities.poisson(b, rg) * scaling + locationShift;
    } while (result < a || result > B);

    return result;
  }

  /**
   * Rayleigh
   * <br> [0,+inf]
   * @param a a parameter of Rayleigh distribution
   */
  public double rayleigh(final double a) {
    return Utilities.rayleigh(a, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Rayleigh
   * @see Utilities#rayleigh(double)
   */
  @MiremexStandardAPI
  public double rayleigh(@Parameter(defaultValue = "1", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "0")
    final double b) {
    return Utilities.rayleigh(a, b, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Rayleigh
   * @see Utilities#rayleigh(double)
   */
  public static double rayleigh(final double a, final double b, final Random rand) {
    // Inversion a * sqrt(-2 ln U); uniform_pos excludes U = 0.
    return a * Math.sqrt(-2 * Math.log(uniform_pos(rand))) + b;
  }

  /**
   * Triangular [AV%]
   * @param mp most likely value (modal value)
   * @param gap relative half-width of the range
   */
  @MiremexStandardAPI
  public double triangularAV(@Parameter(defaultValue = "10")
    final double mp,
    @Parameter(defaultValue = "0.1", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double gap) {
    return Utilities.triangularAV(mp, gap, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Triangular [AV%]
   */
  public static double triangularAV(final double mp, final double gap, final Random rg) {
    // For mp = 10 and gap = 0.1 the range is [9, 11]. For a negative mp the factors swap so that
    // the lower limit stays lower: mp = -10 gives [-11, -9]. mp = 0 returns 0.
    if (mp > 0d) {
      return Utilities.triangular(mp * (1d - gap), mp * (1d + gap), mp, rg);
    }
    else {
      return Utilities.triangular(mp * (1d + gap), mp * (1d - gap), mp, rg);
    }
  }

  /**
   * Triangular [A,B]
   */
  public double triangular(final double a, final double b) {
    // The mode defaults to the midpoint, which gives a symmetric triangle.
    double c = (a + b) / 2d;
    return Utilities.triangular(a, b, c, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Triangular [A,B] with mode
   * @param a lower limit
   * @param b upper limit
   * @param c modal value
   */
  @MiremexStandardAPI
  @SelectedByDefault
  public double triangular(@Parameter(defaultValue = "5", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double a,
    @Parameter(defaultValue = "25")
    final double b,
    @Parameter(defaultValue = "15", validator = ValidatorEnum.MODE_BETWEEN_MIN_AND_MAX)
    final double c) {
    return Utilities.triangular(a, b, c, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Triangular truncated
   */
  @MiremexStandardAPI(truncated = true)
  public double triangular(@Parameter(defaultValue = "7", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double constantA,
    @Parameter(defaultValue = "20")
    final double constantB,
    @Parameter(defaultValue = "5", validator = ValidatorEnum.LEFT_LESS_THAN_OR_EQUAL_TO_RIGHT_DOUBLE)
    final double left,
    @Parameter(defaultValue = "10", validator = ValidatorEnum.MODE_BETWEEN_LEFT_AND_RIGHT)
    final double mode,
    @Parameter(defaultValue = "25")
    final double right) {
    return Utilities.triangular(constantA, constantB, left, mode, right, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Triangular [A, B, C]
   */
  public static double triangular(double a, double b, double c, final Random rg) {
    // A mode above b is handled by swapping the two, so b stays the largest.
    if (c > b) {
      return triangular(a, c, b, rg);
    }

    if (a >= b) {
      return a;
    }

    // The mode is mapped onto [0, 1]. For a = 5, b = 25 and c = 15 it becomes 0.5.
    c = (c - a) / (b - a);
    return triangularSample(c, rg) * (b - a) + a;
  }

  /**
   * Triangular on [0,1] with the given mode
   */
  private static double triangularSample(final double c, final Random rg) {
    double u = uniform(rg);
    // Inverse CDF of the triangular distribution on [0, 1] with mode c: sqrt(c * u) below c, and 1
    // - sqrt((1 - u)(1 - c)) above it. Example: c = 0.5 and u = 0.125 give 0.25.
    return u < c ? Math.sqrt(c * u) : 1d - Math.sqrt((u - 1d) * (c - 1d));
  }

  /**
   * Triangular truncated
   */
  public static double triangular(double constantA, double constantB,
                                  final double left, final double mode, final double right, final Random rg) {
    double a, b;
    if (constantA > constantB) {
      a = constantB;
      b = constantA;
    }
    else {
      a = constantA;
      b = constantB;
    }

    // When [left, right] only touches [a, b] at one point, that point is returned. If there is no
    // overlap at all, an exception is thrown.
    if (left >= b || right <= a) {
      if (left == b) {
        return left;
      }
      if (right == a) {
        return right;
      }
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTriangularLimits);
    }
    if (a == b) {
      return a;
    }

    double result;
    int attempts = 0;
    do {
      if (++attempts > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      result = Utilities.triangular(left, right, mode, rg);
    }
    while (result < a || result > b);

    return result;
  }

  /**
   * Weibull
   * <br> [0,+inf]
   * @param b scale parameter of Weibull distribution
   * @param a shape parameter of Weibull distribution
   */
  public double weibull(final double b,
    final double a) {
    return Utilities.weibull(a, b, 0d, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Weibull
   * @param a shape parameter of Weibull distribution
   * @param b scale parameter of Weibull distribution
   * @param location a value specifying the location shift of the distribution.
   */
  @MiremexStandardAPI
  public double weibull(@Parameter(defaultValue = "2", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "1", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double b,
    @Parameter(defaultValue = "0")
    final double location) {
    return Utilities.weibull(a, b, location, this.getEngine().getDefaultRandomGenerator());
  }

  /**
   * Weibull truncated
   * @param constantA one limit
   * @param constantB other limit
   * @param a shape parameter
   * @param locationShift shift of the distribution
   * @param scaling scaling coefficient
   */
  @MiremexStandardAPI(truncated = true)
  public double weibull(@Parameter(defaultValue = "5", validator = ValidatorEnum.MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE)
    final double constantA,
    @Parameter(defaultValue = "9")
    final double constantB,
    @Parameter(defaultValue = "3", validator = ValidatorEnum.GREATER_THAN_ZERO_DOUBLE)
    final double a,
    @Parameter(defaultValue = "5")
    final double locationShift,
    @Parameter(defaultValue = "3", validator = ValidatorEnum.STRETCH_IS_NOT_ZERO)
    final double scaling) {
    return Utilities.weibull(constantA, constantB, a, locationShift, scaling, this.getEngine()
        .getDefaultRandomGenerator());
  }

  /**
   * Weibull
   * <br> [location,+inf]
   */
  public static double weibull(final double a, final double b, final double location, final Random rg) {
    // Inversion b * (-ln U)^(1/a) + location.
    return b * Math.pow(-Math.log(uniform_pos(rg)), 1d / a) + location;
  }

  /**
   * Weibull truncated
   */
  public static double weibull(double constantA, double constantB,
                               final double a, final double locationShift, final double scaling, final Random rg) {
    double A, B;
    if (constantA > constantB) {
      A = constantB;
      B = constantA;
    }
    else if (constantA == constantB) {
      return constantA;
    }
    else {
      A = constantA;
      B = constantB;
    }

    if (locationShift >= B && scaling >= 0d || scaling <= 0d && locationShift <= A) {
      throw new ProbabilityDistributionIllegalArgumentException(com.miremex.engine.internal.Messages.invalidTruncationParameters);
    }
    double c;
    // The sample is drawn with scale |scaling| and then mirrored by its sign, so a negative
    // scaling extends leftwards from locationShift.
    double sign = Math.signum(scaling);
    c = Math.abs(scaling);

    int attempts = 0;
    double result;
    do {
      if (++attempts > MAX_SAMPLING_ATTEMPTS) {
        throw new ProbabilityDistributionInfiniteLoopException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.samplingLimitExceeded, MAX_SAMPLING_ATTEMPTS));
      }
      result = Utilities.weibull(a, c, 0d, rg) * sign + locationShift;
    }
    while (result < A || result > B);

    return result;
  }

  //------------- End of Probability distributions methods ---------------

  /**
   * @param value the value to square
   * @return the square of the given value
   */
  public static final double sqr(final double value) {
    return value * value;
  }

  /**
   * Checks whether the passed real value is finite.
   * @param value the value to be checked
   * @return {@code true} if value is neither infinite nor NaN
   */
  public static boolean isFinite(final double value) {
    // NaN fails both comparisons, so it counts as not finite, like the infinities.
    if ((Double.NEGATIVE_INFINITY < value) && (value < Double.POSITIVE_INFINITY)) {
      return true;
    }
    return false;
  }

  /**
   * Returns a length of the given vector (x,y)
   * @param x x-coordinate of the vector
   * @param y y-coordinate of the vector
   * @return a length of the given vector (x,y)
   */
  public static final double getLength(final double x,
    final double y) {
    return Math.sqrt(x * x + y * y);
  }

  /**
   * Returns a squared length of the given vector (x,y)
   * @param x x-coordinate of the vector
   * @param y y-coordinate of the vector
   * @return a squared length of the given vector (x,y)
   */
  public static final double getLengthSq(final double x,
    final double y) {
    return x * x + y * y;
  }

  /**
   * Returns a length of the given vector (x,y,z)
   * @param x x-coordinate of the vector
   * @param y y-coordinate of the vector
   * @param z z-coordinate of the vector
   * @return a length of the given vector (x,y,z)
   */
  public static final double getLength(final double x,
    final double y,
    final double z) {
    return Math.sqrt(x * x + y * y + z * z);
  }

  /**
   * Returns a squared length of the given vector (x,y,z)
   * @param x x-coordinate of the vector
   * @param y y-coordinate of the vector
   * @param z z-coordinate of the vector
   * @return a squared length of the given vector (x,y,z)
   */
  public static final double getLengthSq(final double x,
    final double y,
    final double z) {
    return x * x + y * y + z * z;
  }

  /**
   * Returns the distance between two points p1=(x1,y1) and
   * p2=(x2,y2).
   * @param x1 x-coordinate of p1
   * @param y1 y-coordinate of p1
   * @param x2 x-coordinate of p2
   * @param y2 y-coordinate of p2
   * @return the distance between two points p1=(x1,y1) and
   * p2=(x2,y2).
   * @see #getDistanceGIS(double, double, double, double)
   */
  public static final double getDistance(final double x1,
    final double y1,
    final double x2,
    final double y2) {
    final double dx = x1 - x2;
    final double dy = y1 - y2;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Returns the distance between two points in GIS space, measured in meters.
   * @param lat1 Latitude of the point p1
   * @param lon1 Longitude of the point p1
   * @param lat2 Latitude of the point p2
   * @param lon2 Longitude of the point p2
   * @return distance between two points in meters.
   * @see #getDistance(double, double, double, double)
   * @see #createTrajectoryGIS(double, double, double, double, int)
   */
  public static double getDistanceGIS(final double lat1,
                                      final double lon1,
                                      final double lat2,
                                      final double lon2) {
    // Latitudes are made geocentric and each point becomes a unit vector. The central angle is
    // then atan2(|a x b|, a . b), which stays accurate for both tiny and nearly antipodal
    // separations, where acos of the dot product loses precision. Length.METER.fromRadians turns
    // the angle into meters using the library's earth radius.
    final double radLat1 = Math.toRadians(lat1);
    final double radLon1 = Math.toRadians(lon1);
    final double radLat2 = Math.toRadians(lat2);
    final double radLon2 = Math.toRadians(lon2);

    // first point in cartesian coordinates
    final double geoLat1 = Geo.geocentricLatitude(radLat1);
    final double cosLat1 = Math.cos(geoLat1);
    final double x1 = cosLat1 * Math.cos(radLon1);
    final double y1 = cosLat1 * Math.sin(radLon1);
    final double z1 = Math.sin(geoLat1);

    // second point in cartesian coordinates
    final double geoLat2 = Geo.geocentricLatitude(radLat2);
    final double cosLat2 = Math.cos(geoLat2);
    final double x2 = cosLat2 * Math.cos(radLon2);
    final double y2 = cosLat2 * Math.sin(radLon2);
    final double z2 = Math.sin(geoLat2);

    // length of the cross product of the two position vectors
    final double crossX = y2 * z1 - z2 * y1;
    final double crossY = z2 * x1 - x2 * z1;
    final double crossZ = x2 * y1 - y2 * x1;
    final double cross = Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);

    // angle in radians between the two positions
    final double angle = Math.atan2(cross, x2 * x1 + y2 * y1 + z2 * z1);

    return Length.METER.fromRadians(angle);
  }

  /**
   * <p>Returns the distance between two points in GIS space,
   * measured in the {@code lengthUnits} system of measurement.</p>
   * @param lat1 Latitude of the point p1
   * @param lon1 Longitude of the point p1
   * @param lat2 Latitude of the point p2
   * @param lon2 Longitude of the point p2
   * @param lengthUnits The {@link LengthUnits } in which distance should be returned
   * @return Distance between two points, measured in lengthUnits.
   * @see #getDistance(double, double, double, double)
   */
  public static double getDistanceGIS(final double lat1,
                                      final double lon1,
                                      final double lat2,
                                      final double lon2,
                                      LengthUnits lengthUnits) {
    final double distanceMeters = getDistanceGIS(lat1, lon1, lat2, lon2);
    return LengthUnits.METER.convertTo(distanceMeters, lengthUnits);
  }
 
  /**
   * Returns the distance between two points p1=(x1,y1,z1) and
   * p2=(x2,y2,z2).
   * @param x1 x-coordinate of p1
   * @param y1 y-coordinate of p1
   * @param z1 z-coordinate of p1
   * @param x2 x-coordinate of p2
   * @param y2 y-coordinate of p2
   * @param z2 z-coordinate of p2
   * @return the distance between two points p1=(x1,y1,z1) and
   * p2=(x2,y2,z2).
   */
  public static final double getDistance(final double x1,
    final double y1,
    final double z1,
    final double x2,
    final double y2,
    final double z2) {
    final double dx = x1 - x2;
    final double dy = y1 - y2;
    final double dz = z1 - z2;
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /**
   * Returns the squared distance between two points p1=(x1,y1) and
   * p2=(x2,y2).
   * @param x1 x-coordinate of p1
   * @param y1 y-coordinate of p1
   * @param x2 x-coordinate of p2
   * @param y2 y-coordinate of p2
   * @return the squared distance between two points p1=(x1,y1) and
   * p2=(x2,y2).
   */
  public static final double getDistanceSq(final double x1,
    final double y1,
    final double x2,
    final double y2) {
    final double dx = x1 - x2;
    final double dy = y1 - y2;
    return dx * dx + dy * dy;
  }

  /**
   * Returns the squared distance between two points p1=(x1,y1,z1) and
   * p2=(x2,y2,z2).
   * @param x1 x-coordinate of p1
   * @param y1 y-coordinate of p1
   * @param z1 z-coordinate of p1
   * @param x2 x-coordinate of p2
   * @param y2 y-coordinate of p2
   * @param z2 z-coordinate of p2
   * @return the squared distance between two points p1=(x1,y1,z1) and
   * p2=(x2,y2,z2).
   */
  public static final double getDistanceSq(final double x1,
    final double y1,
    final double z1,
    final double x2,
    final double y2,
    final double z2) {
    final double dx = x1 - x2;
    final double dy = y1 - y2;
    final double dz = z1 - z2;
    return dx * dx + dy * dy + dz * dz;
  }

  /**
   * Tests if the point (x3,y3) is on the line specified by the
   * other four coordinates in 2d space.
   * @param x1 x-coordinate of point 1
   * @param y1 y-coordinate of point 1
   * @param x2 x-coordinate of point 2
   * @param y2 y-coordinate of point 2
   * @param x3 x-coordinate of point 3
   * @param y3 y-coordinate of point 3
   * @return true if the point 3 is on the line specified
   * by the coordinates of point 1 and point 2; false otherwise
   */
  public static final boolean isPointOnTheSameLine(final double x1,
                                                   final double y1,
                                                   final double x2,
                                                   final double y2,
                                                   final double x3,
                                                   final double y3) {
    // Compare (y3-y1)(x2-x1) with (y2-y1)(x3-x1) using a relative tolerance
    final double product = (y3 - y1) * (x2 - x1);
    // Collinearity test by cross product, with a tolerance relative to |(y3 - y1)(x2 - x1)|. When
    // that product is 0, for example when y3 == y1 or x2 == x1, the tolerance is 0 and the test is
    // exact. If p1 == p2 both terms vanish, so every point counts as on the line. Example (0,0),
    // (1,1), (2,2): product 2, d = 2 - 2 = 0.
    final double d = product - (y2 - y1) * (x3 - x1);
    final double epsilon = 1.0e-9 * Math.abs(product);
    if ((d >= -epsilon) && (d <= epsilon)) {
      return true;
    }
    return false;
  }

  /**
   * Tests if the point (x3,y3) is located on the ray that starts with line segment (x1,y1)-(x2,y2) in 2d space.
   * @param x1 x-coordinate of point 1
   * @param y1 y-coordinate of point 1
   * @param x2 x-coordinate of point 2
   * @param y2 y-coordinate of point 2
   * @param x3 x-coordinate of point 3
   * @param y3 y-coordinate of point 3
   * @return true if the point (x3,y3) is located on the ray that starts with line segment (x1,y1)-(x2,y2); false otherwise.
   */
  public static final boolean isPointInsideRay(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3) {
    // Point is on the ray if dot(p3-p1,p2-p1)>=0 and the point lies on the same line
    final double minusX31 = x3 - x1;
    final double minusY31 = y3 - y1;
    final double minusX21 = x2 - x1;
    final double minusY21 = y2 - y1;

    // A dot product of at least 0 keeps points at or ahead of (x1,y1). Points behind the start
    // fail even when they are collinear.
    if ((minusX31 * minusX21 + minusY31 * minusY21 >= 0)) {
      if (isPointOnTheSameLine(x1, y1, x2, y2, x3, y3)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests if the point (x3,y3) is located on the line segment (x1,y1)-(x2,y2) in 2d space.
   * @param x1 x-coordinate of point 1
   * @param y1 y-coordinate of point 1
   * @param x2 x-coordinate of point 2
   * @param y2 y-coordinate of point 2
   * @param x3 x-coordinate of point 3
   * @param y3 y-coordinate of point 3
   * @return true if the point (x3,y3) is located on the line segment (x1,y1)-(x2,y2); false otherwise.
   */
  public static final boolean isPointInsideSegment(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3) {
    if (!isPointOnTheSameLine(x1, y1, x2, y2, x3, y3)) {
      return false;
    }
    final double minusX21 = x2 - x1;
    final double minusY21 = y2 - y1;
    final double minusX31 = x3 - x1;
    final double minusY31 = y3 - y1;
    double dotProduct = minusX31 * minusX21 + minusY31 * minusY21;
    // The projection onto p1->p2 must lie between 0 and |p2 - p1|^2, that is, between the two ends
    // inclusive.
    if (dotProduct >= 0 && dotProduct <= getLengthSq(minusX21, minusY21)) {
      return true;
    }
    return false;
  }

  /**
   * <p>Tests if the point (x3,y3) is located inside the rectangle
   * whose upper-left corner is at location (x1,y1) and has
   * the specified width and height.
   * <p>The point is considered to use ranges [x1, x1+width) and [y1,y1+height) to be inside the rectangle.
   * @param x1 x-coordinate of the upper-left corner of the rectangle
   * @param y1 y-coordinate of the upper-left corner of the rectangle
   * @param width width of the rectangle
   * @param height height of the rectangle
   * @param x3 x-coordinate of point 3
   * @param y3 y-coordinate of point 3
   * @return true if the point (x3,y3) is located inside the rectangle; false otherwise.
   */
  public static final boolean isPointInsideRectangle(final double x1,
    final double y1,
    final double width,
    final double height,
    final double x3,
    final double y3) {
    // Half-open: the left and top edges belong to the rectangle, the right and bottom edges do
    // not. A width or height of 0 or less contains nothing.
    if (x3 >= x1 && x3 < x1 + width && y3 >= y1 && y3 < y1 + height) {
      return true;
    }
    return false;
  }

  /**
   * Tests if the line segment (x1,y1)-(x2,y2) intersects the line
   * segment (x3,y3)-(x4,y4) in 2d space.
   * @return true if the line segment (x1,y1)-(x2,y2) intersects the line
   * segment (x3,y3)-(x4,y4); false otherwise
   */
  public static final boolean isLineIntersectingLine(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3,
    final double x4,
    final double y4) {
    return Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4);
  }

  /**
   * Tests if a ray of arbitrary length, starting at point (x1,y1) and passing through the point (x2,y2) crosses
   * the line segment (x3,y3)-(x4,y4) in 2D space.
   * @return true if the ray crosses the line segment.
   */
  public static final boolean isRayIntersectingSegment(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3,
    final double x4,
    final double y4) {
    // The segment ends must not lie strictly on the same side of the ray,
    // and the ray start must be on the proper side of the segment.
    final int oa1 = orientation(x1, y1, x2, y2, x3, y3);
    final int oa2 = orientation(x1, y1, x2, y2, x4, y4);
    if (oa1 * oa2 <= 0) {
      final int rca = Line2D.relativeCCW(x3, y3, x4, y4, x1, y1);
      if (oa1 * rca <= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the side of the ray (x1,y1)->(x2,y2) on which the point (x3,y3) lies:
   * the sign of the cross product; for collinear points, {@code -1} if the point is behind the ray start.
   */
  private static int orientation(double x1, double y1, double x2, double y2, double x3, double y3) {
    final double x21 = x2 - x1;
    final double y21 = y2 - y1;
    final double x31 = x3 - x1;
    final double y31 = y3 - y1;
    double d = x31 * y21 - y31 * x21;
    // For collinear points the dot product decides: a point at or ahead of the start gives 0 (on
    // the ray), a point behind it gives -1.
    if (d == 0) {
      d = x31 * x21 + y31 * y21;
      if (d > 0) {
        d = 0;
      }
    }
    return d < 0 ? -1 : d > 0 ? 1 : 0;
  }

  /**
   * <p>Tests if the line segment (x1,y1)-(x2,y2) intersects the
   * rectangle whose upper-left corner is at location (x3,y3) and
   * has the specified width and height in 2d space.</p>
   * @param w width of the rectangle
   * @param h height of the rectangle
   * @return true if the line segment intersects the rectangle; false otherwise
   */
  public static final boolean isLineIntersectingRectangle(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3,
    final double w,
    final double h) {
    // an end point inside the rectangle
    if (isPointInsideRectangle(x3, y3, w, h, x1, y1) || isPointInsideRectangle(x3, y3, w, h, x2, y2)) {
      // One end inside the rectangle is enough to count as intersecting.
      return true;
    }
    double rX = x3 + w;
    double rY = y3 + h;
    // the segment crosses an edge of the rectangle
    if (isLineIntersectingLine(x1, y1, x2, y2, x3, y3, rX, y3)) {
      return true;
    }
    if (isLineIntersectingLine(x1, y1, x2, y2, rX, y3, rX, rY)) {
      return true;
    }
    if (isLineIntersectingLine(x1, y1, x2, y2, x3, rY, rX, rY)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the distance from the point (x3,y3) to the line
   * (x1,y1)-(x2,y2) in 2d space.
   * @see #getNearestPointOnSegment(Point, double, double, double, double, double, double)
   */
  public static final double getDistanceFromPointToLine(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3) {
    return Line2D.ptLineDist(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Returns the squared distance from the point (x3,y3) to
   * the line (x1,y1)-(x2,y2) in 2d space.
   */
  public static final double getDistanceFromPointToLineSq(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3) {
    return Line2D.ptLineDistSq(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Returns the distance from the point (x3,y3) to the line segment
   * (x1,y1)-(x2,y2) in 2d space.
   * @see #getNearestPointOnSegment(Point, double, double, double, double, double, double)
   */
  public static final double getDistanceFromPointToSegment(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3) {
    return Line2D.ptSegDist(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Returns the squared distance from the point (x3,y3) to
   * the line segment (x1,y1)-(x2,y2) in 2d space.
   */
  public static final double getDistanceFromPointToSegmentSq(final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3) {
    return Line2D.ptSegDistSq(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Returns the distance from the point (x3,y3,z3) to the line segment
   * (x1,y1,z1)-(x2,y2,z2) in 3d space.
   * @return the distance from the point to the line segment in 3d space.
   * @see #getNearestPointOnSegment(Point, double, double, double, double, double, double, double, double, double)
   */
  public static final double getDistanceFromPointToSegment(final double x1,
    final double y1,
    final double z1,
    final double x2,
    final double y2,
    final double z2,
    final double x3,
    final double y3,
    final double z3) {
    return Math.sqrt(getDistanceFromPointToSegmentSq(x1, y1, z1, x2, y2, z2, x3, y3, z3));
  }

  /**
   * Returns the squared distance from the point (x3,y3,z3) to the line segment
   * (x1,y1,z1)-(x2,y2,z2) in 3d space.
   * @return the squared distance from the point to the line segment in 3d space.
   */
  public static final double getDistanceFromPointToSegmentSq(final double x1,
    final double y1,
    final double z1,
    final double x2,
    final double y2,
    final double z2,
    final double x3,
    final double y3,
    final double z3) {
    final double segX = x2 - x1;
    final double segY = y2 - y1;
    final double segZ = z2 - z1;
    double pX = x3 - x1;
    double pY = y3 - y1;
    double pZ = z3 - z1;

    double projection;
    // A dot product of 0 or less means the nearest point is the first end, and the result is
    // |p|^2.
    if (pX * segX + pY * segY + pZ * segZ <= 0) {
      projection = 0;
    }
    else {
      // switch to the vector from the point to the second end
      pX = segX - pX;
      pY = segY - pY;
      pZ = segZ - pZ;
      final double dot = pX * segX + pY * segY + pZ * segZ;
      if (dot <= 0) {
        projection = 0;
      }
      else {
        projection = dot * dot / (segX * segX + segY * segY + segZ * segZ);
      }
    }
    double result = pX * pX + pY * pY + pZ * pZ - projection;
    // Rounding can leave a tiny negative value; clamping keeps sqrt in the 3D distance from
    // returning NaN.
    if (result < 0) {
      result = 0.0;
    }
    return result;
  }

  /**
   * Finds the nearest point on the line segment {@code (x1,y1) <-> (x2,y2)} to the point {@code (x3,y3)}.
   * @param result Point instance filled with the coordinates of the found nearest point.
   * If null, then new Point instance will be created and returned.
   * @return Point on the line segment {@code (x1,y1) <-> (x2,y2)}, which is nearest to the point {@code (x3,y3)}.
   * @see #getDistanceFromPointToSegment(double, double, double, double, double, double)
   * @see #getNearestPointOnSegment(Point, double, double, double, double, double, double, double, double, double)
   */
  public static final Point getNearestPointOnSegment(Point result,
    final double x1,
    final double y1,
    final double x2,
    final double y2,
    final double x3,
    final double y3) {
    if (result == null) {
      // A given Point is overwritten and returned, so callers can avoid an allocation. Only x and
      // y are set in this 2D form.
      result = new Point();
    }

    final double vx = x2 - x1;
    final double vy = y2 - y1;

    final double v2x = x3 - x1;
    final double v2y = y3 - y1;

    final double vlen = getLength(vx, vy);
    final double vxn = vx / vlen;
    final double vyn = vy / vlen;
    // l is the signed length of the projection along the segment. Clamping it to [0, vlen] keeps
    // the result on the segment.
    final double l = v2x * vxn + v2y * vyn;
    if (l <= 0) {
      result.x = x1;
      result.y = y1;
    }
    else if (l >= vlen) {
      result.x = x2;
      result.y = y2;
    }
    else {
      result.x = x1 + vxn * l;
      result.y = y1 + vyn * l;
    }
    return result;
  }

  @Deprecated
  public static float[] createTrajectoryGIS(double lat1, double lon1, double lat2, double lon2, int maxTrajectoryPoints) {
    float[] trajectory = GreatCircle.greatCircle(
        (float) Math.toRadians(lon1), (float) Math.toRadians(lat1),
        (float) Math.toRadians(lon2), (float) Math.toRadians(lat2),
        maxTrajectoryPoints, true);

    // swap pairs of values produced by GreatCircle, and convert them to degrees
    for (int i = 0; i < trajectory.length; i += 2) {
      float value = trajectory[i + 1];
      trajectory[i + 1] = (float) Math.toDegrees(trajectory[i]);
      trajectory[i] = (float) Math.toDegrees(value);
    }
    return trajectory;
  }
  
  /**
   * Finds the nearest point on the line segment {@code (x1,y1,z1) <-> (x2,y2,z2)} to the point {@code (x3,y3,z3)}.
   * @param result Point instance filled with the coordinates of the found nearest point.
   * If null, then new Point instance will be created and returned.
   * @return the point on the line segment {@code (x1,y1,z1) <-> (x2,y2,z2)}, which is nearest to the point {@code (x3,y3,z3)}.
   * @see #getDistanceFromPointToSegment(double, double, double, double, double, double, double, double, double)
   * @see #getNearestPointOnSegment(Point, double, double, double, double, double, double)
   */
  public static final Point getNearestPointOnSegment(Point result,
    final double x1,
    final double y1,
    final double z1,
    final double x2,
    final double y2,
    final double z2,
    final double x3,
    final double y3,
    final double z3) {
    if (result == null) {
      result = new Point();
    }
    final double vx = x2 - x1;
    final double vy = y2 - y1;
    final double vz = z2 - z1;

    final double v2x = x3 - x1;
    final double v2y = y3 - y1;
    final double v2z = z3 - z1;

    final double vlen = getLength(vx, vy, vz);
    final double vxn = vx / vlen;
    final double vyn = vy / vlen;
    final double vzn = vz / vlen;

    final double l = v2x * vxn + v2y * vyn + v2z * vzn;
    if (l <= 0) {
      result.x = x1;
      result.y = y1;
      result.z = z1;
    }
    else if (l >= vlen) {
      result.x = x2;
      result.y = y2;
      result.z = z2;
    }
    else {
      result.x = x1 + vxn * l;
      result.y = y1 + vyn * l;
      result.z = z1 + vzn * l;
    }
    return result;
  }

  /**
   * Returns a / z, or 0 if the result is infinite or NaN
   */
  public static double zidz(final double a,
    final double z) {
    final double r = a / z;
    // zidz(1, 0) and zidz(0, 0) both return 0.
    if (Double.isNaN(r) || Double.isInfinite(r)) {
      return 0d;
    }
    return r;
  }

  /**
   * Returns a / z, or x if the result is infinite or NaN
   */
  public static double xidz(final double a,
    final double z,
    final double x) {
    final double r = a / z;
    if (Double.isNaN(r) || Double.isInfinite(r)) {
      return x;
    }
    return r;
  }

  /**
   * x if y < x
   * y otherwise
   */
  public static double limitMin(final double y,
    final double x) {
    // Returns the larger of the two; on a tie, y is returned.
    if (y < x) {
      return x;
    }
    return y;
  }

  /**
   * x if y < x
   * y otherwise
   */
  public static int limitMin(final int y,
    final int x) {
    if (y < x) {
      return x;
    }
    return y;
  }

  /**
   * y if y < x
   * x otherwise
   */
  public static double limitMax(final double y,
    final double x) {
    if (y < x) {
      return y;
    }
    return x;
  }

  /**
   * y if y < x
   * x otherwise
   */
  public static int limitMax(final int y,
    final int x) {
    if (y < x) {
      return y;
    }
    return x;
  }

  /**
   * z if y < z
   * x if y > x
   * y otherwise
   */
  public static double limit(final double z,
    final double y,
    final double x) {
    // The lower bound is checked first, so if z > x, any value below z returns z.
    if (y < z) {
      return z;
    }
    else if (y > x) {
      return x;
    }
    return y;
  }

  /**
   * z if y < z
   * x if y > x
   * y otherwise
   * @param z lower limit
   * @param y value
   * @param x upper limit
   * @return limited value
   */
  public static int limit(final int z,
    final int y,
    final int x) {
    if (y < z) {
      return z;
    }
    else if (y > x) {
      return x;
    }
    return y;
  }

  /**
   * Returns the natural logarithm of the gamma function, using the Lanczos approximation.
   * @param x positive argument
   * @return value of log(gamma(x)), or NaN for non-positive or NaN argument
   */
  public static double gammaLog(final double x) {
    if (Double.isNaN(x) || x <= 0.0) {
      return Double.NaN;
    }
    else {
      // Lanczos approximation: ln Gamma(x) = (x + 0.5) * ln t - t + 0.5 * ln(2 * pi) + ln(sum /
      // x), where t = x + g + 0.5 and g = 607/128 = 4.7421875. gammaLog(1) and gammaLog(2) both
      // come out at about 0.
      double g = 607d / 128;
      double sum = 0.0;
      // Adds c_i / (x + i) from the last coefficient down, then adds c_0 after the loop.
      for (int i = lanczosCoefficients.length - 1; i > 0; --i) {
        sum = sum + (lanczosCoefficients[i] / (x + i));
      }
      sum = sum + lanczosCoefficients[0];
      double t = x + g + 0.5;
      return ((x + 0.5) * Math.log(t)) - t + halfLogTwoPi + Math.log(sum / x);
    }
  }

  /**
   * This function emulates a step function: before
   * some time, it is 0 and, starting with that
   * time, it is height
   * @param height
   * @param time
   */
  public double step(final double height,
    final double time) {
    // At exactly time, the height is already returned.
    if (this.time() >= time) {
      return height;
    }
    return 0d;
  }

  /**
   * This function emulates a pulse: starting with start time,
   * it takes 1 (else it is 0) for the given duration of time
   * @param startTime starting time
   * @param duration duration of time
   */
  public double pulse(final double startTime,
    final double duration) {
    // Active on the half-open interval [startTime, startTime + duration).
    if ((this.time() >= startTime) && (this.time() < startTime + duration)) {
      return 1;
    }
    return 0;
  }

  /**
   * This function emulates a pulse train: starting with start time till the end time,
   * it takes 1 for the given width of time at the start of each interval, and 0 otherwise
   * @param startTime starting time
   * @param width duration of time when pulse is 1
   * @param interval period of the pulses
   * @param endTime end time
   */
  public double pulseTrain(final double startTime,
    final double width,
    double interval,
    final double endTime) {
    final double time = this.time();

    if (time < startTime || time >= endTime) {
      return 0d;
    }
    // When the width is at least the interval, the pulses merge, so the result is 1 throughout the
    // window.
    if (interval < width) {
      return 1d;
    }
    // Example start 0, width 2, interval 5: time 6 gives 6 % 5 = 1 < 2, so 1; time 3 gives 0.
    return ((time - startTime) % interval) < width ? 1 : 0;
  }

  /**
   * This function emulates a ramp: it is 0 before the start time,
   * after that it linearly grows with the given slope until the end time
   * and after that it remains constant
   * @param slope growth rate
   * @param startTime start time
   * @param endTime time at which the growth stops
   */
  public double ramp(final double slope,
    final double startTime,
    final double endTime) {
    // The third argument acts as the absolute time at which growth stops, not as a length. Slope
    // 2, start 1 and end time 4 give 2 * (4 - 1) = 6 for any time after 4.
    if (this.time() > startTime) {
      return slope * (Math.min(this.time(), endTime) - startTime);
    }
    return 0d;
  }

  /**
   * This function returns a quantised value of a model parameter.
   * That is, the returned value jumps in predefined intervals
   * @param input continuous value
   * @param interval discrete value interval
   * @return discrete value
   */
  public static double quantum(final double input,
    final double interval) {
    if (interval > 0d) {
      // The int cast truncates toward zero: quantum(7, 5) = 5 and quantum(-7, 5) = -5. An interval
      // of 0 or less returns the input unchanged.
      return interval * ((int) (input / interval));
    }
    return input;
  }

  /**
   * Returns the root-mean-square deviation between the piecewise linear function given by the data set
   * and the table function over the common range of their arguments.
   * The table function must use linear interpolation and the data set must have strictly increasing x values.
   * @param ds dataset
   * @param chart table function
   * @return root-mean-square deviation, or 0 if the functions have no common range
   */
  public static double difference(final DataSet ds, final TableFunction chart) {
    checkIncreasingX(ds);
    checkLinearInterpolation(chart);
    if (ds.size() == 0) {
      return 0;
    }
    double[] xArray = chart.getArguments();
    if (xArray.length == 0) {
      return 0;
    }
    int length = ds.size();
    // Only the common range [x0, xn] is compared. No overlap, or a single shared point, gives 0.
    double x0 = Math.max(ds.getX(0), xArray[0]);
    double xn = Math.min(ds.getX(length - 1), xArray[xArray.length - 1]);
    if (x0 >= xn) {
      return 0;
    }
    double[] yArray = chart.getValues();
    double x, y0, y1;
    // The walk starts at x0, the later of the two first arguments. The function that starts
    // earlier is interpolated there, so that y0 (data set) and y1 (table function) are both known
    // at x.
    if (ds.getX(0) > xArray[0]) {
      x = ds.getX(0);
      y0 = ds.getY(0);
      y1 = Double.NaN;
      for (int i = 1; i < xArray.length; i++) {
        if (xArray[i] >= x) {
          y1 = interpolateLinear(x, xArray[i - 1], yArray[i - 1], xArray[i], yArray[i]);
          break;
        }
      }
    }
    else if (xArray[0] > ds.getX(0)) {
      x = xArray[0];
      y1 = yArray[0];
      y0 = Double.NaN;
      for (int i = 1; i < ds.size(); i++) {
        if (ds.getX(i) >= x) {
          y0 = interpolateLinear(x, ds.getX(i - 1), ds.getY(i - 1), ds.getX(i), ds.getY(i));
          break;
        }
      }
    }
    else {
      x = xArray[0];
      y0 = ds.getY(0);
      y1 = yArray[0];
    }
    // A NaN left here means the other function has no argument at or after x, which is treated
    // like having no common range.
    if (Double.isNaN(y1) || Double.isNaN(y0)) {
      return 0;
    }
    // integrate the squared difference over the merged set of arguments
    double rms = 0;
    int i = 0;
    int ii = 0;
    // Merge walk over both argument lists. Arguments at or before x are skipped, the nearer next
    // argument becomes nextX, and the other function is interpolated there. On each step the
    // difference is linear from a to b, so its square integrates exactly to (a*a + a*b + b*b) * dx
    // / 3. For a = 0, b = 3 and dx = 1 that is 3, which matches the integral of (3t)^2 over [0,
    // 1].
    while (i < length && ii < xArray.length) {
      if (x < xn) {
        double nextX = 0, nextY0 = 0, nextY1 = 0;
        double dataSetX = ds.getX(i);
        if (dataSetX <= x) {
          i++;
          continue;
        }
        double chartX = xArray[ii];
        if (chartX <= x) {
          ii++;
          continue;
        }
        if (dataSetX < chartX) {
          nextX = dataSetX;
          nextY0 = ds.getY(i);
          nextY1 = interpolateLinear(dataSetX, x, y1, chartX, yArray[ii]);
          i++;
        }
        else if (chartX < dataSetX) {
          nextX = chartX;
          nextY1 = yArray[ii];
          nextY0 = interpolateLinear(chartX, x, y0, dataSetX, ds.getY(i));
          ii++;
        }
        else {
          nextX = dataSetX;
          nextY0 = ds.getY(i);
          nextY1 = yArray[ii];
          i++;
          ii++;
        }
        double a = y1 - y0;
        double b = nextY1 - nextY0;
        rms += (a * (a + b) + b * b) * (nextX - x) / 3.0;
        x = nextX;
        y0 = nextY0;
        y1 = nextY1;
      }
      else {
        break;
      }
    }
    // Divides the integral by the length of the common range and takes the square root, which
    // gives the root-mean-square difference.
    return Math.sqrt(rms / (xn - x0));
  }

  /**
   * Returns the root-mean-square deviation between the piecewise linear functions given by two data sets
   * over the common range of their arguments.
   * Both data sets must have strictly increasing x values.
   * @return root-mean-square deviation, or 0 if the data sets have no common range
   */
  public static double difference(final DataSet ds1, final DataSet ds2) {
    checkIncreasingX(ds1);
    checkIncreasingX(ds2);
    if (ds1.size() == 0) {
      return 0;
    }
    if (ds2.size() == 0) {
      return 0;
    }
    int n = ds1.size();
    int m = ds2.size();
    double x0 = Math.max(ds1.getX(0), ds2.getX(0));
    double xn = Math.min(ds1.getX(n - 1), ds2.getX(m - 1));
    if (x0 >= xn) {
      return 0;
    }
    double x, y0, y1;
    if (ds1.getX(0) > ds2.getX(0)) {
      x = ds1.getX(0);
      y0 = ds1.getY(0);
      y1 = Double.NaN;
      for (int i = 1; i < m; i++) {
        if (ds2.getX(i) >= x) {
          y1 = interpolateLinear(x, ds2.getX(i - 1), ds2.getY(i - 1), ds2.getX(i), ds2.getY(i));
          break;
        }
      }
    }
    else if (ds2.getX(0) > ds1.getX(0)) {
      x = ds2.getX(0);
      y1 = ds2.getY(0);
      y0 = Double.NaN;
      for (int i = 1; i < n; i++) {
        if (ds1.getX(i) >= x) {
          y0 = interpolateLinear(x, ds1.getX(i - 1), ds1.getY(i - 1), ds1.getX(i), ds1.getY(i));
          break;
        }
      }
    }
    else {
      x = ds1.getX(0);
      y0 = ds1.getY(0);
      y1 = ds2.getY(0);
    }
    if (Double.isNaN(y1) || Double.isNaN(y0)) {
      return 0;
    }
    // integrate the squared difference over the merged set of arguments
    double rms = 0;
    int i = 0;
    int ii = 0;
    // Same exact piecewise-linear integration as difference(DataSet, TableFunction), with ds1 in
    // the role of y0 and ds2 in the role of y1.
    while (i < n && ii < m) {
      if (x < xn) {
        double nextX = 0, nextY0 = 0, nextY1 = 0;
        double x1dot = ds1.getX(i);
        if (x1dot <= x) {
          i++;
          continue;
        }
        double x2dot = ds2.getX(ii);
        if (x2dot <= x) {
          ii++;
          continue;
        }
        if (x1dot < x2dot) {
          nextX = x1dot;
          nextY0 = ds1.getY(i);
          nextY1 = interpolateLinear(x1dot, x, y1, x2dot, ds2.getY(ii));
          i++;
        }
        else if (x2dot < x1dot) {
          nextX = x2dot;
          nextY1 = ds2.getY(ii);
          nextY0 = interpolateLinear(x2dot, x, y0, x1dot, ds1.getY(i));
          ii++;
        }
        else {
          nextX = x1dot;
          nextY0 = ds1.getY(i);
          nextY1 = ds2.getY(ii);
          i++;
          ii++;
        }
        double a = y1 - y0;
        double b = nextY1 - nextY0;
        rms += (a * (a + b) + b * b) * (nextX - x) / 3.0;
        x = nextX;
        y0 = nextY0;
        y1 = nextY1;
      }
      else {
        break;
      }
    }
    return Math.sqrt(rms / (xn - x0));
  }

  /**
   * Checks that x values of the data set are strictly increasing
   * @param ds
   */
  private static void checkIncreasingX(final DataSet ds) {
    if (ds.size() == 0) {
      return;
    }
    double x0 = ds.getX(0);
    int length = ds.size();
    for (int i = 1; i < length; i++) {
      double xn = ds.getX(i);
      // Equal x values are rejected too. interpolateLinear divides by x1 - x0, and the merge walk
      // relies on a strict order.
      if (xn <= x0) {
        throw new RuntimeException(com.miremex.engine.internal.Messages.nonIncreasingArguments);
      }
      x0 = xn;
    }
  }

  /**
   * Checks that the table function uses linear interpolation.
   * @param chart table function to check
   */
  private static void checkLinearInterpolation(final TableFunction chart) {
    if (chart.getInterpolationType() != TableFunction.INTERPOLATION_LINEAR) {
      throw new RuntimeException(com.miremex.engine.internal.Messages.nonLinearInterpolation);
    }
  }

  /**
   * Returns the four quadrant inverse tangent, computed approximately
   * @param y
   * @param x
   */
  public static double atan2fast(double y, double x) {
    // The arguments are narrowed to float before the table lookup, so precision is below that of
    // Math.atan2.
    return Atan2Lookup.atan2((float) y, (float) x);
  }

  // linear interpolation
  private static double interpolateLinear(double xarg, double x0, double y0, double x1, double y1) {
    double k = (xarg - x0);
    double l = (x1 - x0);
    return y0 + (y1 - y0) * k / l;
  }

  /**
   * The field is resolved on the class of the first agent only. Class.getField finds public
   * fields, inherited ones included, and every agent must have it or the read fails with
   * fieldReadError. getDouble widens any numeric primitive field; other field types fail. An empty
   * list returns 0 before any lookup, so a misspelled name goes unnoticed then.
   */
  static double sumField(final AgentList<?> agentList, final String fieldName, final String condition) {
    if (agentList.isEmpty()) {
      return 0;
    }

    // obtain field
    double r = 0;
    Field fld = null;
    Agent agent = agentList.iterator().next();
    try {
      fld = agent.getClass().getField(fieldName);
      if (!Modifier.isPublic(fld.getModifiers())) {
        fld.setAccessible(true);
      }
    }
    catch (Exception ex) {
      throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldNotFound, sumFieldLabel, fieldName));
    }

    // get condition
    Field cond = null;
    // The condition must name a boolean field; agents where it is false are skipped.
    if (condition != null) {
      try {
        cond = agent.getClass().getField(condition);
        if (!Modifier.isPublic(cond.getModifiers())) {
          cond.setAccessible(true);
        }
      }
      catch (Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldNotFound, sumFieldLabel, condition));
      }
    }

    for (final Agent a : agentList) {
      if (cond != null) {
        try {
          if (cond.getBoolean(a) == false) {
            continue;
          }
        }
        catch (final Exception ex) {
          throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldReadError, sumFieldLabel, condition));
        }
      }
      try {
        r += fld.getDouble(a);
      }
      catch (final Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldReadError, sumFieldLabel, fieldName));
      }
    }

    // free field
    if (fld != null && fld.isAccessible()) {
      fld.setAccessible(false);
    }
    if (cond != null && cond.isAccessible()) {
      cond.setAccessible(false);
    }
    return r;
  }

  static double sumField(final AgentList<?> agentList, final String fieldName) {
    return sumField(agentList, fieldName, null);
  }

  /**
   * Returns the average of the given field over the agents in the list
   * for which the condition field is true (or over all agents if there is no condition).
   */
  static double averageField(final AgentList<?> agentList, final String fieldName, final String condition) {
    if (agentList.isEmpty()) {
      return 0;
    }

    // obtain field
    double r = 0;
    int count = 0;
    Field fld = null;
    Agent agent = agentList.iterator().next();
    try {
      fld = agent.getClass().getField(fieldName);
      if (!Modifier.isPublic(fld.getModifiers())) {
        fld.setAccessible(true);
      }
    }
    catch (Exception ex) {
      throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldNotFound, averageFieldLabel, fieldName));
    }

    // get condition
    Field cond = null;
    if (condition != null) {
      try {
        cond = agent.getClass().getField(condition);
        if (!Modifier.isPublic(cond.getModifiers())) {
          cond.setAccessible(true);
        }
      }
      catch (Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldNotFound, averageFieldLabel, condition));
      }
    }

    for (final Agent a : agentList) {
      if (cond != null) {
        try {
          if (cond.getBoolean(a) == false) {
            continue;
          }
        }
        catch (final Exception ex) {
          throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldReadError, averageFieldLabel, condition));
        }
      }
      try {
        r += fld.getDouble(a);
        count++;
      }
      catch (final Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldReadError, averageFieldLabel, fieldName));
      }
    }

    // free field
    if (fld != null && fld.isAccessible()) {
      fld.setAccessible(false);
    }
    if (cond != null && cond.isAccessible()) {
      cond.setAccessible(false);
    }
    // If no agent passes the condition, the result is 0.
    if (count != 0) {
      return r / count;
    }
    return 0d;
  }

  static double averageField(final AgentList<?> agentList, final String fieldName) {
    return averageField(agentList, fieldName, null);
  }

  /**
   * Returns the minimum of the given field in the agent list
   */
  static double minField(final AgentList<?> agentList, final String fieldName, final String condition) {
    // An empty list, or one where no agent passes the condition, yields +Infinity.
    double min = Double.POSITIVE_INFINITY;
    if (agentList.isEmpty()) {
      return min;
    }

    // obtain field
    Field fld = null;
    Agent agent = agentList.iterator().next();
    try {
      fld = agent.getClass().getField(fieldName);
      if (!Modifier.isPublic(fld.getModifiers())) {
        fld.setAccessible(true);
      }
    }
    catch (Exception ex) {
      throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldNotFound, minFieldLabel, fieldName));
    }

    // get condition
    Field cond = null;
    if (condition != null) {
      try {
        cond = agent.getClass().getField(condition);
        if (!Modifier.isPublic(cond.getModifiers())) {
          cond.setAccessible(true);
        }
      }
      catch (Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldNotFound, minFieldLabel, condition));
      }
    }

    for (final Agent a : agentList) {
      if (cond != null) {
        try {
          if (cond.getBoolean(a) == false) {
            continue;
          }
        }
        catch (final Exception ex) {
          throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldReadError, minFieldLabel, condition));
        }
      }
      try {
        double temp = fld.getDouble(a);
        if (temp < min) {
          min = temp;
        }
      }
      catch (final Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldReadError, minFieldLabel, fieldName));
      }
    }

    // free field
    if (fld != null && fld.isAccessible()) {
      fld.setAccessible(false);
    }
    if (cond != null && cond.isAccessible()) {
      cond.setAccessible(false);
    }
    return min;
  }

  static double minField(final AgentList<?> agentList, final String fieldName) {
    return minField(agentList, fieldName, null);
  }

  /**
   * Returns the maximum of the given field in the agent list
   */
  static double maxField(final AgentList<?> agentList, final String fieldName, final String condition) {
    // An empty list, or one where no agent passes the condition, yields -Infinity.
    double max = Double.NEGATIVE_INFINITY;
    if (agentList.isEmpty()) {
      return max;
    }

    // obtain field
    Field fld = null;
    Agent agent = agentList.iterator().next();
    try {
      fld = agent.getClass().getField(fieldName);
      if (!Modifier.isPublic(fld.getModifiers())) {
        fld.setAccessible(true);
      }
    }
    catch (Exception ex) {
      throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldNotFound, maxFieldLabel, fieldName));
    }

    // get condition
    Field cond = null;
    if (condition != null) {
      try {
        cond = agent.getClass().getField(condition);
        if (!Modifier.isPublic(cond.getModifiers())) {
          cond.setAccessible(true);
        }
      }
      catch (Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldNotFound, maxFieldLabel, condition));
      }
    }

    for (final Agent a : agentList) {
      if (cond != null) {
        try {
          if (cond.getBoolean(a) == false) {
            continue;
          }
        }
        catch (final Exception ex) {
          throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldReadError, maxFieldLabel, condition));
        }
      }
      try {
        double temp = fld.getDouble(a);
        if (temp > max) {
          max = temp;
        }
      }
      catch (final Exception ex) {
        throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.fieldReadError, maxFieldLabel, fieldName));
      }
    }

    // free field
    if (fld != null && fld.isAccessible()) {
      fld.setAccessible(false);
    }
    if (cond != null && cond.isAccessible()) {
      cond.setAccessible(false);
    }
    return max;
  }

  static double maxField(final AgentList<?> agentList, final String fieldName) {
    return maxField(agentList, fieldName, null);
  }

  /**
   * Count elements in collection that have their boolean condition field set to true.
   * If condition is null, count all elements.
   * @param agentList to count in
   * @param condition name of boolean field
   * @return number of elements in collection that have their boolean condition field set to true.
   */
  static int countField(final AgentList<?> agentList, final String condition) {
    // A null condition counts every agent without reflection, even when the list is empty.
    if (condition == null) {
      return agentList.size();
    }
    if (agentList.isEmpty()) {
      return 0;
    }

    int count = 0;

    // get condition
    Field cond;
    try {
      Agent agent = agentList.iterator().next();
      cond = agent.getClass().getField(condition);
      if (!Modifier.isPublic(cond.getModifiers())) {
        cond.setAccessible(true);
      }
    }
    catch (Exception ex) {
      throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldNotFound, countFieldLabel, condition));
    }

    try {
      for (final Agent a : agentList) {
        if (cond.getBoolean(a)) {
          count++;
        }
      }
    }
    catch (final Exception ex) {
      throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.conditionFieldReadError, countFieldLabel, condition));
    }

    // free field
    if (cond != null && cond.isAccessible()) {
      cond.setAccessible(false);
    }
    return count;
  }

  /**
   * Given a {@code modelTimeInTimeUnits} in the {@code timeUnits} units
   * returns this time expressed in model time units
   * @param modelTimeInTimeUnits
   * @param timeUnits
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double toModelTime(final double modelTimeInTimeUnits, final TimeUnits timeUnits) {
    return timeUnits.convertTo(modelTimeInTimeUnits, this.getEngine().getTimeUnit());
  }

  /**
   * Converts the given model time interval into the given {@code timeUnits}
   * @param modelTime
   * @param timeUnits
   */
  public double toTimeUnits(final double modelTime, final TimeUnits timeUnits) {
    return this.getEngine().getTimeUnit().convertTo(modelTime, timeUnits);
  }

  /**
   * Given a {@code rateInRateUnits} in the {@code rateUnits} units
   * returns this rate expressed in model time units
   * @param rateInRateUnits
   * @param rateUnits
   */
  @MireMexInternalCodegenAPI
  public double toModelRate(final double rateInRateUnits, final RateUnits rateUnits) {
    return rateInRateUnits * this.getEngine().getTimeUnit().modifier(rateUnits.getTimeUnits());
  }

  /**
   * Converts the given rate in model time units into the given {@code rateUnits}
   * @param modelRate
   * @param rateUnits
   */
  @MireMexInternalCodegenAPI
  public double toRateUnits(final double modelRate, final RateUnits rateUnits) {
    return modelRate / this.getEngine().getTimeUnit().modifier(rateUnits.getTimeUnits());
  }

  /**
   * One thousandth part of a second
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double millisecond() {
    // With minutes as the model time unit, this is 1 / 60,000.
    return 1.0 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Second (one sixtieth of a minute)
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double second() {
    return 1000.0 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Minute (one sixtieth of an hour)
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double minute() {
    return 60000.0 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Hour (one twenty-fourth of a day)
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double hour() {
    return 3600000.0 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Day
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double day() {
    // With hours as the model time unit, this is 86,400,000 / 3,600,000 = 24.
    return 8.64E7 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Week (seven days)
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double week() {
    return 6.048E8 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Month (30 days)
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double month() {
    // Always 30 days, whatever the calendar month.
    return 2.592E9 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  /**
   * Year (365 days)
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.MTU)
  public double year() {
    // Always 365 days; leap years are not considered.
    return 3.1536E10 / this.getEngine().getTimeUnit().toMilliseconds();
  }

  @MireMexInternalAPI
  static String describeLink(final Object link) {
    if (link instanceof LinkToAgent) {
      Agent agent = ((LinkToAgent) link).getConnectedAgent();
      return agent != null ? agent.getFullName() : com.miremex.engine.internal.Messages.noConnectedAgent;

    }
    else if (link instanceof LinkToAgentCollection) {
      final List<?> agents = ((LinkToAgentCollection) link).getConnections();
      if (agents.isEmpty()) {
        return com.miremex.engine.internal.Messages.noConnectedAgent;
      }
      final StringBuilder result = new StringBuilder();
      result.append(agents.size()).append(": [");
      // At most two names are shown: five connections print as "5: [a, b, ...]".
      final int n = Math.min(2, agents.size());
      for (int i = 0; i < n; i++) {
        if (i > 0) {
          result.append(", ");
        }
        result.append(((Agent) agents.get(i)).getFullName());
      }
      result.append(agents.size() <= 2 ? "]" : ", ...]");
      return result.toString();
    }
    return String.valueOf(link);
  }

  /**
   * Method is designed to give brief information about the given {@code obj}.
   * This method can return <code>null</code> if there is no sense to output any information
   * about the object.
   * The particular information returned by this method depends on the object type. For numbers
   * it returns their string representation, e.g. "1.5". For objects of classes derived from
   * {@code Collection} or {@code Map} it returns a number of items in it. For {@code Agent}s
   * returns {@code toString()}, cropped up to five lines if it is bigger.
   * @param obj Object to print information about
   * @return Brief information about an object.
   */
  public static String briefInfoOn(final Object obj) {
    if (obj == null) {
      return null;
    }
    // Checks run in order and the first match wins; for example, Collection is tested before
    // AgentList.
    if (obj instanceof Double) {
      return format(((Double) obj).doubleValue());
    }
    else if (obj instanceof Integer) {
      return format(((Integer) obj).intValue());
    }
    else if (obj instanceof Long) {
      return format(((Long) obj).longValue());
    }
    else if (obj instanceof java.util.Date) {
      return format((java.util.Date) obj);
    }
    else if (obj instanceof Color) {
      final Color color = (Color) obj;
      final String constantName = ColorConstants.intColorConstantToString(color.getRGB());
      if (constantName != null) {
        return constantName;
      }
      return "(" + color.getAlpha() + "," + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
    }
    else if (obj instanceof Agent) {
      final String s = obj.toString();
      int fifthLine = 0;
      int pos = s.indexOf('\n');
      // Looks for the fifth line break. Text with fewer than five breaks is returned whole; text
      // with seven lines keeps its first five, with "..." appended.
      while ((pos >= 0) && (++fifthLine < 5)) {
        pos = s.indexOf('\n', pos + 1);
      }
      if (pos < 0) {
        return s;
      }
      // For CRLF line ends, the '\r' before the cut is dropped as well.
      if (pos >= 1 && s.charAt(pos - 1) == '\r') {
        pos--;
      }
      return s.substring(0, pos) + "...";
    }
    else if (obj instanceof LinkToAgent || obj instanceof LinkToAgentCollection) {
      return describeLink(obj);
    }
    else if (obj.getClass().isArray()) {
      return "[" + Array.getLength(obj) + "]";
    }
    else if (obj instanceof Collection) {
      return "{" + ((Collection<?>) obj).size() + "}";
    }
    else if (obj instanceof Map) {
      return "{" + ((Map<?, ?>) obj).size() + "}";
    }
    else if (obj instanceof AgentList) {
      return "{" + ((AgentList<?>) obj).size() + "}";
    }
    else if (obj instanceof HyperArray) {
      double x[] = ((HyperArray) obj).getData();
      if (x.length == 1) {
        return "[ " + format(x[0]) + " ]";
      }
      else {
        return "[ " + format(x[0]) + ", " + format(x[1]) + (x.length > 2 ? " ... ]" : " ]");
      }
    }
    else if (obj instanceof EventOriginator) {
      final EventOriginator originator = (EventOriginator) obj;
      if (originator.getRest() < Double.POSITIVE_INFINITY) {
        return format(originator.getRest());
      }
      // null means nothing is scheduled (the rest time is infinite), so no information is shown.
      return null;
    }
    else if (obj instanceof Schedule) {
      final Schedule schedule = (Schedule) obj;
      return Schedule.formatValue(schedule.getValue()) + com.miremex.engine.internal.Messages.scheduleNextValueSeparator + Utilities.format(schedule.getTimeoutToNextValue());
    }
    else if (obj instanceof DataSet) {
      final DataSet ds = (DataSet) obj;
      final int size = ds.size();
      String result = format(size) + com.miremex.engine.internal.Messages.samplesSuffix;
      if (size > 0) {
        result += " ...[" + format(ds.getX(size - 1)) + ", " + format(ds.getY(size - 1)) + ']';
      }
      return result;
    }
    else if (obj instanceof StatisticsContinuous) {
      final StatisticsContinuous stats = (StatisticsContinuous) obj;
      final int count = stats.count();
      String result = format(count) + com.miremex.engine.internal.Messages.samplesSuffix;
      if (count > 0) {
        result += " [" +
                  format(stats.min()) + "..." + format(stats.max()) + "]. " + com.miremex.engine.internal.Messages.meanLabel + '=' + format(stats.mean());
      }
      return result;
    }
    else if (obj instanceof StatisticsDiscrete) {
      final StatisticsDiscrete stats = (StatisticsDiscrete) obj;
      final int count = stats.count();
      String result = format(count) + com.miremex.engine.internal.Messages.samplesSuffix;
      if (count > 0) {
        result += " [" +
                  format(stats.min()) + "..." + format(stats.max()) + "]. " + com.miremex.engine.internal.Messages.meanLabel + '=' + format(stats.mean());
      }
      return result;
    }
    else if (obj instanceof HistogramData) {
      final HistogramData stats = (HistogramData) obj;
      final int count = stats.count();
      String result = format(count) + com.miremex.engine.internal.Messages.samplesSuffix;
      if (count > 0) {
        result += " [" +
                  format(stats.min()) + "..." + format(stats.max()) + "]. " + com.miremex.engine.internal.Messages.meanLabel + '=' + format(stats.mean());
      }
      return result;
    }
    else if (obj instanceof Histogram2DData) {
      final Histogram2DData stats = (Histogram2DData) obj;
      return " " + stats.getNumberOfXIntervals() + "x" + stats.getNumberOfYIntervals() + ": [" +
        format(stats.getYMin()) + "..." + format(stats.getYMax()) + "] x [" +
        format(stats.getXMin()) + "..." + format(stats.getXMax()) + "]";
    }
    else if (obj instanceof CustomDistribution) {
      return ((CustomDistribution) obj).describe();
    }
    String result = obj.toString();
    final int lb = result.indexOf("\n");
    if (lb > 0) {
      result = result.substring(0, lb);
    }
    // Only the first line is kept, at most 30 characters of it. Longer text keeps 29 characters
    // plus "...", 32 characters in total.
    final int maxLength = 30;
    if (result.length() > maxLength) {
      result = result.substring(0, maxLength - 1) + "...";
    }
    return result;
  }

  @MireMexInternalAPI
  public static String inspectOfLink_xjal(final Object link) {
    if (link instanceof LinkToAgent) {
      final Agent agent = ((LinkToAgent) link).getConnectedAgent();
      return agent != null ? agent.getFullName() : com.miremex.engine.internal.Messages.noConnectedAgent;

    }
    else if (link instanceof LinkToAgentCollection) {
      final List<?> agents = ((LinkToAgentCollection) link).getConnections();
      if (agents.isEmpty()) {
        return com.miremex.engine.internal.Messages.noConnectedAgent;
      }
      final StringBuilder result = new StringBuilder();
      // Lists at most 10 connections, then "...".
      final int MAX_NUMBER_OF_ENTRIES = 10;
      result.append(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.connectionsHeader, agents.size()));
      int i = 0;
      for (final Object item : agents) {
        appendItem(result, i, item);
        if (++i == MAX_NUMBER_OF_ENTRIES) {
          break;
        }
      }
      if (agents.size() > MAX_NUMBER_OF_ENTRIES) {
        result.append("...").append(EngineUtilities.LINE_SEPARATOR);
      }
      return result.toString();
    }
    return String.valueOf(link);
  }

  public static String inspectOf(final Object obj) {
    if (obj == null) {
      return "null";
    }
    if (obj instanceof Double) {
      return format(((Double) obj).doubleValue());
    }
    if (obj instanceof Integer) {
      return format(((Integer) obj).intValue());
    }
    if (obj instanceof Long) {
      return format(((Long) obj).longValue());
    }
    if (obj instanceof java.util.Date) {
      return format((java.util.Date) obj);
    }
    if (obj instanceof Color) {
      final Color color = (Color) obj;
      final String constantName = ColorConstants.intColorConstantToString(color.getRGB());
      if (constantName != null) {
        return constantName;
      }
      return "(" + color.getAlpha() + "," + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
    }
    if (obj instanceof Agent) {
      return obj.toString();
    }
    if (obj instanceof LinkToAgent || obj instanceof LinkToAgentCollection) {
      return inspectOfLink_xjal(obj);
    }
    if (obj.getClass().isArray()) {
      final int size = Array.getLength(obj);
      final StringBuilder builder = new StringBuilder();
      builder.append(size).append(com.miremex.engine.internal.Messages.elementsHeader);
      // Lists at most ten elements, then "...".
      final int n = Math.min(10, size);
      for (int i = 0; i < n; i++) {
        final Object item = Array.get(obj, i);
        appendItem(builder, i, item);
      }
      if (size > 10) {
        builder.append("...").append(EngineUtilities.LINE_SEPARATOR);
      }
      return builder.toString();
    }
    if (obj instanceof Collection) {
      final Collection<?> collection = (Collection<?>) obj;
      final StringBuilder builder = new StringBuilder();
      builder.append(collection.size()).append(com.miremex.engine.internal.Messages.elementsHeader);
      int i = 0;
      for (final Object item : collection) {
        appendItem(builder, i, item);
        if (++i == 10) {
          break;
        }
      }
      if (collection.size() > 10) {
        builder.append("...").append(EngineUtilities.LINE_SEPARATOR);
      }
      return builder.toString();
    }
    if (obj instanceof Map) {
      final Map<?, ?> map = (Map<?, ?>) obj;
      final StringBuilder builder = new StringBuilder();
      builder.append(map.size()).append(com.miremex.engine.internal.Messages.entriesHeader);
      int i = 0;
      for (final Map.Entry<?, ?> item : map.entrySet()) {
        builder.append(briefInfoOn(item.getKey())).append(" -> ").append(briefInfoOn(item.getValue())).append(
                EngineUtilities.LINE_SEPARATOR);
        if (++i == 10) {
          break;
        }
      }
      if (map.size() > 10) {
        builder.append("...").append(EngineUtilities.LINE_SEPARATOR);
      }
      return builder.toString();
    }

    if (obj instanceof AgentList) {
      final AgentList<?> list = (AgentList<?>) obj;
      final StringBuilder builder = new StringBuilder();
      boolean hasProperties = false;
      final Class<?> actualClass = list.getClass();
      // Only custom AgentList classes are examined for properties; AgentArrayList and
      // AgentLinkedHashSet print just their elements.
      if (!AgentArrayList.class.equals(actualClass) && !AgentLinkedHashSet.class.equals(actualClass)) {
        // custom agent list class: show its public numeric properties
        builder.append(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.agentListHeader, list.size())).append(EngineUtilities.LINE_SEPARATOR);
        // Public instance methods without parameters that return int or double are invoked and
        // shown as properties. getDeclaredMethods returns them in no defined order, and each
        // invocation runs whatever that method does. Failures skip the method; only ThreadDeath is
        // rethrown.
        for (final Method method : actualClass.getDeclaredMethods()) {
          try {
            final int m = method.getModifiers();
            if (Modifier.isStatic(m) || !Modifier.isPublic(m) || method.getParameterTypes().length > 0) {
              continue;
            }
            String value = null;
            if (int.class.equals(method.getReturnType())) {
              value = Utilities.format(((Integer) method.invoke(list)).intValue());
            }
            else if (double.class.equals(method.getReturnType())) {
              value = Utilities.format(((Double) method.invoke(list)).doubleValue());
            }
            else {
              continue;
            }
            builder.append(method.getName()).append(": ").append(value).append(EngineUtilities.LINE_SEPARATOR);
            hasProperties = true;
          }
          catch (final Throwable t) {
            EngineUtilities.rethrowThreadDeath(t);
          }
        }
        if (!hasProperties) {
          // If no property was found, the header is discarded and the plain agent-count header is
          // used instead.
          builder.setLength(0);
        }
      }

      if (hasProperties) {
        builder.append(com.miremex.engine.internal.Messages.agentListElementsLabel).append(EngineUtilities.LINE_SEPARATOR);
      }
      else {
        builder.append(list.size()).append(com.miremex.engine.internal.Messages.agentsHeader);
      }
      int i = 0;
      for (final Object item : list) {
        appendItem(builder, i, item);
        if (++i == 10) {
          break;
        }
      }
      if (list.size() > 10) {
        builder.append("...").append(EngineUtilities.LINE_SEPARATOR);
      }
      return builder.toString();
    }

    if (obj instanceof HyperArray) {
      return obj.toString();
    }

    if (obj instanceof EventOriginator) {
      final EventOriginator originator = (EventOriginator) obj;
      if (originator.getRest() < Double.POSITIVE_INFINITY) {
        return com.miremex.engine.internal.Messages.nextEventPrefix + format(originator.getRest());
      }
      return com.miremex.engine.internal.Messages.noEventScheduled;
    }
    return obj.toString();
  }

  private static void appendItem(final StringBuilder builder, final int i, final Object item) {
    final String itemInfo = briefInfoOn(item);
    builder.append(i).append(": ");
    // Item text spanning several lines starts on its own line after the index.
    if (EngineUtilities.containsLineBreak(itemInfo)) {
      builder.append(EngineUtilities.LINE_SEPARATOR);
    }
    builder.append(itemInfo).append(EngineUtilities.LINE_SEPARATOR);
  }

  /**
   * Returns full name of an Agent.
   * @param agent agent you want to obtain name
   * @return Agent's full name, or null if agent is null
   */
  public static String getFullName(final Agent agent) {
    if (agent != null) {
      return agent.getFullName();
    }
    return null;
  }

  /**
   * Returns name of an Agent.
   * @param agent whom we want to obtain name
   * @return Agent's name, or null if agent is null
   */
  public static String getName(final Agent agent) {
    if (agent != null) {
      return agent.getName();
    }
    return null;
  }

  /**
   * Copies text to system clipboard.
   * @param text the text to be copied to clipboard
   */
  public void copyToClipboard(final String text) {
    this.getExperimentHost().copyToClipboard(text);
  }

  /**
   * Copies a table to the system clipboard. Throws a RuntimeException
   * when it can't access the system clipboard (for example in Headless mode)
   * @param rows the table data to be copied to clipboard, as a list of rows
   */
  @Deprecated
  public static void copyToClipboard(final List<List<Object>> rows) {
    copyToClipboard(rows, null);
  }

  /**
   * Copies a table to the system clipboard. Throws a RuntimeException
   * when it can't access the system clipboard (for example in Headless mode)
   * @param rows the table data to be copied to clipboard, as a list of rows
   * @param typeTags if specified, types of the columns in the "rows" parameter
   */
  @MireMexInternalAPI
  public static void copyToClipboard(final List<List<Object>> rows, final List<Integer> typeTags) {
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new TableTransferable(rows, typeTags), null);
    }
    catch (final HeadlessException hEx) {
      throw new RuntimeException(com.miremex.engine.internal.Messages.clipboardUnavailable, hEx);
    }
  }

  public static String format(final double value) {
    if (value == Double.NEGATIVE_INFINITY) {
      return "-Infinity";
    }
    if (value == Double.POSITIVE_INFINITY) {
      return "+Infinity";
    }
    if (Double.isNaN(value)) {
      return "Not a Number";
    }
    // Magnitudes above 9,999,999,999, or nonzero ones below 0.001, switch to scientific notation:
    // 12,345,678,901 gives "1.235E10" and 0.0005 gives "5E-4". Other values are grouped with up to
    // three decimals, so 1234.56789 gives "1,234.568".
    if (Math.abs(value) > 9999999999d || Math.abs(value) < 0.001 && value != 0d) {
      return scientificDecimalFormat.get().format(value);
    }
    return groupedDecimalFormat.get().format(value);
  }

  public static String format(final double value, final IUnits<?> units) {
    String result = format(value);
    // Units are appended only to finite values; infinities and NaN print without them.
    if (Double.isFinite(value)) {
      result += " : " + units.getName();
    }
    return result;
  }

  public static String format(final int value) {
    // 1234567 gives "1,234,567".
    return integerDecimalFormat.get().format(value);
  }

  public static String format(final long value) {
    return integerDecimalFormat.get().format(value);
  }

  static int parseInt(String string) throws ParseException {
    // Grouping separators are accepted, so "1,234" gives 1234. Parsing stops at the first
    // character it cannot use, and the value is truncated to int.
    return integerDecimalFormat.get().parse(string).intValue();
  }

  public static String format(final java.util.Date date) {
    if (date == null) {
      return "null";
    }
    return dateTimeFormat.get().format(date);
  }

  /**
   * Returns string representation of week day.
   * @param day week day constant (SUNDAY, MONDAY, ..., SATURDAY)
   * @param fullName pass <code>true</code> for full name (e.g. "Sunday"), <code>false</code> for the abbreviated one (e.g. "Sun")
   * @return string representation of the week day.
   */
  public static String formatDayOfWeek(final int day, final boolean fullName) {
    // day is a Calendar constant from 1 to 7; index 0 of the symbol arrays is not a weekday. Names
    // are English regardless of locale.
    return fullName ? weekdayNames[day] : shortWeekdayNames[day];
  }

  /**
   * Returns string representation of month.
   * @param month month constant (JANUARY, FEBRUARY, ..., DECEMBER)
   * @param fullName pass <code>true</code> for full name (e.g. "February"), <code>false</code> for the abbreviated one (e.g. "Feb")
   * @return string representation of the month.
   */
  public static String formatMonth(final int month, final boolean fullName) {
    // month is 0-based, as with the JANUARY to DECEMBER constants; names are English.
    return fullName ? monthNames[month] : shortMonthNames[month];
  }

  /**
   * String representation of lengthUnits.
   * @return String representation of {@code lengthUnits}
   */
  public static String formatLengthUnits(LengthUnits lengthUnits, final boolean fullName) {
    return lengthUnits.formatName(fullName);
  }

  /**
   * Returns a string that represents the amount (given in cubic meters) in the given amount units,
   * followed by the units name
   * @param amount
   * @param amountUnits
   */
  public static String formatAmountUnits(final double amount, final AmountUnits amountUnits) {
    return format(AmountUnits.CUBIC_METER.convertTo(amount, amountUnits)) + " " + amountUnits.getName();
  }

  /**
   * Returns a string that represents the flow rate (given in cubic meters per second) in the given flow rate units,
   * followed by the units name
   * @param flowRate
   * @param flowRateUnits
   */
  public static String formatFlowRateUnits(final double flowRate, final FlowRateUnits flowRateUnits) {
   return format(FlowRateUnits.CUBIC_METER_PER_SECOND.convertTo(flowRate, flowRateUnits)) + " " + flowRateUnits.getName();
  }

  /**
   * Returns a string that represents the length (given in meters) in the given length units,
   * followed by the units name
   * @param length
   * @param lengthUnits
   */
  public static String formatLengthUnits(final double length, final LengthUnits lengthUnits) {
    return format(LengthUnits.METER.convertTo(length, lengthUnits)) + " " + lengthUnits.getName();
  }

  /**
   * Returns a string that represents the speed (given in meters per second) in the given speed units,
   * followed by the units name
   * @param speed
   * @param speedUnits
   */
  public static String formatSpeedUnits(final double speed, final SpeedUnits speedUnits) {
    return format(SpeedUnits.MPS.convertTo(speed, speedUnits)) + " " + speedUnits.getName();
  }

  public static String format(final boolean value) {
    return String.valueOf(value);
  }

  public static String format(final char value) {
    return String.valueOf(value);
  }

  /**
   * Returns a string representation of a model time interval.
   * E.g.
   * interval <code>day() * 2 + hour() * 3 + minute() * 5 + second() * 7</code> would be formatted as <code>2 day(s) 3h 5'7"</code>
   * @param interval
   */
  public String formatTimeInterval(double interval) {
    if (interval == Double.POSITIVE_INFINITY) {
      return "+Infinity";
    }
    if (interval == Double.NEGATIVE_INFINITY) {
      return "-Infinity";
    }
    if (Double.isNaN(interval)) {
      return "Not a Number";
    }
    String dtStr = "";
    if (interval < 0) {
      interval = -interval;
      dtStr += "-";
    }
    // Each field is truncated: 90 seconds gives dmin 1 and dsec 30, printed as 1'30". Anything
    // under one second prints "0", and a negative interval gets a leading "-".
    int dday = (int) (interval / this.day());
    int dhour = (int) (interval % this.day() / this.hour());
    int dmin = (int) (interval % this.hour() / this.minute());
    int dsec = (int) (interval % this.minute() / this.second());
    if (dday == 0 && dhour == 0 && dmin == 0 && dsec == 0) {
      return "0";
    }
    if (dday > 0) {
      dtStr += format(dday) + " day(s)";
      if (dhour > 0 || dmin > 0 || dsec > 0) {
        dtStr += " ";
      }
    }
    if (dhour > 0) {
      dtStr += format(dhour) + "h";
      if (dmin > 0 || dsec > 0) {
        dtStr += " ";
      }
    }
    // Minutes and seconds are printed together whenever either is nonzero: 2 hours and 5 seconds
    // give 2h 0'5".
    if (dmin > 0 || dsec > 0) {
      dtStr += format(dmin) + "'" + format(dsec) + "\"";
    }
    return dtStr;
  }

  private static MarkupSegmentLine toLineSegment(MarkupSegmentLineDescriptor descriptor) {
     return new MarkupSegmentLine(descriptor.sx, descriptor.sy, descriptor.sz, descriptor.ex, descriptor.ey, descriptor.ez);
  }
  private static MarkupSegmentArc toArcSegment(MarkupSegmentArcDescriptor descriptor) {
    if (descriptor.simplifiedConstructor) {
      return new MarkupSegmentArc(
          descriptor.sx, descriptor.sy, descriptor.sz, descriptor.ex, descriptor.ey, descriptor.ez,
          descriptor.sAngle, descriptor.eAngle, descriptor.seRatio);
    } else {
      return new MarkupSegmentArc(
          descriptor.sx, descriptor.sy, descriptor.sz, descriptor.ex, descriptor.ey, descriptor.ez,
          descriptor.sAngle, descriptor.eAngle, descriptor.seRatio,
          descriptor.sArcCenterX, descriptor.sArcCenterY, descriptor.sArcRadius, descriptor.sArcStartAngle, descriptor.sArcAngle,
          descriptor.eArcCenterX, descriptor.eArcCenterY, descriptor.eArcRadius, descriptor.eArcStartAngle, descriptor.eArcAngle);
    }
  }

  @MireMexInternalCodegenAPI
  public static MarkupSegment[] convertMarkupSegmentDescriptors_xjal(final MarkupSegmentDescriptor[] src) {
    return src == null ? null : Arrays.stream(src).map(descriptor -> toSegment(descriptor)).toArray(MarkupSegment[]::new);
  }
  @MireMexInternalCodegenAPI
  private static MarkupSegment toSegment(final MarkupSegmentDescriptor descriptor) {
    Objects.requireNonNull(descriptor, "Internal error, segment descriptor must not be null");
    if (descriptor instanceof MarkupSegmentLineDescriptor) {
      return toLineSegment((MarkupSegmentLineDescriptor) descriptor);
    } else  if (descriptor instanceof MarkupSegmentArcDescriptor) {
      return toArcSegment((MarkupSegmentArcDescriptor) descriptor);
    } else {
      throw new RuntimeException("Internal error: unknown MarkupSegemnt type");
    }
  }

  @MireMexInternalAPI
  public static String getCanonicalPath(File file) {
    // Falls back from the canonical path to the absolute path to the raw path. Any Throwable other
    // than ThreadDeath is swallowed at each step.
    String r = null;
    try {
      r = file.getCanonicalPath();
    }
    catch (Throwable t) {
      EngineUtilities.rethrowThreadDeath(t);
    }
    if (r == null) {
      try {
        r = file.getAbsolutePath();
      }
      catch (Throwable t) {
        EngineUtilities.rethrowThreadDeath(t);
      }
      if (r == null) {
        r = file.getPath();
      }
    }
    r = r != null && EngineUtilities.detectPlatformCode() == EngineUtilities.PLATFORM_CODE_A ? r.toLowerCase() : r;
    return r;
  }

  @MireMexInternalAPI
  public static String findExistingFile(String result) {
    File file = new File(result);
    // If the path does not exist, the bare file name is tried relative to the working directory.
    // Its canonical path is returned when that file exists; otherwise the original string is
    // returned.
    if (!file.exists()) {
      file = new File(file.getName());
      if (file.exists()) {
        result = getCanonicalPath(file);
      }
    }
    return result;
  }

  public static String formatLongitude(final double lon) {
    double longitude = AbstractShapeGISMap.normalizeLongitude(lon);
    StringBuilder sb = new StringBuilder(20);
    // Exactly 0 gets the west name; formatLatitude likewise gives 0 the south name.
    sb.append(longitude > 0 ? eastName : westName);
    double ld = Math.abs(longitude);

    int deg = (int) ld;
    sb.append(deg).append(degreeSymbol);
    // 10.25 degrees gives 10 degrees, 15 minutes, and 0 seconds printed as "00" by secondsFormat.
    // Minutes below 10 are zero-padded by hand.
    ld = (ld - deg) * 60;
    int min = (int) ld;
    if (min < 10) {
      sb.append('0');
    }
    sb.append(min).append('\'');
    ld = (ld - min) * 60;
    synchronized (secondsFormat) {
      sb.append(secondsFormat.format(ld)).append('"');
    }
    return sb.toString();
  }

  public static String formatLatitude(final double lat) {
    StringBuilder sb = new StringBuilder(20);
    sb.append(lat > 0 ? northName : southName);
    double ld = Math.abs(lat);

    int deg = (int) ld;
    sb.append(deg).append(degreeSymbol);
    ld = (ld - deg) * 60;
    int min = (int) ld;
    if (min < 10) {
      sb.append('0');
    }
    sb.append(min).append('\'');
    ld = (ld - min) * 60;
    synchronized (secondsFormat) {
      sb.append(secondsFormat.format(ld)).append('"');
    }
    return sb.toString();
  }

  public static String formatGeoHeading(double angle) {
    double degrees = Math.toDegrees(angle);

    // Offsetting by half a sector centres each name on its direction. With 16 names, 100 degrees
    // becomes 111.25, floor(111.25 / 22.5) = 4, which is the east name. -10 degrees becomes 1.25,
    // which is the north name, and is printed as 350 degrees. The input angle is in radians.
    double angle2 = (degrees + halfRhumbAngle) % 360.;
    if (angle2 < 0) {
      angle2 += 360.;
    }
    int index = (int) Math.floor(angle2 / rhumbAngle);

    double angle3 = degrees % 360.;
    if (angle3 < 0) {
      angle3 += 360.;
    }

    // The modulo keeps the index inside the array should rounding ever push it up to the array
    // length.
    return Math.round(angle3) + degreeSymbol + " " + rhumbNames[index % rhumbNames.length];
  }

  /**
   * String representation of layoutType.
   * @deprecated Use {@link LayoutType#formatName()} instead.
   * @param layoutType one of {@code LayoutType} enum values or {@code null}
   * @return the string representation of {@code layoutType}
   */
  @Deprecated
  public static String layoutTypeToString(LayoutType layoutType) {
    return layoutType != null ? layoutType.formatName() : com.miremex.engine.internal.Messages.manualLayoutName;
  }

  public static double dirToAngle(CellDirection dir) {
    return dir.getAngle();
  }

  public static double toLatitude(int degrees, int minutes, double seconds, boolean North) {
    double latitude = (minutes + seconds / 60.) / 60. + degrees;
    if (!North) {
      latitude = -latitude;
    }
    // The result is clamped to [-90, 90]; toLongitude normalizes instead of clamping.
    return Math.max(-90., Math.min(90, latitude));
  }

  public static double toLongitude(int degrees, int minutes, double seconds, boolean East) {
    double longitude = (minutes + seconds / 60.) / 60. + degrees;
    if (!East) {
      longitude = -longitude;
    }
    return AbstractShapeGISMap.normalizeLongitude(longitude);
  }

  /**
   * Creates a date with the specified year, month and day at midnight 00:00:00.000
   * @param year
   * @param month
   * @param day
   */
  public static java.util.Date toDate(final int year, final int month, final int day) {
    return toDate(year, month, day, 0, 0, 0);
  }

  /**
   * Creates a date with the specified date and time.
   * Month constants JANUARY, FEBRUARY, MARCH, etc. can be used.
   * @param year date
   * @param month date
   * @param day of the month date
   * @param hourOfDay time
   * @param minute time
   * @param second time
   */
  public static java.util.Date toDate(final int year, final int month, final int day, final int hourOfDay, final int minute, final int second) {
    return new java.util.Date(toDateInMillis(year, month, day, hourOfDay, minute, second));
  }

  /**
   * Parses date string data according to the given format - see java.text.SimpleDateFormat for the reference
   * @param format
   * @param data
   * @return parsed java date; an error is thrown if date cannot be parsed with the given format.
   */
  public static java.util.Date toDate(final String format, final String data) {
    try {
      // A new formatter is built per call because SimpleDateFormat is not thread-safe. It uses the
      // default locale and the JVM default time zone, not EngineSettings.timeZone. Every failure,
      // including a bad pattern, is wrapped.
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      return sdf.parse(data);
    }
    catch (Exception e) {
      throw EngineUtilities.wrapRuntimeErrorFormatted(e, "Date parsing error: %s. Please refer to the java-doc for the date format. ", new Object[] {data});
    }
  }

  /**
   * Returns a date in the nearest future after {@code baseDate} satisfying the given calendar field value range.
   * @param baseDate date to start search from
   * @param calendarField Calendar constant of the field
   * @param minValue minimum value of the field
   * @param maxValue maximum value of the field
   */
  public static java.util.Date getDateWithTimeNextTo(final java.util.Date baseDate, final int calendarField, final int minValue, final int maxValue) {
    return new java.util.Date(UtilitiesCommon.getDateWithTimeNextTo(baseDate.getTime(), calendarField, minValue, maxValue, calendarLocal.get()));
  }

  public static long toDateInMillis(final int year, final int month, final int day, final int hourOfDay,
    final int minute, final int second) {
    Calendar c = calendarLocal.get();
    // Calendar.set does not touch the millisecond field, which would otherwise keep a value from
    // an earlier use of the shared calendar, so it is cleared. The default Calendar is lenient:
    // month 12 rolls over into January of the next year, and day 0 becomes the last day of the
    // previous month.
    c.set(year, month, day, hourOfDay, minute, second);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /**
   * Creates URL object
   * @param address
   * @return URL
   */
  @MireMexInternalCodegenAPI
  public static URL createURL_xjal(final String address) {
    // null and empty addresses are rejected before URL parsing.
    if ((address == null) || (address.length() == 0)) {
      throw new IllegalArgumentException(com.miremex.engine.internal.Messages.emptyUrl);
    }
    try {
      return new URL(address);
    }
    catch (final MalformedURLException ex) {
      throw new RuntimeException(SharedUtils.formatSafe(com.miremex.engine.internal.Messages.malformedUrl, address), ex);
    }
  }

  @MireMexInternalCodegenAPI
  public static void prepareBeforeExperimentStart_xjal(Class<?> nearModelClass) {
    EngineUtilities.setApplicationIcon();
    try {
      // Class.forName loads and initializes the class named by the encoded text. Any failure is
      // ignored; only ThreadDeath is rethrown.
      Class.forName(new EncodedText(new long[] {
          -5384857005436602019L, 97646890591281203L,
          -1361763440410203364L, 431505740816194733L,
          2201008879944541884L
      }).toString());
    }
    // loading failure is ignored
    catch (Throwable ignore) {
      EngineUtilities.rethrowThreadDeath(ignore);
    }
  }

  /**
   * Returns {@code arr2} if {@code replace} is true, or if {@code replaceIfNotEmpty} is true and {@code arr2}
   * is not empty; otherwise returns the concatenation of {@code arr1} and {@code arr2}.
   */
  @MireMexInternalCodegenAPI
  public static int[] joinArrays_xjal(final boolean replace, final boolean replaceIfNotEmpty, final int[] arr1, final int[] arr2) {
    // Concatenates when neither flag asks for replacement, or when replaceIfNotEmpty is set but
    // arr2 is empty. Replacement returns arr2 itself, not a copy.
    if (!replace && (!replaceIfNotEmpty || arr2.length == 0)) {
      final int[] cmbArr = new int[arr1.length + arr2.length];
      System.arraycopy(arr1, 0, cmbArr, 0, arr1.length);
      System.arraycopy(arr2, 0, cmbArr, arr1.length, arr2.length);
      return cmbArr;
    }
    else {
      return arr2;
    }
  }

  /**
   * Rounds a real number to the nearest integer value.
   * @param value real number.
   * @return int
   */
  public static int roundToInt(final double value) {
    // floor(value + 0.5) rounds halves up toward +infinity: 2.5 gives 3 and -2.5 gives -2. Values
    // outside the int range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE in the cast.
    return (int) Math.floor(value + 0.5);
  }

  private static void initializePowersOfTen() {
    // 2 * offset + 1 slots hold the negative powers, 10^0 and the positive powers. Reciprocals are
    // taken of exact powers, so 1e-3 is computed as 1/1000.
    powersOfTen = new double[2*powersOfTenOffset+1];
    double value = 1;
    for (int i = 1; i <= powersOfTenOffset; i++) {
      value *= 10;
      powersOfTen[powersOfTenOffset + i] = value;
      powersOfTen[powersOfTenOffset - i] = 1/value;
    }
    powersOfTen[powersOfTenOffset] = 1.;
  }

  /**
   * Rounds a real number to the given decimal place.
   * @param value real number.
   * @param digitsAfterPoint decimal place number
   * @return double
   */
  public static double roundToDecimal(final double value, final int digitsAfterPoint) {
    // Digit counts from -10 to 10 use the table, and any other count falls back to Math.pow.
    // Example: 1.2345 with 2 digits gives floor(123.45 + 0.5) / 100 = 1.23. With -2 digits, 1234
    // gives floor(12.34 + 0.5) / 0.01 = 1200.
    double factor = digitsAfterPoint + powersOfTenOffset;
    if (factor >= 0 && factor < powersOfTen.length) {
      factor = powersOfTen[(int)factor];
    } else {
     factor = Math.pow(10, digitsAfterPoint);
    }
    return Math.floor(value * factor + 0.5) / (factor);
  }

  @MireMexLegacyAPI
  public static int getPerformanceParallelWorkersCount_xjal() {
      return EngineUtilities.getParallelWorkersCount();
  }

  @MireMexInternalAPI
  public static String toStringAlignedNameValues(final int minimumFieldWidth, final Object... values) {
    int fieldWidth = minimumFieldWidth;
    // Names sit at even indices and values at odd ones. The field width is max(minimumFieldWidth,
    // longest name) + 2, so the values line up: names "a" and "bcd" with a minimum of 0 give width
    // 5, and "a:" is followed by four spaces.
    for (int i = 0; i < values.length; i+=2) {
      fieldWidth = Math.max(fieldWidth, String.valueOf(values[i]).length());
    }
    fieldWidth += 2;

    StringBuilder result = new StringBuilder((minimumFieldWidth + 6) * values.length);
    int i;
    for(i = 0; i < values.length; i+=2) {
      String name = String.valueOf(values[i]);
      result.append(name).append(':');
      int curLen = name.length();
      while (curLen < fieldWidth) {
        result.append(' ');
        curLen++;
      }
      result.append(briefInfoOn(values[i+1])).append(EngineUtilities.LINE_SEPARATOR);
    }
    return result.toString();
  }
}
