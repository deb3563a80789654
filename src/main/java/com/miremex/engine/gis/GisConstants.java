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

    /** System property naming a server (scheme://host[:port]) that replaces the host of the geographic search addresses */
    public static final String SEARCH_SERVER_PROPERTY = "miremex.gis.searchServer";

    /** System property naming a server (scheme://host[:port]) that replaces the host of the online routers' addresses */
    public static final String ROUTE_SERVER_PROPERTY = "miremex.gis.routeServer";

    /** System property naming a server (scheme://host[:port]) that replaces the host of the tile addresses */
    public static final String TILE_SERVER_PROPERTY = "miremex.gis.tileServer";

    /**
     * Returns the address with its scheme and host replaced by the value of the system property,
     * or unchanged when the property is not set. For example, with the property set to
     * "http://localhost:8080", "https://a.example/tiles/1/2/3.png" becomes
     * "http://localhost:8080/tiles/1/2/3.png".
     */
    public static String serverAddress(String address, String property) {
        String server = System.getProperty(property);
        if (server == null || server.isEmpty()) {
            return address;
        }
        int hostStart = address.indexOf("://");
        int pathStart = address.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + (pathStart < 0 ? "" : address.substring(pathStart));
    }

}
