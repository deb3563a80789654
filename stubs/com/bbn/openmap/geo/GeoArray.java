/*
 * Stand-in for OpenMap's com.bbn.openmap.geo.GeoArray (OpenMap is not served by Maven Central).
 * Written from the engine's calls, with only the members the engine uses.
 */
package com.bbn.openmap.geo;

/**
 * An ordered array of points on the earth, such as the vertices of a polygon.
 */
public abstract class GeoArray {

	/** Number of points. */
	public abstract int getSize();

	/** The point at index i, written into ret (a new Geo when ret is null). */
	public abstract Geo get(int i, Geo ret);

	/** The point at index i, as a new Geo. */
	public Geo get(int i) {
		return get(i, new Geo());
	}

	/** The points as interleaved geographic latitude, longitude degrees. */
	public double[] toLLDegrees() {
		int n = getSize();
		double[] result = new double[2 * n];
		Geo g = new Geo();
		for (int i = 0; i < n; i++) {
			get(i, g);
			result[2 * i] = g.getLatitude();
			result[2 * i + 1] = g.getLongitude();
		}
		return result;
	}

	/**
	 * A GeoArray holding the vector components of its points in a double array.
	 */
	public static class Double extends GeoArray {

		private final double[] xyz;

		/** An array of the given points (copied). */
		public Double(Geo[] points) {
			xyz = new double[3 * points.length];
			for (int i = 0; i < points.length; i++) {
				xyz[3 * i] = points[i].x();
				xyz[3 * i + 1] = points[i].y();
				xyz[3 * i + 2] = points[i].z();
			}
		}

		/** An array from interleaved latitude, longitude degrees. */
		public static Double createFromLatLonDegrees(double[] latLonDegrees) {
			Geo[] points = new Geo[latLonDegrees.length / 2];
			for (int i = 0; i < points.length; i++) {
				points[i] = new Geo(latLonDegrees[2 * i], latLonDegrees[2 * i + 1]);
			}
			return new Double(points);
		}

		@Override
		public int getSize() {
			return xyz.length / 3;
		}

		@Override
		public Geo get(int i, Geo ret) {
			if (ret == null) ret = new Geo();
			ret.x = xyz[3 * i];
			ret.y = xyz[3 * i + 1];
			ret.z = xyz[3 * i + 2];
			return ret;
		}
	}
}
