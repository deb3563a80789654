package com.miremex.engine;

import java.io.File;

/**
 * Preferences of the engine at run time, read from system properties.
 */
@MireMexInternalAPI
public final class MireMexRuntimePreferences {

    /**
     * Name of the property that holds the experiment to start in a standalone model
     */
    public static final String STANDALONE_EXPERIMENT = "standaloneExperiment";

    /**
     * Suffix of the names of the system properties the engine reads
     */
    public static final String SYSTEM_PROP_SUFFIX_XJAL = "_xjal";

    /**
     * System property: folder of the built-in map tile cache
     */
    public static final String BUILT_IN_TILE_CACHE_PATH_PROPERTY = "builtInTileCachePath" + SYSTEM_PROP_SUFFIX_XJAL;

    /**
     * System property: "true" enables the engine's warnings
     */
    public static final String ENABLE_WARNINGS_PROPERTY = "enableWarnings" + SYSTEM_PROP_SUFFIX_XJAL;

    private MireMexRuntimePreferences() {
    }

    /**
     * Returns the folder of the built-in map tile cache (by default "tilecache" in the user's
     * home folder)
     */
    public static String getBuiltInTileCachePath() {
        String path = System.getProperty(BUILT_IN_TILE_CACHE_PATH_PROPERTY);
        return path != null ? path : System.getProperty("user.home") + File.separator + "tilecache";
    }

    /**
     * Returns true if the engine prints its warnings
     */
    public static boolean isEnableWarnings() {
        return Boolean.getBoolean(ENABLE_WARNINGS_PROPERTY);
    }
}
