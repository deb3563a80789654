package com.miremex.engine;

/**
 * Amount units of fluid or bulk material. The base is the cubic metre.
 * Each constant knows how many cubic metres one unit holds, and converts through that base.
 */
public enum AmountUnits implements IUnits<AmountUnits> {
    /** liters */
    LITER(0.001, "l", "liters"),
    /** oil barrels */
    OIL_BARREL(0.158987294928, "bbl", "oil barrels"),
    /** cubic meters */
    CUBIC_METER(1, "m3", "cubic meters"),
    /** kilograms */
    KILOGRAM(0.001, "kg", "kilograms"),
    /** tons */
    TON(1, "t", "tons");

    private final double factor;
    private final String shortName;
    private final String fullName;

    AmountUnits(double factor, String shortName, String fullName) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
    }

    /**
     * Returns how many cubic metres one unit holds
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
