/*
 * Adapts curve building to the route-provider interface. Paths are built from the two points'
 * coordinates by createCurve, lengths are read from the curve, and positions are found by distance
 * back from the curve's end.
 */
package com.miremex.engine;

import com.miremex.engine.markup.AbstractCurve;
import com.miremex.engine.markup.MarkupSegment;

abstract class CurvePathSupport implements CurveRouteProvider {

  private static final long serialVersionUID = 7534306551856110992L;

  public AbstractCurve<MarkupSegment> curvePath(Point from, Point to, AbstractCurve<MarkupSegment> trajectory) {
    // The trajectory argument is ignored; the result depends only on the two endpoints.
    return createCurve(from.x, from.y, from.z, to.x, to.y, to.z);
  }

  public Position positionBeforeEnd(AbstractCurve<MarkupSegment> trajectory, final double fromEnd, Position resultHolder) {
    // The offset counts back from the end: a curve of length 10 with fromEnd 3 gives the position
    // at offset 7.
    return trajectory.getPositionAtOffset(trajectory.length() - fromEnd, resultHolder);
  }

  @Override
  public double getDistance(Point from, Point to) {
    return getLength2(from.x, from.y, from.z, to.x, to.y, to.z);
  }

  public double curveLength(AbstractCurve<MarkupSegment> trajectory) {
    return trajectory.length();
  }

  // =============
  // Generic interface
  // =============

  @Override
  public double getLength(AbstractCurve<MarkupSegment> pathData) {
    return curveLength(pathData);
  }

  @Override
  public AbstractCurve<MarkupSegment> getPathData(Point from, Point to, AbstractCurve<MarkupSegment> trajectory) {
    return curvePath(from, to, trajectory);
  }

  @Override
  public Position getPositionAtOffset(AbstractCurve<MarkupSegment> trajectory, double toEnd, Position resultHolder) {
    return positionBeforeEnd(trajectory, toEnd, resultHolder);
  }
}
