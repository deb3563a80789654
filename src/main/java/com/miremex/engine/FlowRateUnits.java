package com.miremex.engine;

/**
 * Flow rate units. The base is the cubic metre per second.
 * Each constant knows how many cubic metres per second one unit holds, and converts through that base.
 */
public enum FlowRateUnits implements IUnits<FlowRateUnits> {
    /** liters per second */
    LITER_PER_SECOND(0.001, "l/s", "liters per second"),
    /** oil barrels per second */
    OIL_BARREL_PER_SECOND(0.158987294928, "bbl/s", "oil barrels per second"),
    /** cubic meters per second */
    CUBIC_METER_PER_SECOND(1, "m3/s", "cubic meters per second"),
    /** kilograms per second */
    KILOGRAM_PER_SECOND(0.001, "kg/s", "kilograms per second"),
    /** tons per second */
    TON_PER_SECOND(1, "t/s", "tons per second");

    private final double factor;
    private final String shortName;
    private final String fullName;

    FlowRateUnits(double factor, String shortName, String fullName) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
    }

    /**
     * Returns how many cubic metres per second one unit holds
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
