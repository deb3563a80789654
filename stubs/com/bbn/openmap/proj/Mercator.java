/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.Mercator (OpenMap is not served by Maven Central).
 * Written from the spherical Mercator projection.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;

/**
 * Spherical Mercator projection: x grows with longitude, y with ln(tan(pi/4 + lat/2)), both
 * scaled by the earth radius in pixels and centered on the screen.
 */
public class Mercator extends GeoProj {

	/** Latitudes are clamped to this value (degrees), where Mercator y stays finite. */
	public static final double MAX_LAT = 89.5;

	public Mercator(LatLonPoint center, float scale, int width, int height) {
		super(center, scale, width, height);
	}

	private static double mercatorY(double latDeg) {
		double lat = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latDeg)));
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	@Override
	public Point2D forward(double lat, double lon, Point2D pt) {
		if (pt == null) pt = new Point2D.Double();
		double r = planetPixelRadius();
		double dLon = Math.IEEEremainder(lon - centerLon, 360.0);
		double x = width / 2.0 + Math.toRadians(dLon) * r;
		double y = height / 2.0 - (mercatorY(lat) - mercatorY(centerLat)) * r;
		pt.setLocation(x, y);
		return pt;
	}

	@Override
	public <T extends Point2D> T inverse(double x, double y, T ret) {
		double r = planetPixelRadius();
		double lon = centerLon + Math.toDegrees((x - width / 2.0) / r);
		lon = Math.IEEEremainder(lon, 360.0);
		double my = mercatorY(centerLat) - (y - height / 2.0) / r;
		double lat = Math.toDegrees(Math.atan(Math.sinh(my)));
		ret.setLocation(lon, lat);
		return ret;
	}

	@Override
	public String toString() {
		return "Mercator[center=" + centerLat + "," + centerLon + " scale=" + scale + " " + width + "x" + height + "]";
	}
}
