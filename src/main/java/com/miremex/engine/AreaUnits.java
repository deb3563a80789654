package com.miremex.engine;

/**
 * Area units. The base is the square metre.
 * Each constant knows how many square metres one unit holds, and converts through that base.
 */
public enum AreaUnits implements IUnits<AreaUnits> {
    /** square millimeters */
    SQ_MILLIMETER(1e-6, "sq. mm", "square millimeters"),
    /** square centimeters */
    SQ_CENTIMETER(1e-4, "sq. cm", "square centimeters"),
    /** square meters */
    SQ_METER(1, "sq. m", "square meters"),
    /** square kilometers */
    SQ_KILOMETER(1e6, "sq. km", "square kilometers"),
    /** square inches */
    SQ_INCH(0.0254 * 0.0254, "sq. in", "square inches"),
    /** square feet */
    SQ_FOOT(0.3048 * 0.3048, "sq. ft", "square feet"),
    /** square yards */
    SQ_YARD(0.9144 * 0.9144, "sq. yd", "square yards"),
    /** square miles */
    SQ_MILE(1609.344 * 1609.344, "sq. mi", "square miles"),
    /** square nautical miles */
    SQ_NAUTICAL_MILE(1852.0 * 1852.0, "sq. nmi", "square nautical miles");

    private final double factor;
    private final String shortName;
    private final String fullName;

    AreaUnits(double factor, String shortName, String fullName) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
    }

    /**
     * Returns how many square metres one unit holds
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
