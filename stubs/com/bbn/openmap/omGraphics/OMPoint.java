/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMPoint (OpenMap is not served by Maven
 * Central).
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A point at a latitude/longitude (degrees), drawn as a square or circle of a radius in pixels.
 */
public class OMPoint extends OMGraphic {

	protected double lat;
	protected double lon;
	protected int radius = 2;
	protected boolean oval;

	public OMPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public int getRadius() {
		return radius;
	}

	public void setOval(boolean oval) {
		this.oval = oval;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	@Override
	public boolean generate(Projection proj) {
		Point2D p = proj.forward(lat, lon, new Point2D.Double());
		shape = oval ? new Ellipse2D.Double(p.getX() - radius, p.getY() - radius, 2 * radius, 2 * radius)
				: new Rectangle2D.Double(p.getX() - radius, p.getY() - radius, 2 * radius, 2 * radius);
		return true;
	}
}
