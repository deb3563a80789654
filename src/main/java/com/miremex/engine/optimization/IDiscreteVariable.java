package com.miremex.engine.optimization;

/**
 * A parameter that takes the values lowerBound, lowerBound + step, ... up to upperBound.
 */
public interface IDiscreteVariable extends IVariable {
    void setBounds(double lowerBound, double upperBound, double step);
}
