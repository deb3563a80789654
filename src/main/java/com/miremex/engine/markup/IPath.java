/*
 * Contract for a network path between two nodes of type N, covering its end nodes, its direction,
 * its segments, positions by offset or with length units, and line styling.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.util.Iterator;

public interface IPath<N extends INode> extends AnimationMovingLocationProvider, INetworkMarkupElement {

  public default INode<?, ?> getPathEnd(PathEndType endType) {
    // BEGIN maps to the source and END to the target; any other value raises a runtime error, and
    // the trailing return only satisfies the compiler.
    switch(endType) {
      case BEGIN: return getSource();
      case END: return getTarget();
    }
    EngineUtilities.throwRuntimeError("Unsupported PathEndType");
    return null;
  }

  public N getSource();

  public void setSource(N n);

  public N getTarget();

  public void setTarget(N n);

  public boolean isBidirectional();

  public void setBidirectional(boolean bidirectional);

  public Point getStartPoint();

  public Point getStartPoint(Point resultTo);

  public Point getEndPoint();

  public Point getEndPoint(Point resultTo);

  public int getSegmentCount();

  public IMarkupSegment getSegment(int i);

  public Iterator<? extends IMarkupSegment> iterator();

  /**
   * Given one end node, returns the node at the opposite end.
   */
  public N getOtherNode(N node);

  public String getName();

  public Position getPositionAtOffset(double dist, Position positionTo);

  /**
   * Converts the distance from the given units before locating the position, unlike the unitless
   * overload above.
   */
  public Position getPositionAtOffset(double distance, LengthUnits lengthUnits, Position positionTo);

  public Position getStartPosition(Position startPos);

  public Position getEndPosition(Position endPos);

  public Color getLineColor();

  public void setLineColor(Paint lineColor);

  public Texture getLineTexture();

  /**
   * The width is labelled as a pixel value rather than a map distance.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getLineWidth();

  public void setLineWidth(double width);
}
