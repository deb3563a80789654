package com.miremex.engine;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sets the priority of a member in the code completion proposals (higher first).
 */
@MireMexInternalAPI
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface MireMexCustomProposalPriority {
    /**
     * @return the priority, 0 by default
     */
    int value() default 0;
}
