package com.miremex.engine.optimization;

/**
 * A parameter that takes any value between its bounds.
 */
public interface IContinuousVariable extends IVariable {
    void setBounds(double lowerBound, double upperBound);
}
