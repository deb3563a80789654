/*
 * Caches route coordinates, simplified routes and route distances in a MapDB database, with
 * fetchRouteCoords and fetchDistance given as loaders to the RouteStorage and DistanceStorage
 * wrappers. getRouteRawCoords and internalGetDistance read through those storages. Each storage's
 * MapDBCache obtains the database and its named HTreeMap through method references. Simplified
 * routes are built from the raw route storage and kept under their own cache id. Every storage,
 * map and database field is transient and built lazily by its getter, so it is recreated on first
 * use after deserialization.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.gis.DistanceStorage;
import com.miremex.engine.internal.gis.MapDBCache;
import com.miremex.engine.internal.gis.RouteStorage;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;

import org.mapdb.DB;
import org.mapdb.HTreeMap;

@MireMexInternalAPI
public abstract class AbstractGISRouteProviderWithCache extends AbstractGISRouteProvider {
	private static final long serialVersionUID = -623747323098097832L;

	@MireMexInternalAPI
	public abstract String getRouteCacheId();

	/**
	 * Gives simplified routes their own map, so they do not share entries with raw routes stored
	 * under getRouteCacheId.
	 */
	@MireMexInternalAPI
	String getSimplifiedCacheId() {
		return getRouteCacheId() + SEPARATOR + "simplified";
	}

	@MireMexInternalAPI
	String getDistanceCacheId() {
		return getRouteCacheId() + "distance";
	}

	/**
	 * The MapDBCache receives getDatabase and getRouteCache as method references, so this getter
	 * does not call them itself.
	 */
	RouteStorage getRouteStorage() {
		if(routeStorage == null) {
			final MapDBCache<double[], double[]> cache = new MapDBCache<>(this::getDatabase, this::getRouteCache);
			routeStorage = new RouteStorage(cache);
		}
		return routeStorage;
	}

	RouteStorage getSimplifiedRouteStorage() {
		if(simplifiedRouteStorage == null) {
			final MapDBCache<double[], double[]> cache = new MapDBCache<>(this::getDatabase, this::getSimplifiedRouteCache);
			simplifiedRouteStorage = new RouteStorage(cache);
		}
		return simplifiedRouteStorage;
	}

	DistanceStorage getDistanceStorage() {
		if(distanceStorage == null) {
			final MapDBCache<double[], double[]> cache = new MapDBCache<>(this::getDatabase, this::getDistanceCache);
			distanceStorage = new DistanceStorage(cache);
		}
		return distanceStorage;
	}

	private HTreeMap<double[], double[]> getRouteCache() {
		if(routeCache == null) {
			routeCache = MireMexMapDB.getRouteCache(getDatabase(), getRouteCacheId());
		}
		return routeCache;
	}

	private HTreeMap<double[], double[]> getSimplifiedRouteCache() {
		if(simplifiedRouteCache == null) {
			simplifiedRouteCache = MireMexMapDB.getRouteCache(getDatabase(), getSimplifiedCacheId());
		}
		return simplifiedRouteCache;
	}

	private HTreeMap<double[], double[]> getDistanceCache() {
		if(distanceCache == null) {
			distanceCache = MireMexMapDB.getDistanceCache(getDatabase(), getDistanceCacheId());
		}
		return distanceCache;
	}

	private DB getDatabase() {
		if(database == null) {
			database = MireMexMapDB.getDatabase();
		}
		return database;
	}

	abstract Optional<double[]> fetchRouteCoords(double[] routePoints);

	@Override
	protected final Optional<double[]> getRouteRawCoords(double[] routePoints) {
		return getRouteStorage().getOrLoad(routePoints, this::fetchRouteCoords);
	}

	/**
	 * The precision is appended as the last key element, so the same points at different
	 * precisions are cached apart: points {a, b, c, d} at 50 meters use the key {a, b, c, d, 50}.
	 * The loader ignores this key and works from the original points and meters.
	 */
	@Override
	protected final Optional<double[]> getRouteSimplifiedCoords(double[] routePoints, double meters) {
		final double[] keyWithMeters = Arrays.copyOf(routePoints, routePoints.length + 1);
		keyWithMeters[keyWithMeters.length - 1] = meters;
		return getSimplifiedRouteStorage()
				.getOrLoad(keyWithMeters, unused -> computeSimplifiedRoute(routePoints, meters));
	}

	private final Optional<double[]> computeSimplifiedRoute(double[] routePoints, double meters) {
		// Reads the raw route from the same storage as getRouteRawCoords, with fetchRouteCoords as
		// its loader.
		final Optional<double[]> route = getRouteStorage().getOrLoad(routePoints, this::fetchRouteCoords, unused -> null);
		if(route == null || route.isEmpty()) {
			return route;
		}
		final double[] simplificationWithoutRescaling = EngineUtilities.simplifyPolyline(
				route.get(), meters, Utilities::getDistanceGIS);
		// The loops treat the array as 2n coordinates, then n-1 lengths, then a trailing slot, 3n
		// values in all. For 3 points the length is 9, so the lengths are at 6 and 7 and index 8
		// is skipped.
		double simplifiedDistance = 0;
		final int startOfLengths = 2 * simplificationWithoutRescaling.length / 3;
		for(int x = startOfLengths, size = simplificationWithoutRescaling.length - 1; x < size; ++x) {
			simplifiedDistance += simplificationWithoutRescaling[x];
		}
		// Rescales the lengths so they add up to getDistance. Lengths 300 and 200 with a distance
		// of 1000 give a ratio of 2, and so lengths 600 and 400. getDistance falls back to the
		// straight distance when none is available, or throws if throwError is set.
		final double ratio = getDistance(routePoints) / simplifiedDistance;
		for(int x = startOfLengths, size = simplificationWithoutRescaling.length - 1; x < size; ++x) {
			simplificationWithoutRescaling[x] *= ratio;
		}
		return Optional.of(simplificationWithoutRescaling);
	}

	/**
	 * A null from the distance storage becomes empty, so getDistance uses the straight distance or
	 * throws.
	 */
	@Override
	protected OptionalDouble internalGetDistance(double[] routePoints) {
		OptionalDouble distance = getDistanceStorage().getOrLoad(routePoints, this::fetchDistance);
		return distance == null ? OptionalDouble.empty() : distance;
	}

	abstract OptionalDouble fetchDistance(double[] routePoints);

	private transient DistanceStorage distanceStorage;
	private transient RouteStorage routeStorage;
	private transient RouteStorage simplifiedRouteStorage;
	private transient DB database;
	private transient HTreeMap<double[], double[]> routeCache;
	private transient HTreeMap<double[], double[]> simplifiedRouteCache;
	private transient HTreeMap<double[], double[]> distanceCache;

	static final String SEPARATOR = ":";
	@SuppressWarnings("unused")
	@Deprecated
	static final String LEGACY_SUFFIX = "";
}
