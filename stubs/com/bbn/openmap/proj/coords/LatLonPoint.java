/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.coords.LatLonPoint (OpenMap is not served by Maven
 * Central). Only the members the engine uses.
 */
package com.bbn.openmap.proj.coords;

import java.awt.geom.Point2D;

/**
 * A geographic point in degrees, as a Point2D with x = longitude and y = latitude.
 */
public abstract class LatLonPoint extends Point2D {

	/** Latitude in degrees. */
	public double getLatitude() {
		return getY();
	}

	/** Longitude in degrees. */
	public double getLongitude() {
		return getX();
	}

	/**
	 * A LatLonPoint with double precision.
	 */
	public static class Double extends LatLonPoint implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private double lat;
		private double lon;

		public Double() {
		}

		/** A point from latitude and longitude in degrees. */
		public Double(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		public double getX() {
			return lon;
		}

		@Override
		public double getY() {
			return lat;
		}

		@Override
		public void setLocation(double x, double y) {
			this.lon = x;
			this.lat = y;
		}

		@Override
		public String toString() {
			return "LatLonPoint[lat=" + lat + ",lon=" + lon + "]";
		}
	}
}
