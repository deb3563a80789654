package com.miremex.engine;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member as internal API of the engine, not meant for model code.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface MireMexInternalAPI {
}
