/*
 * Adds GIS-specific straight legs to a shortest-path result: one leg leading from the path source
 * to a point, and one leading from a point into the target. The set methods create these legs and
 * the reset methods clear them. Positions along them are read from the far end using inherited
 * segment distances.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

public class GISShortestPathData extends ShortestPathData<GISNode, GISRoute> {
  private static final long serialVersionUID = 8378687979650698513L;

  GISMarkupSegmentLine toSourceSegment;
  GISMarkupSegmentLine fromTargetSegment;

  @Override
  public void setFromTargetDirection(Point from) {
    fromTargetSegment = new GISMarkupSegmentLine(from.x, from.y, target.x, target.y);
  }

  @Override
  public void setToSourceDirection(Point to) {
    toSourceSegment = new GISMarkupSegmentLine(source.x, source.y, to.x, to.y);
  }

  @Override
  public Position getToSourcePosition(double offset, Position resultTo) {
    if (resultTo == null) {
      resultTo = new Position();
    }
    // The offset is counted back from the leg's length: with sourceSegmentDistance 10 and offset
    // 3, the position lies 7 along the leg, so the leg must be set first.
    toSourceSegment.fillPositionAtOffset(sourceSegmentDistance - offset, resultTo);
    return resultTo;
  }

  @Override
  public Position getFromTargetPosition(double offset, Position resultTo) {
    if (resultTo == null) {
      resultTo = new Position();
    }
    fromTargetSegment.fillPositionAtOffset(targetSegmentDistance - offset, resultTo);
    return resultTo;
  }

  @Override
  public void resetFromTargetDirection() {
    fromTargetSegment = null;
  }

  @Override
  public void resetToSourceDirection() {
    toSourceSegment = null;
  }
}
