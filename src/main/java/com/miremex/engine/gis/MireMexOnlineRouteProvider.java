/*
 * Requests routes and distances from a JSON routing service, sending every point pair of the input
 * as a point parameter. The vehicle and weighting names come from the transport type and routing
 * method. Route requests also store the returned distance in the distance storage, while
 * distance-only requests ask for no route points and go through that storage's getOrLoad.
 * Responses come through the inherited response cache, and a null from it is passed on as null,
 * separate from an empty result for a missing or malformed answer.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.gis.TileURLEncoder;
import com.miremex.engine.presentation.NetworkActivityMonitorService;
import com.miremex.engine.presentation.NetworkConnectionHandler;

import java.util.Optional;
import java.util.OptionalDouble;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@MireMexInternalAPI
public class MireMexOnlineRouteProvider extends JSONRouteProvider {
	private static final long serialVersionUID = 9212902945011047886L;
	private RoutingMethod routingMethod;
	private RouteProviderTransportType transportType;

	public static final String miremexRouteCache = "MireMexRouteCache";

	public MireMexOnlineRouteProvider(RoutingMethod routingMethod, RouteProviderTransportType transportType) {
		this.routingMethod = routingMethod;
		this.transportType = transportType;
	}
	
	/**
	 * Returns null for any transport constant not listed.
	 */
	private String getVehicleName() {
		switch (transportType) {
			case CAR:
				return "car";
			case BIKE:
				return "bike";
			case FOOT:
				return "foot";
			case RAIL:
				return "rail";
		}
		
		return null;
	}

	/**
	 * Reads paths[0].points.coordinates; an empty coordinate list or any cast or index error gives
	 * Optional.empty.
	 */
	@Override
	Optional<double[]> fetchRouteCoords(double[] fromToCoords) {
		Optional<JSONObject> r = requestRouteJson(fromToCoords, false);
		if (r==null) {
			return null;
		}
		try {
			if (r.isPresent()) {
				// The distance is stored before the points are read, so it is cached even when the
				// point list turns out empty.
				OptionalDouble d = parseDistance(r.get());
				if (d.isPresent()) {
					// add received value to distance cache
					getDistanceStorage().store(fromToCoords, new double[]{System.currentTimeMillis(), d.getAsDouble()});
				}
				
				Object coordinatesObject = ((JSONObject)((JSONArray) r.get().get("paths")).get(0)).get("points");
				JSONArray coordinatesArray = (JSONArray) ((JSONObject) coordinatesObject).get("coordinates");
				if( coordinatesArray != null && !coordinatesArray.isEmpty()) {
					return Optional.of(toCoordinates(
							fromToCoords[0],
							fromToCoords[1],
							fromToCoords[fromToCoords.length - 2],
							fromToCoords[fromToCoords.length - 1],
							coordinatesArray));
				}
			}
		} catch (Exception e) {
		}
		return Optional.empty();
	}

	@Override
	@MireMexInternalAPI
	public String getRouteCacheId() {
		// Each transport and method pair gets its own cache, e.g. "MireMexRouteCache" + "CAR" +
		// "FASTEST".
		return miremexRouteCache + transportType.toString() + routingMethod.toString();
	}
	
	@Override
	OptionalDouble fetchDistance(double[] fromToCoords) {
		// the distance is taken from the cache or requested without route points
		return getDistanceStorage().getOrLoad(fromToCoords, (k) -> {
			Optional<JSONObject> r = requestRouteJson(k, true);
			// A null response is handed back to getOrLoad as null.
			if (r==null) {
				return null;
			}
			if (r.isPresent()) {
				return parseDistance(r.get());
			} else {
				return OptionalDouble.empty();
			}
		});
	}

	/**
	 * %s formats each double with Double.toString, so the decimal mark is a dot in any locale;
	 * e.g. {52.5, 13.4, 48.1, 11.6} yields point=52.5,13.4&point=48.1,11.6.
	 */
	private Optional<JSONObject> requestRouteJson(double[] fromToCoords, boolean calcDistance) {
		StringBuffer request = new StringBuffer();
		for (int i = 0; i < fromToCoords.length; i += 2) {
			if (request.length() > 0) {
				request.append('&');
			}
			request.append(String.format("point=%s,%s", fromToCoords[i], fromToCoords[i + 1]));
		}

		try (NetworkConnectionHandler con = NetworkActivityMonitorService.createNetworkConnectionStatusMonitor()) {
			// calc_points=0 asks only for the distance, without the route geometry.
			String cg = calcDistance ? "&calc_points=0" : "";
			String requestString = String.format(request +
					cg + 
					"&vehicle=%s&weighting=%s&points_encoded=0&instructions=0", 
					getVehicleName(), 
					(routingMethod == RoutingMethod.FASTEST ? "fastest" : "shortest"));

			// The whole query string is encoded into the hash parameter; the network monitor stays
			// open while the request runs.
			return getResponseCache().request(GisConstants.serverAddress("https://route.example/?hash=" + (TileURLEncoder.encode(requestString)), GisConstants.ROUTE_SERVER_PROPERTY), GisConstants.ROUTE_CONNECT_TIMEOUT);
		}
	}

    private OptionalDouble parseDistance(JSONObject json) {
		try {
			// Reads paths[0].distance as a Number; a missing key or a wrong type ends in the catch
			// and gives empty.
			return OptionalDouble.of(((Number)((JSONObject)((JSONArray) json.get("paths")).get(0)).get("distance")).doubleValue());
		} catch (Exception e) {
			return OptionalDouble.empty();
		}
    }
}
