package com.miremex.engine.optimization;

/**
 * A requirement on a result of the model, checked after a model run.
 */
public interface IPostConstraint {
}
