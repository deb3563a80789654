package com.miremex.engine;

/**
 * A value handed in from outside the model (e.g. by a remote experiment host), converted on
 * demand into the type the model needs.
 */
public interface IValue {
    /**
     * Returns the value converted into the given type
     * @throws IllegalArgumentException if the value cannot be converted into the type
     */
    <T> T get(Class<T> type);
}
