package com.miremex.engine;

import java.util.Calendar;

/**
 * Time units. The base is the millisecond; months and years have the average length used for
 * fixed-length conversion (30 and 365 days) and are added on the calendar where dates matter.
 */
public enum TimeUnits implements IUnits<TimeUnits> {
    /** milliseconds */
    MILLISECOND(1L, Calendar.MILLISECOND, "ms", "milliseconds", true),
    /** seconds */
    SECOND(1000L, Calendar.SECOND, "s", "seconds", true),
    /** minutes */
    MINUTE(60_000L, Calendar.MINUTE, "min", "minutes", true),
    /** hours */
    HOUR(3_600_000L, Calendar.HOUR_OF_DAY, "hr", "hours", true),
    /** days */
    DAY(86_400_000L, Calendar.DAY_OF_MONTH, "day", "days", true),
    /** weeks */
    WEEK(7 * 86_400_000L, Calendar.WEEK_OF_YEAR, "wk", "weeks", true),
    /** months */
    MONTH(30 * 86_400_000L, Calendar.MONTH, "mn", "months", false),
    /** years */
    YEAR(365 * 86_400_000L, Calendar.YEAR, "yr", "years", false);

    private final long millis;
    private final int calendarConstant;
    private final String shortName;
    private final String fullName;
    private final boolean fixedLength;

    TimeUnits(long millis, int calendarConstant, String shortName, String fullName, boolean fixedLength) {
        this.millis = millis;
        this.calendarConstant = calendarConstant;
        this.shortName = shortName;
        this.fullName = fullName;
        this.fixedLength = fixedLength;
    }

    /**
     * Returns the (average) length of one unit in milliseconds
     */
    public long toMilliseconds() {
        return millis;
    }

    /**
     * Returns true if all units have one length (false for months and years)
     */
    public boolean isFixedLength() {
        return fixedLength;
    }

    /**
     * Returns the {@link Calendar} field of these units
     */
    public int getCalendarConstant() {
        return calendarConstant;
    }

    /**
     * Returns the units of the given {@link Calendar} field
     * @throws IllegalArgumentException for a field that has no units
     */
    public static TimeUnits fromCalendarConstant(int calendarField) {
        switch (calendarField) {
            case Calendar.MILLISECOND: return MILLISECOND;
            case Calendar.SECOND: return SECOND;
            case Calendar.MINUTE: return MINUTE;
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY: return HOUR;
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK_IN_MONTH: return DAY;
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH: return WEEK;
            case Calendar.MONTH: return MONTH;
            case Calendar.YEAR: return YEAR;
            default:
                throw new IllegalArgumentException(String.valueOf(calendarField));
        }
    }

    /**
     * Returns the (average) length of one unit in milliseconds, the base of time units
     */
    @Override
    public double toBase() {
        return millis;
    }

    /**
     * Returns how many of the given units one of these units holds
     */
    public double modifier(TimeUnits units) {
        return (double) millis / units.millis;
    }

    /**
     * Returns the short name of the units
     */
    @Override
    public String getName() {
        return shortName;
    }

    /**
     * Returns the full or the short name of the units
     */
    public String formatName(boolean fullName) {
        return fullName ? this.fullName : shortName;
    }
}
