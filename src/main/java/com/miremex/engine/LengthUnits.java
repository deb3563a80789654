package com.miremex.engine;

/**
 * Length units. The base is the metre.
 * Each constant knows how many metres one unit holds, and converts through that base.
 */
public enum LengthUnits implements IUnits<LengthUnits> {
    /** millimeters */
    MILLIMETER(0.001, "mm", "millimeters"),
    /** centimeters */
    CENTIMETER(0.01, "cm", "centimeters"),
    /** meters */
    METER(1, "m", "meters"),
    /** kilometers */
    KILOMETER(1000, "km", "kilometers"),
    /** inches */
    INCH(0.0254, "in", "inches"),
    /** feet */
    FOOT(0.3048, "ft", "feet"),
    /** yards */
    YARD(0.9144, "yd", "yards"),
    /** miles */
    MILE(1609.344, "mi", "miles"),
    /** nautical miles */
    NAUTICAL_MILE(1852, "nmi", "nautical miles");

    private final double factor;
    private final String shortName;
    private final String fullName;

    LengthUnits(double factor, String shortName, String fullName) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
    }

    /**
     * Returns how many metres one unit holds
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
}
