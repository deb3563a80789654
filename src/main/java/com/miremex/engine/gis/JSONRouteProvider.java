/*
 * Supplies the shared helpers for route providers that parse JSON route responses. toCoordinates
 * turns a response coordinate array into a flat latitude/longitude array framed by the requested
 * endpoints, and each instance keeps its own response cache.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.gis.RouteCache;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@MireMexInternalAPI
public abstract  class JSONRouteProvider extends AbstractGISRouteProviderWithCache {
	private static final long serialVersionUID = -4280655951774064734L;
	private final RouteCache<JSONObject> cache = new RouteCache<>();

	double[] toCoordinates(double startLatitude, double startLongitude, double endLatitude, double endLongitude, JSONArray coordinates) {
		// loading data
		// route response features -- geometry -- coordinates
		double[] result = new double[coordinates.size() * 2 + 4];
		result[0] = startLatitude;
		result[1] = startLongitude;
		result[result.length - 2] = endLatitude;
		result[result.length - 1] = endLongitude;

		// Response coordinates are stored as [longitude, latitude], so index 1 becomes the
		// latitude.
		for (int i = 0; i < coordinates.size(); i++) {
			JSONArray coordinate = (JSONArray) coordinates.get(i);
			result[2 * i + 2] = ((Number) coordinate.get(1)).doubleValue();
			result[2 * i + 3] = ((Number) coordinate.get(0)).doubleValue();
		}

		// When the route already starts or ends exactly at the requested point, that duplicate
		// pair is dropped; for example, three route points give ten doubles, or eight with one
		// matching end.
		boolean startEqualsToBorder = result[0] == result[2] && result[1] == result[3];
		boolean endEqualsToBorder = result[result.length - 4] == result[result.length - 2] && result[result.length - 3] == result[result.length - 1];

		if (startEqualsToBorder || endEqualsToBorder) {
			result = Arrays.copyOfRange(result, startEqualsToBorder ? 2 : 0, endEqualsToBorder ? result.length - 2 : result.length);
		}

		return result;
	}

	RouteCache<JSONObject> getResponseCache() {
		return cache;
	}
}
