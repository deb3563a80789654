package com.miremex.engine;

/**
 * Angle units. The base is the radian.
 * Each constant knows how many radians one unit holds, and converts through that base.
 */
public enum AngleUnits implements IUnits<AngleUnits> {
    /** turns */
    TURN(2 * Math.PI, "turn", "turns"),
    /** radians */
    RADIAN(1, "rad", "radians"),
    /** degrees */
    DEGREE(Math.PI / 180, "deg", "degrees");

    private final double factor;
    private final String shortName;
    private final String fullName;

    AngleUnits(double factor, String shortName, String fullName) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
    }

    /**
     * Returns how many radians one unit holds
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
