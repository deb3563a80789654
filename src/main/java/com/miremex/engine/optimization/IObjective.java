package com.miremex.engine.optimization;

/**
 * The value the optimization minimizes or maximizes.
 */
public interface IObjective {
    void setMinimize(boolean minimize);
}
