package com.miremex.engine.internal.presentation;

import com.miremex.engine.AbstractShapeGISMap;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;

/**
 * Conversions between the frame of a GIS map shape and the frame that contains it.
 */
@MireMexInternalAPI
public final class MapPresentationUtils
{
  private MapPresentationUtils()
  {
  }

  /**
   * Converts, in place, a point in the frame of the map (as the map's forward conversion gives it)
   * to the frame that contains the map shape, applying its position, rotation and scale; a position
   * is turned by the map's rotation as well.
   * @return the point given
   */
  public static <P extends Point> P toScreenPoint(AbstractShapeGISMap map, P point)
  {
    if (point instanceof Position)
    {
      DefaultStyles.transform((Position) point, map.getX(), map.getY(), 0, map.getRotation(), map.getScaleX(), map.getScaleY(), 1);
    }
    else
    {
      DefaultStyles.transformPoint(point, map.getX(), map.getY(), map.getRotation(), map.getScaleX(), map.getScaleY());
    }
    return point;
  }
}
