package com.miremex.engine.internal.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeCAD;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.TextAlignment;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Random;

/**
 * The dirty flags of the elements drawn by the animation client, and the helpers that write
 * their SVG attributes and test their geometry.
 * <p>
 * Attributes go to the client as two parallel lists, names and values; a name may repeat and
 * a value may be {@code null} (an attribute with no value).
 */
@MireMexInternalAPI
public final class DefaultStyles
{
  public static final int DIRTY_POSITION = 1;
  public static final int DIRTY_SCALE = 2;
  public static final int DIRTY_SHAPE_SPECIFIC = 4;
  // Flags of shapes: each includes DIRTY_SHAPE_SPECIFIC, so that its change reaches postSVGShapeSpecificAttributes.
  public static final int PROPERTY_SCALE = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int PROPERTY_ITEMS = DIRTY_SHAPE_SPECIFIC | 32;
  public static final int PROPERTY_DATA = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int SCALE = DIRTY_SHAPE_SPECIFIC | 256;
  public static final int LINE_WIDTH = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int LINE_COLOR = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int PROPERTY_COLORS = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int DIMENSIONS = DIRTY_SHAPE_SPECIFIC | 256;
  public static final int PLATFORM_COLOR = DIRTY_SHAPE_SPECIFIC | 512;
  public static final int DOOR_STATE = DIRTY_SHAPE_SPECIFIC | 1024;
  public static final int PROPERTY_Z = DIRTY_SHAPE_SPECIFIC | 16;
  public static final int PROPERTY_SCALE_Z = DIRTY_SHAPE_SPECIFIC | 32;
  public static final int DIRTY_GEOMETRY = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int DIRTY_ARROW = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int DIRTY_TEXT = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int DIRTY_SIZE = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int DIRTY_APPEARANCE = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int DIRTY_CONTENT = DIRTY_SHAPE_SPECIFIC | 16;
  /** Canvas drawing since the last frame: sent as commands, not as the full description (so not shape-specific) */
  public static final int DIRTY_IMAGE = 1 << 16;
  public static final int DIRTY_VALUE = DIRTY_SHAPE_SPECIFIC | 16;
  public static final int DIRTY_EDITABLE = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int DIRTY_ENABLED = DIRTY_SHAPE_SPECIFIC | 32;
  public static final int DIRTY_EMBEDDED_OBJECT = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int DIRTY_3D_ROTATION = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int DIRTY_TRANSFORM = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int DIRTY_SIZE_SCALE = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int DIRTY_GEO = DIRTY_SHAPE_SPECIFIC | 256;
  public static final int DIRTY_PROPERTIES = DIRTY_SHAPE_SPECIFIC | 64;
  /** A download file that appears or goes shows in the "enabled" attribute, so it resends that */
  public static final int DIRTY_FILE_EXISTS = DIRTY_ENABLED;
  public static final int SIZE_CHANGED = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int VIEW_CHANGED = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int LAYERS_CHANGED = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int SHAPEFILES_CHANGED = DIRTY_SHAPE_SPECIFIC | 256;
  public static final int VISIBILITY = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int ROTATION = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int Z = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int SCALE_Z = DIRTY_SHAPE_SPECIFIC | 256;
  public static final int SIZE = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int INDEX = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int IMAGE_FILES = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int DIRTY_ITEMS = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int DIRTY_MULTIPLE = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int DIRTY_ICON_OFFSET = DIRTY_SHAPE_SPECIFIC | 512;
  public static final int GEOMETRY_CHANGED = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int DIRTY_LAYOUT = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int DIRTY_SVG = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int DIRTY_RANGE = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int DIRTY_COLOR = DIRTY_SHAPE_SPECIFIC | 8;
  public static final int DIRTY_FONT = DIRTY_SHAPE_SPECIFIC | 128;
  public static final int DIRTY_ALIGNMENT = DIRTY_SHAPE_SPECIFIC | 256;
  public static final int navigationFlag = DIRTY_SHAPE_SPECIFIC | 16;
  public static final int visibilityFlag = DIRTY_SHAPE_SPECIFIC | 64;
  public static final int cameraFlag = DIRTY_SHAPE_SPECIFIC | 128;
  // Flags of markup elements, lights and other elements with their own flag sets.
  public static final int COLOR_FLAG = 256;
  public static final int VISIBILITY_FLAG = 8;
  public static final int GEOMETRY = 32;
  public static final int POSITION = 16;
  public static final int ELEVATION = 512;
  public static final int COLOR = 128;
  public static final int CONTENT = 512;
  public static final int PHASE = 16;
  public static final int DIRECTION = 16;
  public static final int OFFSET = 256;
  public static final int LINE_STYLE = 16;
  public static final int FILL_STYLE = 32;
  public static final int STROKE = 16;
  public static final int FILL = 32;
  public static final int SHAPE = 512;
  public static final int DIRTY_SHAPE = 16;
  public static final int DIRTY_STATE = 16;
  public static final int DIRTY_Z = 32;
  public static final int PROPERTY_POSITION = 16;
  public static final int PROPERTY_SIZE = 256;
  public static final int CHANGE_POSITION = 16;
  public static final int CHANGE_SIZE = 32;
  public static final int CHANGE_LINE_COLOR = 64;
  public static final int CHANGE_FILL_COLOR = 128;
  public static final int Z_POSITION = 32;
  public static final int OFFSETS = 64;
  public static final int SVG_STROKE_COLOR = 16;
  public static final int SVG_STROKE_STYLE = 32;
  public static final int FILL_FLAG = 64;
  public static final int TITLE_FLAG = 128;
  public static final int RADIUS_FLAG = 256;
  public static final int POSITION_FLAG = 512;
  public static final int SVG_LONLAT_FLAG = 64;
  public static final int SVG_SHAPE = 16;
  public static final int LANE_COLORS = 32;
  public static final int STATIC_PROPERTIES = 64;
  public static final int DYNAMIC_PROPERTIES = DIRTY_STATE;
  public static final int Z_COORDINATE = 256;
  public static final int FILL_COLOR = 64;
  public static final int PROPERTY_COLOR = 32;
  public static final int PROPERTY_TROLLEY_COLOR = 64;
  public static final int PROPERTY_GEOMETRY = 128;
  public static final int COLOR_MAP = 256;
  public static final int DETAILED_MARKUP = 16;
  public static final int MARKUP_Z = 16;
  public static final int BATCHES = 512;
  public static final int POSITION_Z = 64;
  public static final int CHANGE_SHAPE = 16;
  public static final int CHANGE_PATH = 32;
  public static final int CHANGE_Z = 64;
  public static final int MARKUP_DETAILS = 16;
  public static final int SERVICE_COLOR_FLAG = 16;
  public static final int SERVICES_FLAG = 32;
  public static final int CHANGE_COLORS = 64;
  public static final int STATE = 512;
  public static final int STROKE_COLOR = 128;
  public static final int RACK_DATA = 512;
  public static final int SLOT_SHIFT = 1024;
  public static final int PROGRESS = 1024;
  public static final int PATH_DATA = 16;
  public static final int LEVEL_Z = 256;
  public static final int PROPERTIES_CHANGED = 8;
  public static final int VISIBILITY_CHANGED = 32;
  public static final int TRANSFORM_CHANGED = 16;
  public static final int ROTATION_CHANGED = 64;
  public static final int Z_CHANGED = 512;
  public static final int LIGHT_PARAMETERS = 128;
  public static final int ROTATION_X = 256;

  /** A path reused by drawing code of the calling thread. */
  public static final ThreadLocal<GeneralPath> sharedPath = ThreadLocal.withInitial(GeneralPath::new);
  /** Point coordinates reused by drawing code of the calling thread (12 slots; the first three points are (0,0), (1,0), (0,1)). */
  public static final ThreadLocal<double[]> TEMP_POINTS = ThreadLocal.withInitial(() -> new double[] {0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
  /** A rectangle reused by drawing code of the calling thread. */
  public static final ThreadLocal<Rectangle2D.Double> TEMP_RECTANGLE = ThreadLocal.withInitial(Rectangle2D.Double::new);

  private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 11);
  private static final Stroke DEFAULT_STROKE = new BasicStroke(1f);
  private static final Stroke BORDER_STROKE = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
  private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, true);
  /** Distance within which a point is on an open curve. */
  private static final float CURVE_PICK_WIDTH = 3f;

  private DefaultStyles()
  {
  }

  // ---------------------------------------------------------------------------------------
  // Attributes
  // ---------------------------------------------------------------------------------------

  /**
   * Adds an attribute. Numbers are formatted by {@link SVGUtils#svgNumberFormat(double)}, colors and textures
   * by {@link SharedUtils#svgColor(Paint)}, enums by their name and anything else by {@code toString()};
   * a {@code null} value gives an attribute with no value.
   */
  public static void addAttribute(List<String> names, List<String> values, String name, Object value)
  {
    names.add(name);
    values.add(toSVGValue(value));
  }

  /**
   * Adds a paint attribute; a {@code null} paint is written as {@code none}.
   */
  public static void addAttribute(List<String> names, List<String> values, String name, Paint value)
  {
    names.add(name);
    values.add(SharedUtils.svgColor(value));
  }

  /**
   * Adds an attribute with no value (a flag or a command to the client).
   */
  public static void addAttribute(List<String> names, List<String> values, String name)
  {
    names.add(name);
    values.add(null);
  }

  /**
   * Adds the position and rotation of an element: see {@link #addTransformAttributes}.
   */
  public static void addAttribute(List<String> names, List<String> values, double x, double y, double rotation)
  {
    addTransformAttributes(names, values, x, y, rotation);
  }

  /** Same as {@link #addAttribute(List, List, String, Object)}. */
  public static void addProperty(List<String> names, List<String> values, String name, Object value)
  {
    addAttribute(names, values, name, value);
  }

  /** Same as {@link #addAttribute(List, List, String, Object)}. */
  public static void appendProperty(List<String> names, List<String> values, String name, Object value)
  {
    addAttribute(names, values, name, value);
  }


  /** Same as {@link #addAttribute(List, List, String, Object)}. */
  public static void addParam(List<String> names, List<String> values, String name, Object value)
  {
    addAttribute(names, values, name, value);
  }





  /** Same as {@link #addAttribute(List, List, String, Object)}. */
  public static void writeAttribute(List<String> names, List<String> values, String name, Object value)
  {
    addAttribute(names, values, name, value);
  }

  /** Same as {@link #addAttribute(List, List, String)}. */
  public static void writeAttribute(List<String> names, List<String> values, String name)
  {
    addAttribute(names, values, name);
  }

  /** Adds a text attribute (the packet writer escapes it). */
  public static void appendTextProperty(List<String> names, List<String> values, String name, String text)
  {
    names.add(name);
    values.add(text);
  }

  /** Adds a number attribute. */
  public static void addNumberAttribute(List<String> names, List<String> values, String name, double value)
  {
    names.add(name);
    values.add(SVGUtils.svgNumberFormat(value));
  }


  /**
   * Adds the position and rotation (radians) of an element as the {@code transform} attribute:
   * {@code translate(x,y)} followed by {@code rotate(degrees)} when the rotation is not 0.
   */
  public static void addTransformAttributes(List<String> names, List<String> values, double x, double y, double rotation)
  {
    String t = "translate(" + SVGUtils.svgNumberFormat(x) + "," + SVGUtils.svgNumberFormat(y) + ")";
    if (rotation != 0)
    {
      t += " rotate(" + SVGUtils.svgNumberFormat(Math.toDegrees(rotation)) + ")";
    }
    names.add("transform");
    values.add(t);
  }


  /** Same as {@link #addTransformAttributes}. */
  public static void addPosition(List<String> names, List<String> values, double x, double y, double rotation)
  {
    addTransformAttributes(names, values, x, y, rotation);
  }


  /** Adds the position of an element, with no rotation: see {@link #addTransformAttributes}. */
  public static void addPosition(List<String> names, List<String> values, double x, double y)
  {
    addTransformAttributes(names, values, x, y, 0);
  }


  /** Adds the scale of an element as the {@code scale} attribute, {@code sx:sy}. */
  public static void addScaleAttributes(List<String> names, List<String> values, double scaleX, double scaleY)
  {
    names.add("scale");
    values.add(SVGUtils.svgNumberFormat(scaleX) + ":" + SVGUtils.svgNumberFormat(scaleY));
  }


  /** Adds the rotation (radians) of a 3D element about the x, y and z axes as {@code 3d-rotation}, {@code x:y:z}. */
  public static void addRotation(List<String> names, List<String> values, double rotationX, double rotationY, float rotationZ)
  {
    names.add("3d-rotation");
    values.add(SVGUtils.svgNumberFormat(rotationX) + ":" + SVGUtils.svgNumberFormat(rotationY) + ":" + SVGUtils.svgNumberFormat(rotationZ));
  }

  /**
   * Adds the attributes an element is created with at the client: its tag ({@code tag}), the id of
   * its parent ({@code parent}), the id of the sibling it is placed after ({@code after}), the draw
   * mode ({@code draw-mode}) and whether the client reports clicks on it ({@code interactive}).
   * @param tag the tag
   * @param parent the parent, or {@code null} for a top-level element
   * @param nextSibling the sibling drawn just before this element, or {@code null} to place it first
   * @param drawMode 2D, 3D or both; {@code null} when the element is drawn in no mode
   * @param interactive whether the element is interactive
   */
  public static void addCreationAttributes(List<String> names, List<String> values, String tag, SVGElement parent, SVGElement nextSibling, ShapeDrawMode drawMode, boolean interactive)
  {
    addAttribute(names, values, "tag", tag);
    if (parent != null && parent.getSVGId() != 0)
    {
      addAttribute(names, values, "parent", Long.toString(parent.getSVGId()));
    }
    if (nextSibling != null && nextSibling.getSVGId() != 0)
    {
      addAttribute(names, values, "after", Long.toString(nextSibling.getSVGId()));
    }
    if (drawMode != null)
    {
      addAttribute(names, values, "draw-mode", drawMode.getSVGString());
    }
    addAttribute(names, values, "interactive", interactive ? "true" : "false");
  }



  /**
   * Returns whether the client reports clicks on the shape: a public, displayed shape can handle them.
   */
  public static boolean isInteractive(Shape shape)
  {
    return shape.canHandleClick(true);
  }

  /**
   * Returns whether the client reports user actions on the markup element: only elements whose
   * class handles them ({@code executeUserAction}) do.
   */
  public static boolean getElementStyle(AbstractMarkup markup)
  {
    try
    {
      return markup.getClass().getMethod("executeUserAction", String.class).getDeclaringClass() != AbstractMarkup.class;
    }
    catch (NoSuchMethodException e)
    {
      return false;
    }
  }

  private static String toSVGValue(Object value)
  {
    if (value == null)
    {
      return null;
    }
    if (value instanceof String)
    {
      return (String) value;
    }
    if (value instanceof Double || value instanceof Float)
    {
      return SVGUtils.svgNumberFormat(((Number) value).doubleValue());
    }
    if (value instanceof Paint)
    {
      return SharedUtils.svgColor((Paint) value);
    }
    if (value instanceof Enum)
    {
      return ((Enum<?>) value).name();
    }
    return value.toString();
  }

  // ---------------------------------------------------------------------------------------
  // Fonts and strokes
  // ---------------------------------------------------------------------------------------

  /** Returns the default font of texts. */
  public static Font defaultFont()
  {
    return DEFAULT_FONT;
  }


  /** Returns the default stroke, 1 pixel wide. */
  public static Stroke defaultStroke()
  {
    return DEFAULT_STROKE;
  }

  /** Returns the stroke of borders. */
  public static Stroke getBorderStroke()
  {
    return BORDER_STROKE;
  }

  /**
   * Creates the stroke of a line of the given width and style.
   * @param width line width
   * @param lineStyle solid, dotted or dashed
   * @param roundCaps whether the line ends and joins are round
   */
  public static Stroke createStroke(float width, LineStyle lineStyle, boolean roundCaps)
  {
    int cap = roundCaps ? BasicStroke.CAP_ROUND : BasicStroke.CAP_BUTT;
    int join = roundCaps ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER;
    float w = Math.max(width, 1f);
    if (lineStyle == LineStyle.LINE_STYLE_DOTTED)
    {
      return new BasicStroke(width, cap, join, 10f, new float[] { w, 2f * w }, 0f);
    }
    if (lineStyle == LineStyle.LINE_STYLE_DASHED)
    {
      return new BasicStroke(width, cap, join, 10f, new float[] { 4f * w, 2f * w }, 0f);
    }
    return new BasicStroke(width, cap, join, 10f);
  }

  /** Returns the width of the (single-line) text in the font. */
  public static double textWidth(String text, Font font)
  {
    if (text == null || text.isEmpty())
    {
      return 0;
    }
    return font.getStringBounds(text, FONT_RENDER_CONTEXT).getWidth();
  }


  /** Returns the height (ascent and descent) of the text in the font. */
  public static double textHeight(Font font, String text)
  {
    LineMetrics m = font.getLineMetrics(text == null ? "" : text, FONT_RENDER_CONTEXT);
    return m.getAscent() + m.getDescent();
  }

  /** Returns the distance from the top of a text to the baseline of its first line. */
  public static float firstLineOffset(Font font)
  {
    return font.getLineMetrics("", FONT_RENDER_CONTEXT).getAscent();
  }

  /** Returns the distance between the baselines of two lines of a text. */
  public static float lineHeight(Font font)
  {
    LineMetrics m = font.getLineMetrics("", FONT_RENDER_CONTEXT);
    return m.getAscent() + m.getDescent() + m.getLeading();
  }

  // ---------------------------------------------------------------------------------------
  // Coordinates
  // ---------------------------------------------------------------------------------------

  /**
   * Converts the point (px, py) to the x coordinate in the frame of an element placed at (x, y),
   * rotated by {@code rotation} (radians) and scaled by {@code scale}.
   */
  public static double toLocalX(double px, double py, double x, double y, double rotation, double scale)
  {
    double dx = px - x, dy = py - y;
    return (dx * Math.cos(rotation) + dy * Math.sin(rotation)) / scale;
  }

  /** The y counterpart of {@link #toLocalX}. */
  public static double toLocalY(double px, double py, double x, double y, double rotation, double scale)
  {
    double dx = px - x, dy = py - y;
    return (dy * Math.cos(rotation) - dx * Math.sin(rotation)) / scale;
  }





  /**
   * Converts the point, in place, from the frame of an element placed at (x, y), rotated by
   * {@code rotation} (radians) and scaled by (scaleX, scaleY), to the frame of its container.
   */
  public static void transformPoint(Point p, double x, double y, double rotation, double scaleX, double scaleY)
  {
    transformPointWithSinCos(p, x, y, Math.cos(rotation), Math.sin(rotation), scaleX, scaleY);
  }

  /** Same as {@link #transformPoint(Point, double, double, double, double, double)} with the cosine and sine of the rotation given. */
  public static void transformPointWithSinCos(Point p, double x, double y, double cos, double sin, double scaleX, double scaleY)
  {
    double lx = p.x * scaleX, ly = p.y * scaleY;
    p.x = x + lx * cos - ly * sin;
    p.y = y + lx * sin + ly * cos;
  }

  /** The 3D form of {@link #transformPoint(Point, double, double, double, double, double)}: z is scaled and shifted. */
  public static void transformPoint3D(Point p, double x, double y, double z, double rotation, double scaleX, double scaleY, double scaleZ)
  {
    transformPoint(p, x, y, rotation, scaleX, scaleY);
    p.z = z + p.z * scaleZ;
  }

  /** Same as {@link #transformPoint3D}, and the rotation of the position is turned by {@code rotation}. */
  public static void transform(Position p, double x, double y, double z, double rotation, double scaleX, double scaleY, double scaleZ)
  {
    transformPoint3D(p, x, y, z, rotation, scaleX, scaleY, scaleZ);
    p.rotation += rotation;
  }

  /** Returns a random point of the rectangle (0, 0, width, height) of the shape, in the frame of its container. */
  public static Point randomPointInRect(Shape shape, Random random, double width, double height)
  {
    Point p = new Point(width * random.nextDouble(), height * random.nextDouble(), 0);
    transformPoint(p, shape.getX(), shape.getY(), shape.getRotation(), shape.getScaleX(), shape.getScaleY());
    return p;
  }


  // ---------------------------------------------------------------------------------------
  // Hit tests, in the local frame of the element
  // ---------------------------------------------------------------------------------------

  /** Tests whether (x, y) lies in the rectangle from (0, 0) to (width, height); negative sizes extend the other way. */
  public static boolean isInsideRectangle(double x, double y, double width, double height)
  {
    return between(x, 0, width) && between(y, 0, height);
  }







  /** Tests whether (x, y) lies in the rectangle of the given size centered at (0, 0). */
  public static boolean isInsideCenteredRectangle(double x, double y, double width, double height)
  {
    return Math.abs(x) <= Math.abs(width) / 2 && Math.abs(y) <= Math.abs(height) / 2;
  }

  /** Tests whether (x, y) lies in the rectangle from (0, 0) to (width, height) with corners rounded by {@code radius}. */
  public static boolean isInsideRoundedRectangle(double x, double y, double width, double height, double radius)
  {
    double x0 = Math.min(0, width), y0 = Math.min(0, height);
    double r = 2 * Math.max(radius, 0);
    return isInsideRectangle(x, y, width, height) && new RoundRectangle2D.Double(x0, y0, Math.abs(width), Math.abs(height), r, r).contains(x, y);
  }

  /** Tests whether (x, y) lies in the ellipse with the given radii centered at (0, 0). */
  public static boolean isInsideEllipse(double x, double y, double radiusX, double radiusY)
  {
    if (radiusX == 0 || radiusY == 0)
    {
      return false;
    }
    double a = x / radiusX, b = y / radiusY;
    return a * a + b * b <= 1;
  }

  /**
   * Tests whether (x, y) lies in the sector of the ellipse with the given radii centered at (0, 0),
   * from {@code angleStart} over {@code angle} (radians, clockwise on the screen for positive angles).
   */
  public static boolean isInsideArc(double x, double y, double radiusX, double radiusY, double angleStart, double angle)
  {
    if (!isInsideEllipse(x, y, radiusX, radiusY))
    {
      return false;
    }
    if (Math.abs(angle) >= 2 * Math.PI)
    {
      return true;
    }
    double a = Math.atan2(y / radiusY, x / radiusX);
    double from = angle >= 0 ? angleStart : angleStart + angle;
    double d = Math.IEEEremainder(a - from, 2 * Math.PI);
    if (d < 0)
    {
      d += 2 * Math.PI;
    }
    return d <= Math.abs(angle);
  }

  /**
   * Tests whether (x, y) lies on a curve through the {@code n} points: inside it when it is closed,
   * within 3 pixels of it when open. Without manual control points the curve passes smoothly
   * through the points; with them, the points are taken as point, control, control, point, ...
   */
  public static boolean containsCurve(double x, double y, int n, double[] xs, double[] ys, boolean manualControlPoints, boolean closed)
  {
    if (n < 2)
    {
      return false;
    }
    Path2D.Double path = new Path2D.Double();
    path.moveTo(xs[0], ys[0]);
    if (manualControlPoints)
    {
      for (int i = 1; i + 2 < n; i += 3)
      {
        path.curveTo(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
      }
    }
    else
    {
      int segments = closed ? n : n - 1;
      for (int i = 0; i < segments; i++)
      {
        int i0 = closed ? (i - 1 + n) % n : Math.max(i - 1, 0);
        int i1 = i;
        int i2 = (i + 1) % n;
        int i3 = closed ? (i + 2) % n : Math.min(i + 2, n - 1);
        path.curveTo(xs[i1] + (xs[i2] - xs[i0]) / 6, ys[i1] + (ys[i2] - ys[i0]) / 6,
          xs[i2] - (xs[i3] - xs[i1]) / 6, ys[i2] - (ys[i3] - ys[i1]) / 6, xs[i2], ys[i2]);
      }
    }
    if (closed)
    {
      path.closePath();
      return path.contains(x, y);
    }
    return new BasicStroke(2 * CURVE_PICK_WIDTH).createStrokedShape(path).contains(x, y);
  }

  /**
   * Tests whether (x, y) lies in the text box: the text's baseline starts at y = 0, lines are
   * {@link #lineHeight(Font)} apart, and the alignment places x = 0 at the left, center or right of the box.
   */
  public static boolean containsTextPoint(double x, double y, String text, Font font, TextAlignment alignment)
  {
    if (text == null || text.isEmpty())
    {
      return false;
    }
    String[] lines = text.split("\r\n|\r|\n", -1);
    double width = 0;
    for (String line : lines)
    {
      width = Math.max(width, textWidth(line, font));
    }
    double left;
    if (alignment == TextAlignment.ALIGNMENT_CENTER)
    {
      left = -width / 2;
    }
    else if (alignment == TextAlignment.ALIGNMENT_RIGHT)
    {
      left = -width;
    }
    else
    {
      left = 0;
    }
    LineMetrics m = font.getLineMetrics(text, FONT_RENDER_CONTEXT);
    double top = -m.getAscent();
    double bottom = (lines.length - 1) * lineHeight(font) + m.getDescent();
    return x >= left && x <= left + width && y >= top && y <= bottom;
  }

  private static boolean between(double v, double a, double b)
  {
    return a <= b ? v >= a && v <= b : v >= b && v <= a;
  }
}
