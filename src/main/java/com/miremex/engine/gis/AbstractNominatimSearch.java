/*
 * Turns a text or coordinate query into geographic results through a Nominatim-style web service.
 * The public search overloads call the protected search, which gets GISMarkupDescriptor lists from
 * fetchDescriptors and turns each one into E through addDescriptor and the abstract getPoint,
 * getRegion and addMultiRegion. fetchDescriptors sends queries that parse as coordinates to the
 * reverse endpoint and all others to the text search endpoint, and parseResult turns each JSON
 * entry into a point, region or multi-region descriptor. A null list means no response was
 * received, and an empty list means a response without usable entries. Bounded point and region
 * searches that find nothing are retried without bounds.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.gis.JsonFetcher;
import com.miremex.engine.internal.gis.TileURLEncoder;
import com.miremex.engine.presentation.NetworkActivityMonitorService;
import com.miremex.engine.presentation.NetworkConnectionHandler;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Internal base class for searches based on OpenStreetMap and Nominatim API.
 * Can be used by developers for custom {@link IGeographicSearch} implementations.
 *
 * @param <E> the name of a class that represents a point or region identified by a query
 * @param <P> the name of a class that represents a point identified by a query
 * @param <R> the name of a class that represents a region identified by a query
 * @see AbstractCachedNominatimSearch
 */
@MireMexInternalAPI
public abstract class AbstractNominatimSearch<E, P extends E, R extends E> implements IGeographicSearch<E, P, R> {
	/**
	 * Each endpoint has its own fetcher, typed by response shape: a JSON array for text search and
	 * a single object for the reverse lookup.
	 */
	private final JsonFetcher<JSONArray> searchResponses = new JsonFetcher<>();
	private final JsonFetcher<JSONObject> reverseResponses = new JsonFetcher<>();

	protected static final String ENTRY_TYPE = "type";
	private static final String OSM_ID_KEY = "osm_id";
	private static final String ERROR_KEY = "error";
	private static final String POLYGON_TYPE = "Polygon";
	private static final String COORDINATES_KEY = "coordinates";
	private static final String MULTI_POLYGON_TYPE = "MultiPolygon";
	private static final String GEOJSON_KEY = "geojson";
	private static final String DISPLAY_NAME_KEY = "display_name";
	private static final String LON_KEY = "lon";
	private static final String LAT_KEY = "lat";
	private static final String CLASS_KEY = "class";

	/**
	 * Appended only for region searches, so entries carry the GeoJSON outlines that parseResult
	 * needs.
	 */
	private static final String POLYGON_GEOJSON_PARAM = "&polygon_geojson=1";

	private static final String SEARCH_URL = "https://geo.service.example/search.php?hash=%s";
	private static final String REVERSE_URL = "https://geo.service.example/reverse.php?hash=%s";

	/**
	 * The server is asked for at most 50 entries; limitToOne is applied here by stopping the parse
	 * loop.
	 */
	private static final String SEARCH_QUERY_FORMAT = "q=%s&format=jsonv2&limit=50&product=YOUR_PRODUCT_ID";
	private static final String REVERSE_QUERY_FORMAT = "format=jsonv2&lat=%f&lon=%f&zoom=%d&addressdetails=1&product=YOUR_PRODUCT_ID";
	/**
	 * Filled at the viewbox append as west longitude, north latitude, east longitude, south
	 * latitude.
	 */
	private static final String VIEWBOX_PARAM_FORMAT = "&viewbox=%s,%s,%s,%s&bounded=1";

	private static final Long NO_OSM_ID = null;
	private static final String UNKNOWN_POINT_NAME = "<unknown point>";
	private static final String NODE_CLASS = "node";
	private static final String NODE_TYPE = "node";

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 18;
	private static final double MIN_LATITUDE = -90;
	private static final double MAX_LATITUDE = 90;
	private static final double MIN_LONGITUDE = -180;
	private static final double MAX_LONGITUDE = 180;
	private static final double MAX_LONGITUDE_CLAMP = 180;
	private static final double LONGITUDE_RANGE = MAX_LONGITUDE - MIN_LONGITUDE;


	@Override
	public List<E> search(String query, boolean isRegion, double sw_lat, double sw_lon, double ne_lat, double ne_lon) {
		final List<E> result = search(query, isRegion, true, sw_lat, sw_lon, ne_lat, ne_lon, false);
		return result != null ? result : Collections.emptyList();
	}

	@Override
	public List<E> search(String query, boolean isRegion) {
		// The zero bounds still reach computeZoom when the query parses as coordinates. A zero
		// span gives sqrt(1 · 1) · 18 = 18, so unbounded reverse lookups use the maximum zoom.
		final List<E> result = search(query, isRegion, false, 0, 0, 0, 0, false);
		return result != null ? result : Collections.emptyList();
	}

	/**
	 * Search for geographical regions and/or points.
	 * If the query is parsed as coordinates, a reverse lookup of that point is performed.
	 *
	 * @param query search string
	 * @param isRegion return a list of regional prototype objects
	 * @param useBounds restrict the search to the given bounds
	 * @param limitToOne only the first result is kept
	 *
	 * @return a list of results or null if no response was received
	 */
	@SuppressWarnings("unchecked")
	protected List<E> search(String query, boolean isRegion, boolean useBounds, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		List<GISMarkupDescriptor> searchResult = fetchDescriptors(query, isRegion, useBounds, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		if (searchResult == null) {
			return null;
		}
		final ArrayList<E> result = new ArrayList<>();
		for (GISMarkupDescriptor descriptor : searchResult) {
			addDescriptor(result, descriptor);
		}
		return result;
	}

	/**
	 * A query that parses as coordinates is looked up in reverse; any other goes to the text search.
	 */
	List<GISMarkupDescriptor> fetchDescriptors(String query, boolean isRegion, boolean useBounds, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		List<GISMarkupDescriptor> searchResult;
		Optional<GISCoordinates> coords;
		try {
			// Both a ParseException and an empty Optional send the query to the text search.
			coords = GISCoordinates.parse(query);
		} catch (ParseException p) {
			coords = Optional.empty();
		}

		if (coords.isPresent()) {
			// isRegion is passed as false, so a coordinate query yields point descriptors even in
			// a region search.
			searchResult = fetchReverseDescriptors(coords.get(), false, useBounds, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		} else {
			searchResult = fetchSearchDescriptors(query, isRegion, useBounds, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		}
		return searchResult;
	}

	/**
	 * Descriptors of any other type add nothing to the list.
	 */
	void addDescriptor(List<E> result, GISMarkupDescriptor descriptor) {
		if(descriptor instanceof GISPointDescriptor) {
			result.add(getPoint((GISPointDescriptor)descriptor));
		} else if (descriptor instanceof GISRegionDescriptor) {
			result.add(getRegion((GISRegionDescriptor)descriptor));
		} else if (descriptor instanceof GISMultiRegionDescriptor) {
			addMultiRegion(result, (GISMultiRegionDescriptor) descriptor);
		}
	}

	List<GISMarkupDescriptor> fetchSearchDescriptors(String query, boolean isRegion, boolean useBounds, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		final List<GISMarkupDescriptor> result = new ArrayList<>();
		try {
			final String preparedQuery = URLEncoder.encode(query, "UTF-8");
			// Try-with-resources closes the monitor handle on every exit, including the null
			// return and exceptions.
			try (NetworkConnectionHandler connection = NetworkActivityMonitorService.createNetworkConnectionStatusMonitor()) {
				StringBuilder paramBuilder = new StringBuilder(String.format(SEARCH_QUERY_FORMAT, preparedQuery.replace(' ', '+')));
				if (isRegion) {
					paramBuilder.append(POLYGON_GEOJSON_PARAM);
				}
				if (useBounds) {
					paramBuilder.append(String.format(VIEWBOX_PARAM_FORMAT, String.valueOf(sw_lon), String.valueOf(ne_lat), String.valueOf(ne_lon), String.valueOf(sw_lat)));
				}
				String hashUrl = String.format(GisConstants.serverAddress(SEARCH_URL, GisConstants.SEARCH_SERVER_PROPERTY), TileURLEncoder.encode(paramBuilder.toString()));
				final Optional<JSONArray> searchResponse = searchResponses.fetch(hashUrl, GisConstants.GEO_SEARCH_CONNECT_TIMEOUT);
				// A missing response returns null, so callers can tell "no response" apart from a
				// response with no matches.
				if(searchResponse != null && searchResponse.isPresent()) {
					final JSONArray jsonArray = searchResponse.get();
					for (int i = 0; i < jsonArray.size(); i++) {
						final JSONObject entry = (JSONObject) jsonArray.get(i);
						// lat and lon may arrive as numbers or strings. If an entry has no lat,
						// parseDouble gets null and throws, and the catch below returns the
						// entries parsed before it.
						parseResult(result, entry, toDouble(entry.get(LAT_KEY)), toDouble(entry.get(LON_KEY)), isRegion);

						// The check runs after parseResult, so entries that add nothing do not
						// count. A region search therefore keeps going until the first entry with
						// a Polygon or MultiPolygon outline.
						if (limitToOne && result.size() > 0) {
							break;
						}
					}
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			// the results collected so far are returned
		}
		// After an exception, this holds whatever was parsed before it. That is an empty list if
		// encoding or the request itself failed.
		return result;
	}

	List<GISMarkupDescriptor> fetchReverseDescriptors(GISCoordinates coords, boolean isRegion, boolean useBounds, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		List<GISMarkupDescriptor> result = new ArrayList<>();
		double lat = coords.getLatitude();
		double lon = coords.getLongitude();

		// The bounds are used for the zoom even when useBounds is false.
		final int zoomLevel = computeZoom(sw_lat, sw_lon, ne_lat, ne_lon);
		final String preparedQuery;
		try (NetworkConnectionHandler connection = NetworkActivityMonitorService.createNetworkConnectionStatusMonitor()) {
			// Locale.ROOT keeps '.' as the decimal separator in the %f coordinates, whatever the
			// default locale.
			preparedQuery = String.format(java.util.Locale.ROOT, REVERSE_QUERY_FORMAT, lat, lon, zoomLevel);
			final String hashURL = String.format(GisConstants.serverAddress(REVERSE_URL, GisConstants.SEARCH_SERVER_PROPERTY), TileURLEncoder.encode(preparedQuery.toString()));
			final Optional<JSONObject> reverseResponse = reverseResponses.fetch(hashURL, GisConstants.GEO_SEARCH_CONNECT_TIMEOUT);
			// A response holding an "error" key is handled like no response: a placeholder point
			// at the queried coordinates.
			if (reverseResponse != null && reverseResponse.isPresent() && reverseResponse.get().get(ERROR_KEY) == null) {
				parseResult(result, reverseResponse.get(), lat, lon, isRegion);
			} else {
				result.add(new GISPointDescriptor(NO_OSM_ID, UNKNOWN_POINT_NAME, "", NODE_CLASS, NODE_TYPE, lat, lon));
			}
		} catch (Exception e) {
			// the results collected so far are returned
		}
		// Never null: a reverse lookup without a usable response still yields the placeholder
		// point, unless an exception came first.
		return result;
	}

	/**
	 * Clamps the box to valid latitudes and longitudes, then scales the geometric mean of the
	 * uncovered fractions to MAX_ZOOM. A box from -45 to 45 latitude (0.5 of 180) and -90 to 90
	 * longitude (0.5 of 360) gives sqrt(0.5 · 0.5) · 18 = 9. The whole world gives 0, which is
	 * raised to MIN_ZOOM.
	 */
	private static int computeZoom(double south_lat, double west_lon, double north_lat, double east_lon) {
		south_lat = Math.max(south_lat, MIN_LATITUDE);
		north_lat = Math.min(north_lat, MAX_LATITUDE);
		west_lon = Math.max(west_lon, MIN_LONGITUDE);
		east_lon = Math.min(east_lon, MAX_LONGITUDE_CLAMP);

		float kP = (float)(
				Math.sqrt(
						Math.abs(1. - (north_lat - south_lat) / (MAX_LATITUDE - MIN_LATITUDE))
								* Math.abs(1. - (east_lon - west_lon) / LONGITUDE_RANGE)
				) * MAX_ZOOM);
		return Math.max(MIN_ZOOM, Math.round(kP));
	}

	void parseResult(List<GISMarkupDescriptor> result, JSONObject entry, double lat, double lon, boolean isRegion) {
		final String osmIdAsString = asString(entry.get(OSM_ID_KEY));
		// A non-numeric osm_id throws NumberFormatException, which the calling fetch method
		// catches.
		final Long id = osmIdAsString != null ? Long.valueOf(osmIdAsString): null;
		final String category = asString(entry.get(CLASS_KEY));
		final String type = asString(entry.get(ENTRY_TYPE));
		final String name = asString(entry.get(DISPLAY_NAME_KEY));
		final JSONObject geoJson = (JSONObject) entry.get(GEOJSON_KEY);
		if (isRegion) {
			// In region mode, entries without GeoJSON are skipped, and so are GeoJSON types other
			// than Polygon and MultiPolygon.
			if (geoJson == null) {
				return;
			}
			// A GeoJSON object with no type makes equals throw NullPointerException, which the
			// calling fetch method catches.
			final String geoJsonType = asString(geoJson.get(ENTRY_TYPE));
			if (geoJsonType.equals(MULTI_POLYGON_TYPE)) {
				List<GISRegionDescriptor> regions = new ArrayList<>();
				// Each MultiPolygon element is a polygon's ring array, and getCoords keeps only
				// its first ring.
				final JSONArray coordinates = (JSONArray) geoJson.get(COORDINATES_KEY);
				for (int i = 0; i < coordinates.size(); i++) {
					final JSONArray regionCoordinates = (JSONArray) coordinates.get(i);
					regions.add(new GISRegionDescriptor(id, name, "", category, type, getCoords(regionCoordinates)));
				}
				result.add(new GISMultiRegionDescriptor(id, name, "", category, type, regions));
			} else if (geoJsonType.equals(POLYGON_TYPE)) {
				final JSONArray coordinates = (JSONArray) geoJson.get(COORDINATES_KEY);
				result.add(new GISRegionDescriptor(id, name, "", category, type, getCoords(coordinates)));
			}
		} else {
			// Points take the lat and lon passed in: the entry's own values for text search, and
			// the queried coordinates for a reverse lookup.
			result.add(new GISPointDescriptor(id, name, "", category, type, lat, lon));
		}
	}

	public abstract void error(String errorMessage);

	public abstract P getPoint(GISPointDescriptor descriptor);

	public abstract R getRegion(GISRegionDescriptor descriptor);

	public abstract void addMultiRegion(List<E> regions, GISMultiRegionDescriptor descriptor);

	@Override
	public List<P> search(String query, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		// With isRegion false, parseResult adds only point descriptors, so every element comes
		// from getPoint.
		@SuppressWarnings("unchecked")
		List<P> points = (List<P>) search(query, false, true, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		// A null (no response) returns at once, without the unbounded retry an empty result gets.
		if (points == null) {
			return Collections.emptyList();
		}
		if (points.size() > 0) {
			return points;
		}

		// If the bounded search found nothing, the search is retried without bounds. A null result
		// of this second call is returned as an empty list.
		points = (List<P>) search(query, false, false, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		return points != null ? points : Collections.emptyList();
	}

	@Override
	public List<R> searchRegion(String query, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		@SuppressWarnings("unchecked")
		List<R> regions = (List<R>) search(query, true, true, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		if (regions == null) {
			return Collections.emptyList();
		}
		if (regions.size() > 0) {
			return regions;
		}
		// Same fallback as the point search: an empty bounded result is retried without bounds.
		regions = (List<R>) search(query, true, false, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		return regions != null ? regions : Collections.emptyList();
	}

	/**
	 * Reads only the first ring of a GeoJSON polygon and swaps GeoJSON's [lon, lat] order: [[[10,
	 * 50], [11, 51]]] becomes {50, 10, 51, 11}.
	 */
	protected final double[] getCoords(JSONArray array) {
		JSONArray coords = (JSONArray) array.get(0);
		final int size = coords.size();
		double[] result = new double[size * 2];
		for (int i = 0; i < size; i ++) {
			JSONArray coord = (JSONArray) coords.get(i);
			double lon = toDouble(coord.get(0));
			result[i * 2] = toDouble(coord.get(1));
			result[i * 2 + 1] = lon;
		}
		return result;
	}

	private static String asString(Object object) {
		return object != null ? object.toString() : null;
	}

	private static double toDouble(Object value) {
		// Numbers are converted directly and anything else is parsed from its string. A null value
		// makes parseDouble throw NullPointerException.
		return value instanceof Number ? ((Number)value).doubleValue() : Double.parseDouble(asString(value));
	}
}
