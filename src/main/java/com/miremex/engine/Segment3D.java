package com.miremex.engine;

/**
 * A straight segment in 3D space from (x, y, z) to (endX, endY, endZ).
 *
 * @miremex.engine.category Agents And Space
 */
public interface Segment3D {

	/** x of the start */
	double getX();

	/** y of the start */
	double getY();

	/** z of the start */
	double getZ();

	/** Extent along x: endX - x */
	double getDx();

	/** Extent along y: endY - y */
	double getDy();

	/** Extent along z: endZ - z */
	double getDz();

	/** x of the end */
	double getEndX();

	/** y of the end */
	double getEndY();

	/** z of the end */
	double getEndZ();

	/**
	 * Length of the segment in 3D.
	 */
	default double getLength() {
		return Math.sqrt(getDx() * getDx() + getDy() * getDy() + getDz() * getDz());
	}

	/**
	 * Point at the given distance from the start, measured along the segment; offsets beyond
	 * the ends give the start or the end.
	 */
	default Point getPointAtOffset(double offset, Point out) {
		if (out == null) {
			out = new Point();
		}
		double length = getLength();
		double f = length > 0 ? Math.max(0, Math.min(1, offset / length)) : 0;
		return out.setLocation(getX() + f * getDx(), getY() + f * getDy(), getZ() + f * getDz());
	}
}
