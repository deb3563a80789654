package com.miremex.engine.optimization;

/**
 * A boolean parameter.
 */
public interface IBinaryVariable extends IVariable {
}
