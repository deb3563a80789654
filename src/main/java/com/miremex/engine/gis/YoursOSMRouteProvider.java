/*
 * Fetches road routes and distances as GeoJSON from a routing API for one transport type and
 * routing method. Both fetch methods go through requestRouteJson, which builds the query from the
 * first and last coordinate pairs and delegates to the inherited response cache. fetchRouteCoords
 * also records the parsed distance with a timestamp in the distance storage. A null from the
 * request is passed on as null, while an empty Optional becomes an empty result.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.presentation.NetworkActivityMonitorService;
import com.miremex.engine.presentation.NetworkConnectionHandler;

import java.util.Optional;
import java.util.OptionalDouble;

import lombok.SneakyThrows;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Route provider based on the YourNavigation JSON API
 */
@MireMexInternalAPI
public class YoursOSMRouteProvider extends JSONRouteProvider {
    private final RouteProviderTransportType transportType;
    private final RoutingMethod routingMethod;
    private static final long serialVersionUID = 9162402779658487890L;
    /**
     * Prefix for getRouteCacheId, which appends transport type and routing method so each
     * combination gets its own cache.
     */
    public static final String yoursOSMcache = "YoursOSMCache";

    public YoursOSMRouteProvider(RouteProviderTransportType transportType, RoutingMethod routingMethod) {
        this.transportType = transportType;
        this.routingMethod = routingMethod;
    }

    @Override
    Optional<double[]> fetchRouteCoords(double[] from_to) {
        final Optional<JSONObject> jo = requestRouteJson(from_to);
        // Null and empty are kept apart: null is returned unchanged, while empty falls through to
        // Optional.empty below.
        if (jo == null) {
            return null;
        }

        if (jo.isPresent()) {
            OptionalDouble length = parseDistance(jo.get());
            if (length.isPresent()) {
                // Stored as the current time in milliseconds paired with the length, both as
                // doubles.
                getDistanceStorage().store(from_to, new double[]{System.currentTimeMillis(), length.getAsDouble()});
            }

            JSONArray coordinates = (JSONArray) jo.get().get("coordinates");
            // Route endpoints are passed alongside the coordinate array, taken from the first and
            // last pairs of from_to.
            if (coordinates != null && !coordinates.isEmpty()) {
                return Optional.of(toCoordinates(
                        from_to[0], from_to[1], from_to[from_to.length - 2], from_to[from_to.length - 1],
                        coordinates));
            }
        }

        return Optional.empty();
    }

    private Object getFastParameter() {
        // SHORTEST maps to fast=0; every other method maps to fast=1.
        return routingMethod == RoutingMethod.SHORTEST ? "0" : "1";
    }

    private String getVehicleType() {
        switch(transportType) {
            case CAR: return "motorcar";
            case BIKE: return "bicycle";
            case FOOT: return "foot";
        }
        // Reached for any transport type not listed above, which is then routed as a car.
        return "motorcar";
    }

    @Override
    @MireMexInternalAPI
    public String getRouteCacheId() {
        return yoursOSMcache + transportType.toString() + routingMethod.toString();
    }

    @Override
    OptionalDouble fetchDistance(double[] from_to) {
        final Optional<JSONObject> jo = requestRouteJson(from_to);
        if (jo == null) {
            return null;
        }
        if (jo.isPresent()) {
            return parseDistance(jo.get());
        }

        return OptionalDouble.empty();

    }

    private OptionalDouble parseDistance(JSONObject jsonObject) {
        try {
            // The distance property is read as a string and multiplied by 1000, e.g. "2.5" becomes
            // 2500.0; a missing key, a non-string value or an unparsable number gives empty.
            return OptionalDouble.of(
                 Double.valueOf(
                     (String) ((JSONObject)jsonObject.get("properties")).get("distance")
                 ) * 1000.0
            );
        } catch (Exception ex) {
            return OptionalDouble.empty();
        }
    }


    /**
     * Make an attempt to get road data from API server
     * @param from_to pair latitude-longitude for starting and ending points
     */
    @SneakyThrows
    Optional<JSONObject> requestRouteJson(double[] from_to) {

        // Only the first and last latitude-longitude pairs are sent, so pairs in between do not
        // affect the request; e.g. {52.5, 13.4, 48.1, 11.6} sends flat 52.5, flon 13.4, tlat 48.1,
        // tlon 11.6.
        double flat = from_to[0];
        double flon = from_to[1];
        double tlat = from_to[from_to.length - 2];
        double tlon = from_to[from_to.length - 1];

        // The network activity monitor stays open for the whole request; the address passes
        // through GisConstants.serverAddress with the route server property before the values are
        // formatted in, and 20_000 is passed to the response cache as its limit.
        try(NetworkConnectionHandler ignored = NetworkActivityMonitorService.createNetworkConnectionStatusMonitor()) {
            return getResponseCache().request(String.format(GisConstants.serverAddress("http://www.yournavigation.org/api/1.0/gosmore.php?format=geojson&flat=%s&flon=%s&tlat=%s&tlon=%s&v=%s&fast=%s", GisConstants.ROUTE_SERVER_PROPERTY),
                flat,
                flon,
                tlat,
                tlon,
                    getVehicleType(),
                    getFastParameter()
            ), 20_000);
        }

    }

}
