package com.miremex.engine.internal.annotation.code_wizard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of a standard API method for the code wizard: its default value and the
 * checks its value must pass.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {

    /**
     * The default value, as source text.
     */
    String defaultValue() default "";

    /**
     * The checks the value must pass.
     */
    ValidatorEnum[] validator() default {};
}
