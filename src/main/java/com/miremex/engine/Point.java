package com.miremex.engine;

import java.io.Serializable;

/**
 * A point in 3D space with coordinates (x, y, z). On a GIS map x holds the latitude and y the
 * longitude (see {@link #getLatitude()}, {@link #setLatLon(double, double)}).
 *
 * @miremex.engine.category Agents And Space
 */
public class Point implements Serializable, Cloneable {

	private static final long serialVersionUID = -4287412830712366281L;

	/** The x coordinate (the latitude on a GIS map) */
	public double x;

	/** The y coordinate (the longitude on a GIS map) */
	public double y;

	/** The z coordinate */
	public double z;

	/**
	 * Creates a point at (0, 0, 0).
	 */
	public Point() {
	}

	/**
	 * Creates a point at (x, y, 0).
	 */
	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Creates a point at (x, y, z).
	 */
	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Creates a copy of the given point.
	 */
	public Point(Point p) {
		this(p.x, p.y, p.z);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

	/**
	 * Sets x and y; z stays as it is.
	 *
	 * @return this point
	 */
	public Point setLocation(double x, double y) {
		this.x = x;
		this.y = y;
		return this;
	}

	/**
	 * Sets all three coordinates.
	 *
	 * @return this point
	 */
	public Point setLocation(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	/**
	 * Copies the coordinates of the given point into this one.
	 *
	 * @return this point
	 */
	public Point setLocation(Point p) {
		return setLocation(p.x, p.y, p.z);
	}

	/**
	 * Latitude of this point on a GIS map (the x coordinate), in degrees.
	 */
	public double getLatitude() {
		return x;
	}

	/**
	 * Longitude of this point on a GIS map (the y coordinate), in degrees.
	 */
	public double getLongitude() {
		return y;
	}

	/**
	 * Sets latitude and longitude (x and y) in degrees.
	 *
	 * @return this point
	 */
	public Point setLatLon(double latitude, double longitude) {
		return setLocation(latitude, longitude);
	}

	/**
	 * 3D distance to the given point.
	 */
	public double distance(Point p) {
		return Math.sqrt(distanceSq(p));
	}

	/**
	 * 3D distance to the point (x, y, z).
	 */
	public double distance(double x, double y, double z) {
		return Math.sqrt(distanceSq(x, y, z));
	}

	/**
	 * Squared 3D distance to the given point.
	 */
	public double distanceSq(Point p) {
		return distanceSq(p.x, p.y, p.z);
	}

	/**
	 * Squared 3D distance to the point (x, y, z).
	 */
	public double distanceSq(double x, double y, double z) {
		double dx = x - this.x;
		double dy = y - this.y;
		double dz = z - this.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Squared distance in the (x, y) plane to the point (x, y).
	 */
	public double distanceSq(double x, double y) {
		double dx = x - this.x;
		double dy = y - this.y;
		return dx * dx + dy * dy;
	}

	/**
	 * Distance in the (x, y) plane to the given point; z is ignored.
	 */
	public double distance2D(Point p) {
		return Math.sqrt(distanceSq(p.x, p.y));
	}

	/**
	 * Distance in the (x, y) plane to the point (x, y).
	 */
	public double distance2D(double x, double y) {
		return Math.sqrt(distanceSq(x, y));
	}

	/**
	 * Squared distance in the (x, y) plane to the given point; z is ignored.
	 */
	public double distanceSq2D(Point p) {
		return distanceSq(p.x, p.y);
	}

	/**
	 * Adds the coordinates of the given point to this one.
	 *
	 * @return this point
	 */
	public Point add(Point p) {
		x += p.x;
		y += p.y;
		z += p.z;
		return this;
	}

	/**
	 * Subtracts the coordinates of the given point from this one.
	 *
	 * @return this point
	 */
	public Point sub(Point p) {
		x -= p.x;
		y -= p.y;
		z -= p.z;
		return this;
	}

	/**
	 * Returns {@code true} if every coordinate of the given point differs from this one's by at
	 * most {@code tolerance}.
	 */
	public boolean equals(Point p, double tolerance) {
		return p != null
			&& Math.abs(p.x - x) <= tolerance
			&& Math.abs(p.y - y) <= tolerance
			&& Math.abs(p.z - z) <= tolerance;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Point p = (Point) obj;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && Double.compare(z, p.z) == 0;
	}

	@Override
	public int hashCode() {
		int result = Double.hashCode(x);
		result = 31 * result + Double.hashCode(y);
		result = 31 * result + Double.hashCode(z);
		return result;
	}

	@Override
	public Point clone() {
		try {
			return (Point) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
