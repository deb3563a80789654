package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.presentation.SVGUtils;

import java.awt.geom.Path2D;

/**
 * Straight markup segment.
 */
public class MarkupSegmentLine extends MarkupSegment {
	private static final long serialVersionUID = 3075843431216370925L;

	/**
	 * Creates a line with both ends at (0, 0, 0), to be set by {@link #setStart(Point)} and {@link #setEnd(Point)}.
	 */
	public MarkupSegmentLine() {
	}

	/**
	 * Creates and initializes a line between the given points.
	 */
	public MarkupSegmentLine(double startX, double startY, double startZ, double endX, double endY, double endZ) {
		super(startX, startY, startZ, endX, endY, endZ);
		initialize();
	}

	@Override
	void initialize() {
		cachedLength2D = Math.hypot(endX - startX, endY - startY);
		cachedLength = Math.hypot(cachedLength2D, endZ - startZ);
	}

	@Override
	void fillPointAtOffset(double offset, Point p) {
		double l = length();
		double t = l == 0 ? 0 : clampOffset(offset, l) / l;
		p.setLocation(startX + (endX - startX) * t, startY + (endY - startY) * t, startZ + (endZ - startZ) * t);
	}

	@Override
	void fillPositionAtOffset(double offset, Position p) {
		fillPointAtOffset(offset, p);
		p.rotation = Math.atan2(endY - startY, endX - startX);
		p.verticalRotation = verticalRotation(endZ - startZ, cachedLength2D);
	}

	/**
	 * Returns the parameter (0 at the start, 1 at the end) of the projection of (x, y) onto this line, clamped to [0, 1].
	 */
	private double projection(double x, double y) {
		double dx = endX - startX;
		double dy = endY - startY;
		double lenSq = dx * dx + dy * dy;
		if (lenSq == 0) {
			return 0;
		}
		double t = ((x - startX) * dx + (y - startY) * dy) / lenSq;
		return t < 0 ? 0 : (t > 1 ? 1 : t);
	}

	@Override
	public double getNearestPoint(double x, double y, Point result) {
		double t = projection(x, y);
		double px = startX + (endX - startX) * t;
		double py = startY + (endY - startY) * t;
		if (result != null) {
			result.setLocation(px, py, startZ + (endZ - startZ) * t);
		}
		return (px - x) * (px - x) + (py - y) * (py - y);
	}

	/**
	 * Writes into {@code result} (if not null) the point of this line nearest to (x, y, z)
	 * and returns the squared distance to it.
	 */
	public double getNearestPoint(double x, double y, double z, Point result) {
		double dx = endX - startX;
		double dy = endY - startY;
		double dz = endZ - startZ;
		double lenSq = dx * dx + dy * dy + dz * dz;
		double t = lenSq == 0 ? 0 : ((x - startX) * dx + (y - startY) * dy + (z - startZ) * dz) / lenSq;
		t = t < 0 ? 0 : (t > 1 ? 1 : t);
		double px = startX + dx * t;
		double py = startY + dy * t;
		double pz = startZ + dz * t;
		if (result != null) {
			result.setLocation(px, py, pz);
		}
		return (px - x) * (px - x) + (py - y) * (py - y) + (pz - z) * (pz - z);
	}

	@Override
	public double getOffsetOfPoint(double x, double y) {
		return projection(x, y) * length();
	}

	@Override
	public double getNearestPointOnRay2D(double originX, double originY, double directedPointX, double directedPointY, Point result) {
		double rx = directedPointX - originX;
		double ry = directedPointY - originY;
		double sx = endX - startX;
		double sy = endY - startY;
		double denom = rx * sy - ry * sx;
		double qx = startX - originX;
		double qy = startY - originY;
		if (Math.abs(denom) < NEAR_ZERO) {
			// parallel: the ray hits the line only if collinear, then at its nearer end ahead of the origin
			if (Math.abs(qx * ry - qy * rx) > NEAR_ZERO) {
				return -1;
			}
			double rl = Math.hypot(rx, ry);
			if (rl == 0) {
				return -1;
			}
			double ds = (qx * rx + qy * ry) / rl;
			double de = ((endX - originX) * rx + (endY - originY) * ry) / rl;
			if (ds < 0 && de < 0) {
				return -1;
			}
			double d = (ds <= 0 || de <= 0) ? 0 : Math.min(ds, de);
			if (result != null) {
				result.setLocation(originX + rx / rl * d, originY + ry / rl * d);
			}
			return d;
		}
		double t = (qx * sy - qy * sx) / denom; // along the ray
		double u = (qx * ry - qy * rx) / denom; // along the segment
		if (t < 0 || u < -NEAR_ZERO || u > 1 + NEAR_ZERO) {
			return -1;
		}
		double ix = originX + rx * t;
		double iy = originY + ry * t;
		if (result != null) {
			result.setLocation(ix, iy);
		}
		return Math.hypot(ix - originX, iy - originY);
	}

	@Override
	public void addTo(Path2D path) {
		path.lineTo(endX, endY);
	}

	@Override
	public BoundingRectangle getBoundingRectangle() {
		return new BoundingRectangle(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY));
	}

	@Override
	public String getSvgPathCommands() {
		return "L" + SVGUtils.svgNumberFormat(endX) + " " + SVGUtils.svgNumberFormat(endY) + " ";
	}

	@Override
	public CharSequence toDataString() {
		return "L," + startX + "," + startY + "," + startZ + "," + endX + "," + endY + "," + endZ;
	}

	static final double NEAR_ZERO = 1e-12;
}
