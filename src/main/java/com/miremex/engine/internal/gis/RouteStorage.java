/*
 * Caches loaded routes by key, and also caches failed loads as a one-element time marker so that
 * failures are not retried. A null loader result goes to the fallback and caches nothing.
 */
package com.miremex.engine.internal.gis;

import com.miremex.engine.internal.DoubleArrayCache;

import java.util.Optional;
import java.util.function.Function;

public class RouteStorage {

	private final long creationTime = System.currentTimeMillis();
	/**
	 * Fixed at construction to one day (86400000 ms) before creationTime, so any marker written by
	 * this instance always passes it.
	 */
	private final long expirationThreshold = creationTime - 86400000L;
	private DoubleArrayCache<double[], double[]> cache;

	public RouteStorage(DoubleArrayCache<double[], double[]> cache) {
		if (cache == null) throw new IllegalArgumentException();
		this.cache = cache;
	}

	public Optional<double[]> getOrLoad(double[] key, Function<double[], Optional<double[]>> loader) {
		return getOrLoad(key, loader, k -> Optional.empty());
	}

	public Optional<double[]> getOrLoad(double[] key, Function<double[], Optional<double[]>> loader, Function<double[], Optional<double[]>> fallback) {

		// test cache first
		double[] route = cache.get(key);
		if (route != null) {
			if (route.length == 1) {
				// a single element holds the time of a recent failed lookup
				if (Double.doubleToRawLongBits(route[0]) >= expirationThreshold)
					return Optional.empty();
			} else return Optional.of(route);
		}

		Optional<double[]> result = loader.apply(key);
		if (result == null) {
			return fallback.apply(key);
		}

		// A result with fewer than 4 values, or an empty result, counts as a failure.
		if (result.isPresent() && result.get().length >= 4) {
			cache.put(key, result.get());
			return result;
		} else {
			// Stores creationTime as raw long bits inside the double, which doubleToRawLongBits
			// reads back above.
			cache.put(key, new double[]{Double.longBitsToDouble(creationTime)});
			return Optional.empty();
		}
	}
}
