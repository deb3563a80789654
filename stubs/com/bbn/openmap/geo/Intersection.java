/*
 * Stand-in for OpenMap's com.bbn.openmap.geo.Intersection (OpenMap is not served by Maven
 * Central). Written from the engine's calls and spherical geometry, with only the members the
 * engine uses.
 */
package com.bbn.openmap.geo;

/**
 * Intersections of great circles and point-in-polygon tests on the sphere.
 */
public class Intersection {

	private Intersection() {
	}

	/**
	 * Intersection of the great circle through (lat1, lon1)-(lat2, lon2) with the great circle
	 * through (lat3, lon3)-(lat4, lon4), all in degrees. Of the two antipodal intersections, the
	 * one nearer the middle of the second arc is returned. When the circles coincide (or a pair of
	 * points does not define a circle) the components are NaN.
	 */
	public static Geo getIntersectionGeo(double lat1, double lon1, double lat2, double lon2,
			double lat3, double lon3, double lat4, double lon4) {
		Geo a1 = new Geo(lat1, lon1);
		Geo a2 = new Geo(lat2, lon2);
		Geo b1 = new Geo(lat3, lon3);
		Geo b2 = new Geo(lat4, lon4);
		Geo n1 = a1.cross(a2);
		Geo n2 = b1.cross(b2);
		Geo i = n1.crossNormalize(n2);
		Geo mid = new Geo(b1.x + b2.x, b1.y + b2.y, b1.z + b2.z);
		if (i.dot(mid) < 0) {
			i = i.antipode();
		}
		return i;
	}

	/**
	 * Whether the point lies inside the spherical polygon (closed implicitly from the last vertex
	 * to the first): the winding angle of the polygon seen from the point is +-2pi inside and 0
	 * outside.
	 */
	public static boolean isPointInPolygon(Geo x, GeoArray poly) {
		int n = poly.getSize();
		if (n < 3) return false;
		Geo a = new Geo();
		Geo b = new Geo();
		double sum = 0;
		for (int i = 0; i < n; i++) {
			poly.get(i, a);
			poly.get(i + 1 == n ? 0 : i + 1, b);
			// signed angle at x between the directions towards a and towards b
			double sin = a.cross(b).dot(x);
			double cos = a.dot(b) - a.dot(x) * b.dot(x);
			sum += Math.atan2(sin, cos);
		}
		return Math.abs(sum) > Math.PI;
	}
}
