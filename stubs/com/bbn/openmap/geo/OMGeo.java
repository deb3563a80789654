/*
 * Stand-in for OpenMap's com.bbn.openmap.geo.OMGeo (OpenMap is not served by Maven Central).
 * The graphics the engine makes from Geo points.
 */
package com.bbn.openmap.geo;

import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.omGraphics.OMPoly;

/**
 * Graphics built from {@link Geo} points.
 */
public abstract class OMGeo {

	private OMGeo() {
	}

	/**
	 * A point graphic.
	 */
	public static class Pt extends OMPoint {

		/** A point at lat/lon, in degrees when isDegrees, otherwise in radians. */
		public Pt(double lat, double lon, boolean isDegrees) {
			super(isDegrees ? lat : Math.toDegrees(lat), isDegrees ? lon : Math.toDegrees(lon));
			setOval(true);
		}
	}

	/**
	 * A closed polygon with great-circle edges.
	 */
	public static class Polygon extends OMPoly {

		public Polygon(GeoArray points) {
			super(points.toLLDegrees(), true);
			setLineType(LINETYPE_GREATCIRCLE);
		}
	}

	/**
	 * An open polyline with great-circle segments.
	 */
	public static class Polyline extends OMPoly {

		public Polyline(Geo[] points) {
			super(toLLDegrees(points), false);
			setLineType(LINETYPE_GREATCIRCLE);
		}

		private static double[] toLLDegrees(Geo[] points) {
			double[] ll = new double[2 * points.length];
			for (int i = 0; i < points.length; i++) {
				ll[2 * i] = points[i].getLatitude();
				ll[2 * i + 1] = points[i].getLongitude();
			}
			return ll;
		}
	}
}
