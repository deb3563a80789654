/*
 * Contract for network markup that can answer point queries. Each randomPointInside overload
 * reduces to the abstract (Random, Point) form.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;
import java.util.Random;

public interface INetworkMarkupElement extends Serializable {
  public INetwork getNetwork();

  public double getNearestPoint(Point srcPoint, Point dstPoint);

  public boolean contains(double x, double y);

  public Agent getSpace();

  public default Point randomPointInside() {
    return randomPointInside((Point)null);
  }

  public default Point randomPointInside(Point result) {
    // Draws from the engine's default generator of the element's space, and fails with a runtime
    // error when there is no space.
    Presentable p = getSpace();
    if(p == null) {
      throw new RuntimeException(Messages.ELEMENT_HAS_NO_SPACE);
    }
    return randomPointInside(p.getEngine().getDefaultRandomGenerator(), result);
  }

  public default Point randomPointInside(Random rnd) {
    return randomPointInside(rnd, null);
  }

  public Point randomPointInside(Random rnd, Point result);
}
