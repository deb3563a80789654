package com.miremex.engine;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member kept for models written against an older API.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface MireMexLegacyAPI {
}
