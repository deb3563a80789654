package com.miremex.engine;

/**
 * Rotation speed units. The base is the radian per second.
 * Each constant knows how many radians per second one unit holds, and converts through that base.
 */
public enum RotationSpeedUnits implements IUnits<RotationSpeedUnits> {
    /** rotations per minute */
    RPM(2 * Math.PI / 60, "rpm", "rotations per minute"),
    /** radians per second */
    RAD_PER_SECOND(1, "rad/s", "radians per second"),
    /** degrees per second */
    DEG_PER_SECOND(Math.PI / 180, "deg/s", "degrees per second");

    private final double factor;
    private final String shortName;
    private final String fullName;

    RotationSpeedUnits(double factor, String shortName, String fullName) {
        this.factor = factor;
        this.shortName = shortName;
        this.fullName = fullName;
    }

    /**
     * Returns how many radians per second one unit holds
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
