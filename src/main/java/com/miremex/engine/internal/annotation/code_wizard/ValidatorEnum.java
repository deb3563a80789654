package com.miremex.engine.internal.annotation.code_wizard;

/**
 * Checks the code wizard applies to the values of a {@link Parameter}.
 */
public enum ValidatorEnum {
    /** The minimum (this parameter) is less than or equal to the maximum, doubles. */
    MIN_LESS_THAN_OR_EQUAL_TO_MAX_DOUBLE,
    /** The minimum (this parameter) is less than or equal to the maximum, ints. */
    MIN_LESS_THAN_OR_EQUAL_TO_MAX_INT,
    /** The value lies in [0, 1]. */
    BEETWEEN_ZERO_AND_ONE,
    /** The value lies in (0, 1). */
    BEETWEEN_ZERO_AND_ONE_EXCLUDING,
    /** The value is greater than 0, doubles. */
    GREATER_THAN_ZERO_DOUBLE,
    /** The value is greater than 0, ints. */
    GREATER_THAN_ZERO_INT,
    /** The value is greater than or equal to 0, doubles. */
    GREATER_THAN_OR_EQUALS_TO_ZERO_DOUBLE,
    /** The value is greater than or equal to 0, ints. */
    GREATER_THAN_OR_EQUALS_TO_ZERO_INT,
    /** The value is not 0. */
    NOT_EQUALS_TO_ZERO_DOUBLE,
    /** The stretch factor is not 0. */
    STRETCH_IS_NOT_ZERO,
    /** The count of defective items does not exceed the population size. */
    DN_LESS_THAN_OR_EQUALS_TO_PS,
    /** The mode lies between the minimum and the maximum. */
    MODE_BETWEEN_MIN_AND_MAX,
    /** The left bound is less than or equal to the right bound. */
    LEFT_LESS_THAN_OR_EQUAL_TO_RIGHT_DOUBLE,
    /** The mode lies between the left and the right bound. */
    MODE_BETWEEN_LEFT_AND_RIGHT
}
