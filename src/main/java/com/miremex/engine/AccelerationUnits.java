package com.miremex.engine;

/**
 * Acceleration units. The base is the metre per second squared.
 * Each constant knows how many metres per second squared one unit holds, and converts through that base.
 */
public enum AccelerationUnits implements IUnits<AccelerationUnits> {
    /** meters per second squared */
    MPS_SQ(1, "mps2", "meters per second squared"),
    /** feet per second squared */
    FPS_SQ(0.3048, "fps2", "feet per second squared");

    private final double factor;
    private final String shortName;
    private final String fullName;

    AccelerationUnits(double factor, String shortName, String fullName) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
    }

    /**
     * Returns how many metres per second squared one unit holds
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
