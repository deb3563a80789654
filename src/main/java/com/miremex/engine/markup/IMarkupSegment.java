package com.miremex.engine.markup;

import com.miremex.engine.Point;

import java.awt.geom.Path2D;

/**
 * A single piece (segment) of a markup path: a line, an arc or a geographic line.
 */
public interface IMarkupSegment {

	/**
	 * Returns the length of this segment.
	 */
	double length();

	/**
	 * Returns the start point of this segment, written into the given point (or a new one if null).
	 */
	Point getStart(Point p);

	/**
	 * Returns the end point of this segment, written into the given point (or a new one if null).
	 */
	Point getEnd(Point p);

	/**
	 * Sets the start point of this (not yet initialized) segment.
	 */
	void setStart(Point p);

	/**
	 * Sets the end point of this (not yet initialized) segment.
	 */
	void setEnd(Point p);

	/**
	 * Makes this segment start where the given one ends.
	 */
	void setStartNextTo(IMarkupSegment previous);

	/**
	 * Returns the squared distance from the given point to this segment.
	 */
	double getDistanceSq(Point p);

	/**
	 * Writes the point of this segment nearest to {@code p} into {@code result} (if not null)
	 * and returns the squared distance to it.
	 */
	double getNearestPoint(Point p, Point result);

	/**
	 * Returns the offset along this segment of the given point lying on it.
	 */
	double getOffsetOfPoint(double x, double y);

	/**
	 * Finds the first intersection of the ray from (originX, originY) through (directedPointX, directedPointY)
	 * with this segment, writes it into {@code result} and returns the distance from the origin to it,
	 * or -1 if the ray doesn't hit this segment.
	 */
	double getNearestPointOnRay2D(double originX, double originY, double directedPointX, double directedPointY, Point result);

	/**
	 * Appends this segment to the given path (which current point is the start of this segment).
	 */
	void addTo(Path2D path);
}
