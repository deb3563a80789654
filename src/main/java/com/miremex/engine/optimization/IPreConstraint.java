package com.miremex.engine.optimization;

/**
 * A constraint on the parameters, checked before a model run.
 */
public interface IPreConstraint {
}
