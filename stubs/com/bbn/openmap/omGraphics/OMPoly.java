/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMPoly (OpenMap is not served by Maven
 * Central).
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * A polyline or polygon with vertices in latitude/longitude degrees, possibly made of several
 * parts (rings). Great-circle lines are subdivided when generated.
 */
public class OMPoly extends OMGraphic {

	/** the parts, each interleaved latitude, longitude degrees */
	protected double[][] parts;
	protected boolean polygon;

	/** A poly of one part; polygon says whether it is closed. */
	public OMPoly(double[] latLonDegrees, boolean polygon) {
		this(new double[][] { latLonDegrees }, polygon);
	}

	/** A poly of several parts; polygon says whether they are closed rings. */
	public OMPoly(double[][] parts, boolean polygon) {
		this.parts = parts;
		this.polygon = polygon;
	}

	/** Whether the poly is closed (filled). */
	public boolean isPolygon() {
		return polygon;
	}

	/** The parts as interleaved latitude, longitude degrees. */
	public double[][] getParts() {
		return parts;
	}

	@Override
	public boolean generate(Projection proj) {
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		Point2D pt = new Point2D.Double();
		double pxPerDegree = Math.abs(proj.forward(0, 1, new Point2D.Double()).getX() - proj.forward(0, 0, new Point2D.Double()).getX());
		for (double[] ll : parts) {
			int n = ll.length / 2;
			if (n == 0) continue;
			double prevLat = ll[0], prevLon = ll[1];
			proj.forward(prevLat, prevLon, pt);
			double prevX = pt.getX();
			path.moveTo(pt.getX(), pt.getY());
			int last = polygon ? n : n - 1;
			for (int i = 1; i <= last; i++) {
				int k = i == n ? 0 : i;
				double lat = ll[2 * k], lon = ll[2 * k + 1];
				int steps = 1;
				if (lineType == LINETYPE_GREATCIRCLE) {
					double dist = Math.toDegrees(com.bbn.openmap.proj.GreatCircle.sphericalDistance(
							Math.toRadians(prevLat), Math.toRadians(prevLon), Math.toRadians(lat), Math.toRadians(lon)));
					steps = Math.max(1, Math.min(256, (int) Math.ceil(dist)));
				}
				for (int s = 1; s <= steps; s++) {
					double pLat = lat, pLon = lon;
					if (steps > 1) {
						com.bbn.openmap.proj.coords.LatLonPoint p = com.bbn.openmap.proj.GreatCircle.pointAtDistanceBetweenPoints(prevLat, prevLon, lat, lon,
								com.bbn.openmap.proj.GreatCircle.sphericalDistance(Math.toRadians(prevLat), Math.toRadians(prevLon), Math.toRadians(lat), Math.toRadians(lon)) * s / steps, -1);
						pLat = p.getLatitude();
						pLon = p.getLongitude();
					}
					proj.forward(pLat, pLon, pt);
					// keep each step continuous across the date line
					double x = pt.getX();
					double world = 360 * pxPerDegree;
					if (world > 0) {
						while (x - prevX > world / 2) x -= world;
						while (prevX - x > world / 2) x += world;
					}
					path.lineTo(x, pt.getY());
					prevX = x;
				}
				prevLat = lat;
				prevLon = lon;
			}
			if (polygon) path.closePath();
		}
		shape = path;
		return true;
	}
}
