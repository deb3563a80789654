package com.miremex.engine;

/**
 * Speed units. The base is the metre per second.
 * Each constant knows how many metres per second one unit holds, and converts through that base.
 */
public enum SpeedUnits implements IUnits<SpeedUnits> {
    /** meters per second */
    MPS(1, "mps", "meters per second", LengthUnits.METER, TimeUnits.SECOND),
    /** kilometers per hour */
    KPH(1000.0 / 3600, "kph", "kilometers per hour", LengthUnits.KILOMETER, TimeUnits.HOUR),
    /** feet per second */
    FPS(0.3048, "fps", "feet per second", LengthUnits.FOOT, TimeUnits.SECOND),
    /** feet per minute */
    FPM(0.3048 / 60, "fpm", "feet per minute", LengthUnits.FOOT, TimeUnits.MINUTE),
    /** miles per hour */
    MPH(1609.344 / 3600, "mph", "miles per hour", LengthUnits.MILE, TimeUnits.HOUR),
    /** knots */
    KN(1852.0 / 3600, "kn", "knots", LengthUnits.NAUTICAL_MILE, TimeUnits.HOUR);

    private final double factor;
    private final String shortName;
    private final String fullName;
    private final LengthUnits lengthUnits;
    private final TimeUnits timeUnits;

    SpeedUnits(double factor, String shortName, String fullName, LengthUnits lengthUnits, TimeUnits timeUnits) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
        this.lengthUnits = lengthUnits;
        this.timeUnits = timeUnits;
    }

    /**
     * Returns how many metres per second one unit holds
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
     * Returns the length units of the numerator
     */
    public LengthUnits getLengthUnits() {
        return lengthUnits;
    }

    /**
     * Returns the time units of the denominator
     */
    public TimeUnits getTimeUnits() {
        return timeUnits;
    }
}
