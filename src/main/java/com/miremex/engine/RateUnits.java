package com.miremex.engine;

/**
 * Rate units (events per time unit). The base is the rate per second.
 * Each constant knows how many events per second one unit holds, and converts through that base.
 */
public enum RateUnits implements IUnits<RateUnits> {
    /** per millisecond */
    PER_MILLISECOND(1000, "per ms", "per millisecond", TimeUnits.MILLISECOND),
    /** per second */
    PER_SECOND(1, "per s", "per second", TimeUnits.SECOND),
    /** per minute */
    PER_MINUTE(1.0 / 60, "per min", "per minute", TimeUnits.MINUTE),
    /** per hour */
    PER_HOUR(1.0 / 3600, "per hr", "per hour", TimeUnits.HOUR),
    /** per day */
    PER_DAY(1.0 / 86400, "per day", "per day", TimeUnits.DAY),
    /** per week */
    PER_WEEK(1.0 / 604800, "per wk", "per week", TimeUnits.WEEK),
    /** per month */
    PER_MONTH(1.0 / (86400 * 30), "per mn", "per month", TimeUnits.MONTH),
    /** per year */
    PER_YEAR(1.0 / (86400 * 365), "per yr", "per year", TimeUnits.YEAR);

    private final double factor;
    private final String shortName;
    private final String fullName;
    private final TimeUnits timeUnits;

    RateUnits(double factor, String shortName, String fullName, TimeUnits timeUnits) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
        this.timeUnits = timeUnits;
    }

    /**
     * Returns how many events per second one unit holds
     */
    @Override
    public double toBase() {
        return factor;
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

    /**
     * Returns the time units the rate is counted per
     */
    public TimeUnits getTimeUnits() {
        return timeUnits;
    }
}
