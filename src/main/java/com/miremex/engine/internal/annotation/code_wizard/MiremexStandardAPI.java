package com.miremex.engine.internal.annotation.code_wizard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as standard API offered by the code wizard.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MiremexStandardAPI {

    /**
     * The name shown to the user; empty means the method's own name.
     */
    String readableName() default "";

    /**
     * Whether the method is a truncated form of a distribution.
     */
    boolean truncated() default false;
}
