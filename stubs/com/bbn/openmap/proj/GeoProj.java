/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.GeoProj (OpenMap is not served by Maven Central).
 * The common part of the geographic projections the stand-ins provide.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;

/**
 * A projection of the earth: center, scale and screen size.
 */
public abstract class GeoProj implements Projection {

	protected double centerLat;
	protected double centerLon;
	protected float scale;
	protected int width;
	protected int height;
	protected int pixelsPerMeter = Planet.defaultPixelsPerMeter;

	protected GeoProj(LatLonPoint center, float scale, int width, int height) {
		this.centerLat = center.getLatitude();
		this.centerLon = center.getLongitude();
		this.scale = scale;
		this.width = width;
		this.height = height;
	}

	/** Screen pixels per meter. */
	public double getPPM() {
		return pixelsPerMeter;
	}

	/** Radius of the earth in screen pixels at this scale. */
	protected double planetPixelRadius() {
		return Planet.wgs84_earthEquatorialRadiusMeters_D * pixelsPerMeter / scale;
	}

	@Override
	public Point2D inverse(double x, double y) {
		return inverse(x, y, new LatLonPoint.Double());
	}

	@Override
	public <T extends Point2D> T inverse(Point2D point, T ret) {
		return inverse(point.getX(), point.getY(), ret);
	}

	@Override
	public float getScale() {
		return scale;
	}

	@Override
	public float getMinScale() {
		return 1.0f;
	}

	@Override
	public float getMaxScale() {
		// the whole world just fits the screen width
		return (float) (2 * Math.PI * Planet.wgs84_earthEquatorialRadiusMeters_D * pixelsPerMeter / Math.max(width, 1));
	}

	@Override
	public Point2D getCenter() {
		return new LatLonPoint.Double(centerLat, centerLon);
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public Projection makeClone() {
		try {
			return (Projection) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
