package com.miremex.engine.gis;

/**
 * <code>GisConstants</code> is used to store constants which
 * GIS elements use to communicate with internet sources
 *
 */
public final class GisConstants {

    /**
     * 15000 ms is 15 seconds. All four timeouts below share it, so changing this value changes all
     * of them.
     */
    private static final int DEFAULT_TIMEOUT = 15000; // default (15 sec)

    /** used for map tile reading. milliseconds */
	public static final int TILE_CONNECT_TIMEOUT = DEFAULT_TIMEOUT;

    /** used for map tile reading. milliseconds */
	public static final int TILE_READ_TIMEOUT = DEFAULT_TIMEOUT;

    /** used for geographic search. milliseconds */
    public static final int GEO_SEARCH_CONNECT_TIMEOUT = DEFAULT_TIMEOUT;

    /** used for route find. milliseconds */
    public static final int ROUTE_CONNECT_TIMEOUT = DEFAULT_TIMEOUT;

}
