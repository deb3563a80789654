package com.miremex.engine;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member called by the libraries built on the engine.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface MireMexInternalLibraryAPI {
}
