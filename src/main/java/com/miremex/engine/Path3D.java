package com.miremex.engine;

/**
 * A polyline in 3D space: a base point (x, y, z) and {@link #getNPoints()} points given
 * relative to it.
 *
 * @miremex.engine.category Agents And Space
 */
public interface Path3D extends Path2D {

	/** z coordinate of the base point */
	double getZ();

	/** z of point {@code i} relative to the base point */
	double getPointDz(int i);

	/**
	 * Extra z offset of the path above its base point (0 unless the path lies on a raised
	 * level).
	 */
	default double getZOffset() {
		return 0;
	}

	/**
	 * Length of segment {@code i} in 3D.
	 */
	@Override
	default double getSegmentLength(int i) {
		return Utilities.getDistance(getPointDx(i), getPointDy(i), getPointDz(i),
			getPointDx(i + 1), getPointDy(i + 1), getPointDz(i + 1));
	}

	/**
	 * Point at the given distance from the first point, measured along the path in 3D. Offsets
	 * beyond the ends give the first or last point.
	 */
	@Override
	default Point getPointAtOffset(double offset, Point out) {
		out = Path2D.super.getPointAtOffset(offset, out);
		int n = getNPoints();
		double z;
		if (n == 0) {
			z = 0;
		} else if (offset <= 0) {
			z = getPointDz(0);
		} else {
			z = getPointDz(n - 1);
			for (int i = 0; i < n - 1; i++) {
				double len = getSegmentLength(i);
				if (offset <= len) {
					z = getPointDz(i) + (len > 0 ? offset / len : 0) * (getPointDz(i + 1) - getPointDz(i));
					break;
				}
				offset -= len;
			}
		}
		out.z = getZ() + z;
		return out;
	}
}
