/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.Projection (OpenMap is not served by Maven
 * Central). Only the members the engine and the other stand-ins use.
 */
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

/**
 * A map projection onto a screen of given size. Screen points are in pixels, y down; geographic
 * points are Point2D with x = longitude and y = latitude, in degrees.
 */
public interface Projection extends Cloneable {

	/** Screen point (pixels) of a latitude and longitude in degrees, written into pt. */
	Point2D forward(double lat, double lon, Point2D pt);

	/** Geographic point (x = longitude, y = latitude) of a screen point, written into ret. */
	<T extends Point2D> T inverse(double x, double y, T ret);

	/** Geographic point (x = longitude, y = latitude) of a screen point. */
	Point2D inverse(double x, double y);

	/** Geographic point of a screen point, written into ret. */
	<T extends Point2D> T inverse(Point2D point, T ret);

	/** Scale (1 : scale) */
	float getScale();

	/** The smallest scale number the projection allows (the most detail). */
	float getMinScale();

	/** The largest scale number the projection allows (the least detail). */
	float getMaxScale();

	/** Center as a Point2D with x = longitude, y = latitude. */
	Point2D getCenter();

	/** Screen width in pixels. */
	int getWidth();

	/** Screen height in pixels. */
	int getHeight();

	/** An independent copy. */
	Projection makeClone();
}
