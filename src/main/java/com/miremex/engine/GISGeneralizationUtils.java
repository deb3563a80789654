package com.miremex.engine;

import com.bbn.openmap.proj.Planet;

import java.util.ArrayList;
import java.util.List;

/**
 * Generalization (simplification) of polylines and regions given as interleaved latitude,
 * longitude degrees.
 */
@MireMexInternalAPI
public final class GISGeneralizationUtils {

	/** meters per degree of latitude on the WGS 84 equatorial sphere */
	private static final double METERS_PER_DEGREE = Math.PI * 6378137.0 / 180;

	private GISGeneralizationUtils() {
	}

	/**
	 * Simplifies a polyline by the Douglas-Peucker method: points nearer than the tolerance to the
	 * simplified line are dropped; the first and last points are always kept.
	 *
	 * @param latLon the points: {@code lat1, lon1, lat2, lon2, ...}
	 * @param toleranceMeters the largest distance, in meters, of a dropped point from the result
	 * @param keptIndices if not null, receives the indices (in point numbers) of the kept points, in order
	 * @return the kept points, {@code lat, lon, ...}
	 */
	public static double[] getSimplifiedPointList(double[] latLon, double toleranceMeters, List<Integer> keptIndices) {
		final int n = latLon.length / 2;
		final List<Integer> kept = keptIndices != null ? keptIndices : new ArrayList<>();
		kept.clear();
		if (n <= 2) {
			for (int i = 0; i < n; i++) kept.add(i);
			return java.util.Arrays.copyOf(latLon, 2 * n);
		}
		boolean[] keep = new boolean[n];
		keep[0] = true;
		keep[n - 1] = true;
		simplify(latLon, 0, n - 1, Math.abs(toleranceMeters), keep);
		for (int i = 0; i < n; i++) {
			if (keep[i]) kept.add(i);
		}
		double[] result = new double[2 * kept.size()];
		for (int k = 0; k < kept.size(); k++) {
			result[2 * k] = latLon[2 * kept.get(k)];
			result[2 * k + 1] = latLon[2 * kept.get(k) + 1];
		}
		return result;
	}

	private static void simplify(double[] ll, int first, int last, double tolerance, boolean[] keep) {
		// iterative over a stack of ranges, so long routes do not exhaust the call stack
		java.util.ArrayDeque<int[]> ranges = new java.util.ArrayDeque<>();
		ranges.push(new int[]{first, last});
		while (!ranges.isEmpty()) {
			int[] r = ranges.pop();
			double maxDist = -1;
			int index = -1;
			for (int i = r[0] + 1; i < r[1]; i++) {
				double d = distanceToSegment(ll, i, r[0], r[1]);
				if (d > maxDist) {
					maxDist = d;
					index = i;
				}
			}
			if (index >= 0 && maxDist > tolerance) {
				keep[index] = true;
				ranges.push(new int[]{r[0], index});
				ranges.push(new int[]{index, r[1]});
			}
		}
	}

	/**
	 * Distance in meters from point p to the segment a-b, in a plane tangent near a (longitudes
	 * scaled by the cosine of the latitude).
	 */
	private static double distanceToSegment(double[] ll, int p, int a, int b) {
		double cos = Math.cos(Math.toRadians(ll[2 * a]));
		double ax = 0, ay = 0;
		double bx = wrap(ll[2 * b + 1] - ll[2 * a + 1]) * cos * METERS_PER_DEGREE;
		double by = (ll[2 * b] - ll[2 * a]) * METERS_PER_DEGREE;
		double px = wrap(ll[2 * p + 1] - ll[2 * a + 1]) * cos * METERS_PER_DEGREE;
		double py = (ll[2 * p] - ll[2 * a]) * METERS_PER_DEGREE;
		double dx = bx - ax, dy = by - ay;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
		double ex = ax + t * dx - px, ey = ay + t * dy - py;
		return Math.sqrt(ex * ex + ey * ey);
	}

	private static double wrap(double dLon) {
		return Math.IEEEremainder(dLon, 360);
	}

	/**
	 * Returns a triangle spanning a region outline: its first point, the point farthest from it,
	 * and the point farthest from both. Used when simplification leaves fewer than three points.
	 *
	 * @param latLon the outline: {@code lat1, lon1, lat2, lon2, ...}
	 * @return three points {@code lat, lon, ...}, or the outline itself when it has fewer than three
	 */
	public static double[] get3PointBasedRegion(double[] latLon) {
		final int n = latLon.length / 2;
		if (n < 3) return latLon.clone();
		int second = 1;
		double best = -1;
		for (int i = 1; i < n; i++) {
			double d = Utilities.getDistanceGIS(latLon[0], latLon[1], latLon[2 * i], latLon[2 * i + 1]);
			if (d > best) {
				best = d;
				second = i;
			}
		}
		int third = -1;
		best = -1;
		for (int i = 1; i < n; i++) {
			if (i == second) continue;
			double d = Math.min(Utilities.getDistanceGIS(latLon[0], latLon[1], latLon[2 * i], latLon[2 * i + 1]),
					Utilities.getDistanceGIS(latLon[2 * second], latLon[2 * second + 1], latLon[2 * i], latLon[2 * i + 1]));
			if (d > best) {
				best = d;
				third = i;
			}
		}
		return new double[]{latLon[0], latLon[1], latLon[2 * second], latLon[2 * second + 1], latLon[2 * third], latLon[2 * third + 1]};
	}

	/**
	 * Returns the display resolution the map scales refer to, in pixels per meter.
	 */
	public static double getDisplayPPM() {
		return Planet.defaultPixelsPerMeter;
	}
}
