package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

/**
 * Base class of the planar markup segments (lines and arcs) given by their start and end points in pixels.
 * The z coordinate changes linearly along the segment.
 */
public abstract class MarkupSegment extends AbstractMarkupSegment {
	private static final long serialVersionUID = -1626417452946207561L;

	double startX;
	double startY;
	double startZ;
	double endX;
	double endY;
	double endZ;

	/**
	 * Cached length of the projection of this segment to the XY plane.
	 */
	protected double cachedLength2D = -1;

	MarkupSegment() {
	}

	MarkupSegment(double startX, double startY, double startZ, double endX, double endY, double endZ) {
		this.startX = startX;
		this.startY = startY;
		this.startZ = startZ;
		this.endX = endX;
		this.endY = endY;
		this.endZ = endZ;
	}

	public double getStartX() {
		return startX;
	}

	public double getStartY() {
		return startY;
	}

	public double getStartZ() {
		return startZ;
	}

	public double getEndX() {
		return endX;
	}

	public double getEndY() {
		return endY;
	}

	public double getEndZ() {
		return endZ;
	}

	@Override
	public Point getStart(Point p) {
		if (p == null) {
			p = new Point();
		}
		return p.setLocation(startX, startY, startZ);
	}

	@Override
	public Point getEnd(Point p) {
		if (p == null) {
			p = new Point();
		}
		return p.setLocation(endX, endY, endZ);
	}

	@Override
	public Position getStart(Position p) {
		if (p == null) {
			p = new Position();
		}
		fillPositionAtOffset(0, p);
		return p;
	}

	@Override
	public Position getEnd(Position p) {
		if (p == null) {
			p = new Position();
		}
		fillPositionAtOffset(length(), p);
		return p;
	}

	@Override
	public void setStart(Point p) {
		checkNotInitialized();
		startX = p.x;
		startY = p.y;
		startZ = p.z;
	}

	@Override
	public void setEnd(Point p) {
		checkNotInitialized();
		endX = p.x;
		endY = p.y;
		endZ = p.z;
	}

	@Override
	public void setStartNextTo(IMarkupSegment previous) {
		setStart(previous.getEnd(new Point()));
	}

	/**
	 * Initializes this segment if it isn't initialized yet.
	 */
	public void validate() {
		if (cachedLength == -1) {
			initialize();
		}
	}

	/**
	 * Returns the length of the projection of this segment to the XY plane.
	 */
	public double length2D() {
		checkInitialized();
		return cachedLength2D;
	}

	/**
	 * Converts the offset along the XY projection of this segment into the offset along the segment.
	 */
	public double getOffsetFrom2D(double offset2D) {
		double l2 = length2D();
		return l2 == 0 ? 0 : offset2D * length() / l2;
	}

	/**
	 * Writes the point at the given offset along the XY projection of this segment into {@code p}.
	 */
	public void getPointAtOffset2D(double offset2D, Point p) {
		fillPointAtOffset(getOffsetFrom2D(offset2D), p);
	}

	/**
	 * Returns the squared planar distance from the given point to this segment.
	 */
	public double getDistanceSq(double x, double y) {
		return getNearestPoint(x, y, null);
	}

	@Override
	public double getDistanceSq(Point p) {
		return getNearestPoint(p.x, p.y, null);
	}

	@Override
	public double getNearestPoint(Point p, Point result) {
		return getNearestPoint(p.x, p.y, result);
	}

	/**
	 * Writes the point of this segment nearest to (x, y) into {@code result} (if not null)
	 * and returns the squared planar distance to it.
	 */
	public abstract double getNearestPoint(double x, double y, Point result);

	/**
	 * Returns the bounding rectangle of the XY projection of this segment.
	 */
	public abstract BoundingRectangle getBoundingRectangle();

	/**
	 * Returns the SVG path commands drawing this segment from its start point.
	 */
	public abstract String getSvgPathCommands();

	/**
	 * Returns the text form of this segment.
	 */
	public abstract CharSequence toDataString();

	/**
	 * Returns z at the given offset along the segment (linear between the ends).
	 */
	double zAtOffset(double offset) {
		double l = length();
		return l == 0 ? startZ : startZ + (endZ - startZ) * offset / l;
	}

	/**
	 * Returns the vertical rotation of a segment rising by dz over the planar length dl.
	 */
	static double verticalRotation(double dz, double dl) {
		return dz == 0 ? 0 : Math.atan2(dz, dl);
	}

	static double clampOffset(double offset, double length) {
		return offset < 0 ? 0 : (offset > length ? length : offset);
	}

	@Override
	public String toString() {
		return toDataString().toString();
	}
}
