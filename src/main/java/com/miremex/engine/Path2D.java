package com.miremex.engine;

/**
 * A polyline in the (x, y) plane: a base point (x, y) and {@link #getNPoints()} points given
 * relative to it.
 *
 * @miremex.engine.category Agents And Space
 */
public interface Path2D {

	/** x coordinate of the base point */
	double getX();

	/** y coordinate of the base point */
	double getY();

	/** Number of points of the path */
	int getNPoints();

	/** x of point {@code i} relative to the base point */
	double getPointDx(int i);

	/** y of point {@code i} relative to the base point */
	double getPointDy(int i);

	/**
	 * Length of segment {@code i}, from point {@code i} to point {@code i + 1}.
	 */
	default double getSegmentLength(int i) {
		return Math.hypot(getPointDx(i + 1) - getPointDx(i), getPointDy(i + 1) - getPointDy(i));
	}

	/**
	 * Length of the path: the sum of its segment lengths.
	 */
	default double getLength() {
		double length = 0;
		for (int i = 0; i < getNPoints() - 1; i++) {
			length += getSegmentLength(i);
		}
		return length;
	}

	/**
	 * Point at the given distance from the first point, measured along the path. Offsets
	 * beyond the ends give the first or last point.
	 *
	 * @param offset distance along the path
	 * @param out    point to store the result in, or {@code null} for a new one
	 * @return the point (absolute coordinates)
	 */
	default Point getPointAtOffset(double offset, Point out) {
		if (out == null) {
			out = new Point();
		}
		int n = getNPoints();
		if (n == 0) {
			return out.setLocation(getX(), getY(), 0);
		}
		int i = 0;
		double fraction = 0;
		if (offset > 0) {
			for (i = 0; i < n - 1; i++) {
				double len = getSegmentLength(i);
				if (offset <= len) {
					fraction = len > 0 ? offset / len : 0;
					break;
				}
				offset -= len;
			}
		}
		if (i >= n - 1) {
			return out.setLocation(getX() + getPointDx(n - 1), getY() + getPointDy(n - 1), 0);
		}
		return out.setLocation(
			getX() + getPointDx(i) + fraction * (getPointDx(i + 1) - getPointDx(i)),
			getY() + getPointDy(i) + fraction * (getPointDy(i + 1) - getPointDy(i)),
			0);
	}

}
