package com.miremex.engine;

import java.io.Serializable;

/**
 * Units of one physical quantity (length, time, speed, ...), each of which converts a value into
 * the other units of the same quantity.
 *
 * @param <U> the units type itself
 */
public interface IUnits<U extends IUnits<U>> extends Serializable {
    /**
     * Returns the short name of the units
     */
    String getName();

    /**
     * Converts the value given in these units into the given units
     */
    double convertTo(double value, U units);
}
