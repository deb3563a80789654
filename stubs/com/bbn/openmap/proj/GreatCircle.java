/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.GreatCircle (OpenMap is not served by Maven
 * Central). Written from the engine's calls and spherical trigonometry.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Great-circle distances, azimuths and points on the sphere.
 */
public class GreatCircle {

	private GreatCircle() {
	}

	/**
	 * Central angle in radians between (phi1, lambda0) and (phi, lambda), latitudes and
	 * longitudes in radians (haversine formula).
	 */
	public static double sphericalDistance(double phi1, double lambda0, double phi, double lambda) {
		double sdPhi = Math.sin((phi - phi1) / 2);
		double sdLambda = Math.sin((lambda - lambda0) / 2);
		double h = sdPhi * sdPhi + Math.cos(phi1) * Math.cos(phi) * sdLambda * sdLambda;
		return 2 * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
	}

	/**
	 * Initial azimuth in radians, clockwise from north, of the great circle from (phi1, lambda0)
	 * to (phi, lambda), all in radians.
	 */
	public static double sphericalAzimuth(double phi1, double lambda0, double phi, double lambda) {
		double dl = lambda - lambda0;
		return Math.atan2(Math.sin(dl) * Math.cos(phi),
				Math.cos(phi1) * Math.sin(phi) - Math.sin(phi1) * Math.cos(phi) * Math.cos(dl));
	}

	/**
	 * The point at central angle c (radians) from (lat1, lon1) along the given azimuth (radians);
	 * a negative azimuth means the azimuth towards (lat2, lon2). Coordinates are in degrees.
	 */
	public static LatLonPoint pointAtDistanceBetweenPoints(double lat1, double lon1, double lat2, double lon2, double c, double azimuth) {
		double phi1 = Math.toRadians(lat1);
		double lambda0 = Math.toRadians(lon1);
		double az = azimuth < 0 ? sphericalAzimuth(phi1, lambda0, Math.toRadians(lat2), Math.toRadians(lon2)) : azimuth;
		double[] p = sphericalBetween(phi1, lambda0, c, az);
		return new LatLonPoint.Double(Math.toDegrees(p[0]), Math.toDegrees(p[1]));
	}

	/**
	 * {latitude, longitude} in radians of the point at central angle c from (phi1, lambda0)
	 * along azimuth az.
	 */
	static double[] sphericalBetween(double phi1, double lambda0, double c, double az) {
		double sinPhi = Math.sin(phi1) * Math.cos(c) + Math.cos(phi1) * Math.sin(c) * Math.cos(az);
		double phi = Math.asin(Math.max(-1, Math.min(1, sinPhi)));
		double lambda = lambda0 + Math.atan2(Math.sin(az) * Math.sin(c) * Math.cos(phi1),
				Math.cos(c) - Math.sin(phi1) * sinPhi);
		lambda = Math.IEEEremainder(lambda, 2 * Math.PI);
		return new double[] { phi, lambda };
	}

	/**
	 * Points along the great circle from (lon1, lat1) to (lon2, lat2), in radians, as interleaved
	 * longitude, latitude pairs. With includeLast the n points run from the first point to the
	 * second inclusive; otherwise n points are spaced by 1/n of the arc and the second point is
	 * left out.
	 */
	public static float[] greatCircle(float lon1, float lat1, float lon2, float lat2, int n, boolean includeLast) {
		if (n < 2) n = 2;
		double c = sphericalDistance(lat1, lon1, lat2, lon2);
		double az = sphericalAzimuth(lat1, lon1, lat2, lon2);
		float[] result = new float[2 * n];
		int steps = includeLast ? n - 1 : n;
		for (int i = 0; i < n; i++) {
			double[] p = sphericalBetween(lat1, lon1, c * i / steps, az);
			result[2 * i] = (float) p[1];
			result[2 * i + 1] = (float) p[0];
		}
		if (includeLast) {
			result[2 * n - 2] = lon2;
			result[2 * n - 1] = lat2;
		}
		return result;
	}
}
