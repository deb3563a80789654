package com.miremex.engine.optimization;

/**
 * A parameter of the model that the optimization varies.
 */
public interface IVariable {
    /**
     * Sets the name by which constraint conditions refer to this parameter.
     */
    void setName(String name);
}
