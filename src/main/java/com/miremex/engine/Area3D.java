package com.miremex.engine;

/**
 * An axis-aligned box: a rectangle at (x, y) of the given width and height, lying at z (raised
 * by the z offset) and extending z-height upwards.
 *
 * @miremex.engine.category Agents And Space
 */
public interface Area3D {

	/** x of the left edge */
	double getX();

	/** y of the top edge */
	double getY();

	/** z of the base */
	double getZ();

	/** Extent along x */
	double getWidth();

	/** Extent along y */
	double getHeight();

	/** Extent along z */
	double getZHeight();

	/** Extra z offset of the base */
	double getZOffset();

	/**
	 * Returns {@code true} if the point (px, py) lies inside the rectangle, borders included.
	 */
	default boolean contains(double px, double py) {
		double x = getX(), y = getY();
		return px >= x && px <= x + getWidth() && py >= y && py <= y + getHeight();
	}

	/**
	 * Returns {@code true} if the point (px, py, pz) lies inside the box, borders included.
	 */
	default boolean contains(double px, double py, double pz) {
		double z = getZ() + getZOffset();
		return contains(px, py) && pz >= z && pz <= z + getZHeight();
	}
}
