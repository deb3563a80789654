package com.miremex.engine.internal.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;

import java.util.List;

/**
 * Dirty flags and helpers of the line shapes.
 */
@MireMexInternalAPI
public final class PresentationUtils
{
  /** The geometry (size and form) of a line changed. */
  public static final int DIRTY_GEOMETRY = DefaultStyles.DIRTY_GEOMETRY;
  public static final int DIRTY_LINE_COLOR = DefaultStyles.DIRTY_SHAPE_SPECIFIC | 128;
  public static final int DIRTY_LINE_STYLE = DefaultStyles.DIRTY_SHAPE_SPECIFIC | 256;
  public static final int DIRTY_FILL_COLOR = DefaultStyles.DIRTY_SHAPE_SPECIFIC | 512;

  /** Distance within which a point is on a thin line. */
  private static final double PICK_DISTANCE = 3;

  private PresentationUtils()
  {
  }

  /** See {@link DefaultStyles#addAttribute(List, List, String, Object)}. */
  public static void addAttribute(List<String> names, List<String> values, String name, Object value)
  {
    DefaultStyles.addAttribute(names, values, name, value);
  }

  /** See {@link DefaultStyles#addAttribute(List, List, String, java.awt.Paint)}. */
  public static void addAttribute(List<String> names, List<String> values, String name, java.awt.Paint value)
  {
    DefaultStyles.addAttribute(names, values, name, value);
  }

  /** See {@link DefaultStyles#transformPoint3D}. */
  public static void transformPoint(Point p, double x, double y, double z, double rotation, double scaleX, double scaleY, double scaleZ)
  {
    DefaultStyles.transformPoint3D(p, x, y, z, rotation, scaleX, scaleY, scaleZ);
  }

  /** See {@link DefaultStyles#toLocalX}. */
  public static double toLocalX(double px, double py, double x, double y, double rotation, double scale)
  {
    return DefaultStyles.toLocalX(px, py, x, y, rotation, scale);
  }

  /** See {@link DefaultStyles#toLocalY}. */
  public static double toLocalY(double px, double py, double x, double y, double rotation, double scale)
  {
    return DefaultStyles.toLocalY(px, py, x, y, rotation, scale);
  }

  /**
   * Tests whether (x, y) lies on the line from (0, 0) to (dx, dy) drawn with the given width;
   * thin lines are hit within 3 units.
   */
  public static boolean lineContains(double x, double y, double dx, double dy, float lineWidth)
  {
    double lenSq = dx * dx + dy * dy;
    double t = lenSq == 0 ? 0 : Math.max(0, Math.min(1, (x * dx + y * dy) / lenSq));
    double ex = x - t * dx, ey = y - t * dy;
    double d = Math.max(lineWidth / 2.0, PICK_DISTANCE);
    return ex * ex + ey * ey <= d * d;
  }
}
