package com.miremex.engine;

import java.io.Serializable;

/**
 * Units of one physical quantity (length, time, speed, ...). Each unit knows how many base units
 * of its quantity it holds ({@link #toBase()}), and converts values through the base.
 *
 * @param <U> the units type itself
 */
public interface IUnits<U extends IUnits<U>> extends Serializable {
    /**
     * Returns the short name of the units
     */
    String getName();

    /**
     * Returns how many base units one unit holds
     */
    double toBase();

    /**
     * Converts the value given in these units into the given units
     */
    default double convertTo(double value, U units) {
        return units == this ? value : value * toBase() / units.toBase();
    }

    /**
     * Converts the value given in these units into base units
     */
    default double toBase(double value) {
        return value * toBase();
    }

    /**
     * Converts the value given in base units into these units
     */
    default double fromBase(double value) {
        return value / toBase();
    }
}
