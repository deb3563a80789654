package com.miremex.engine.internal.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.DoubleArrayCache;

import java.util.OptionalDouble;
import java.util.function.Function;

/**
 * Caches route distances by route points. Each entry is {@code {time, distance}}, time in
 * milliseconds; a failed look-up is stored as {@code {time}} and keeps the points from being
 * asked again until it is older than a day before this storage was created.
 */
@MireMexInternalAPI
public class DistanceStorage {

	private final long creationTime = System.currentTimeMillis();
	/** failure markers stamped before this time no longer block a reload (86400000 ms = 24 h) */
	private final long expirationThreshold = creationTime - 86400000L;
	private final DoubleArrayCache<double[], double[]> cache;

	public DistanceStorage(DoubleArrayCache<double[], double[]> cache) {
		if (cache == null) throw new IllegalArgumentException();
		this.cache = cache;
	}

	/**
	 * Returns the cached distance for the points, or computes it with the loader and caches the
	 * result.
	 *
	 * @param key the route points
	 * @param loader computes the distance; an empty result (no route) is remembered as a failure,
	 *        a null result (no answer) is not remembered
	 * @return the distance, empty when there is no route, or null when there is no answer
	 */
	public OptionalDouble getOrLoad(double[] key, Function<double[], OptionalDouble> loader) {
		double[] cached = cache.get(key);
		if (cached != null) {
			if (cached.length >= 2) {
				return OptionalDouble.of(cached[1]);
			}
			if (cached.length == 1 && cached[0] >= expirationThreshold) {
				return OptionalDouble.empty();
			}
		}
		OptionalDouble result = loader.apply(key);
		if (result == null) {
			return null;
		}
		if (result.isPresent()) {
			store(key, new double[]{System.currentTimeMillis(), result.getAsDouble()});
		} else {
			store(key, new double[]{System.currentTimeMillis()});
		}
		return result;
	}

	/**
	 * Stores an entry for the points: {@code {time, distance}}, or {@code {time}} for a failure
	 */
	public void store(double[] key, double[] value) {
		cache.put(key, value);
	}
}
