package com.miremex.engine.optimization;

/**
 * How the left-hand side of a constraint relates to its right-hand side.
 */
public enum ConstraintTypeEnum {
    LESS_OR_EQUAL,
    MORE_OR_EQUAL
}
