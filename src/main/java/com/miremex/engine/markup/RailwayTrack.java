package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Path3D;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.PresentationProperties;
import com.miremex.engine.markup.rail.IRailLibraryDataSourceFactory;
import com.miremex.engine.markup.rail.TrackDataSource;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Contains the path for train movement.
 */
public class RailwayTrack extends AbstractRailwayMarkup implements Bounded, Iterable<MarkupSegment>
{
  private static final long serialVersionUID = -6723077960020974080L;

  /**
   * what is to be drawn for this object, see constants {@link AgentConstants}
   */
  private PathDrawingType drawingType = AgentConstants.PATH_RAILROAD;

  /**
   * the RGB/gradient color of the path, drawn if drawing_type is PATH_LINE or PATH_DASHEDLINE
   */
  private Paint paint = UtilitiesColor.markupDefaultTrack;

  /**
   * the width of the path
   */
  private final LengthParameter width = new LengthParameter(1.5, LengthUnits.METER);

  /**
   * Switch links are transient and are assigned by the package-private setters.
   */
  @MireMexCustomSerialization
  private transient RailwaySwitch startSwitch;
  @MireMexCustomSerialization
  private transient RailwaySwitch endSwitch;
  /**
   * Activates or deactivates the path
   */
  private boolean blocked = false;

  /**
   * The data source is transient and is created in both constructors rather than read from the
   * serialized form.
   */
  @MireMexCustomSerialization
  private transient TrackDataSource dataSource;

  private List<PositionOnTrack> positionsOnTrack = new ArrayList<>();

  void addPositionOnTrack(PositionOnTrack positionOnTrack) {
    positionsOnTrack.add(positionOnTrack);
  }

  public List<PositionOnTrack> getPositionsOnTrack() {
    // Returns a read-only view, so later additions through addPositionOnTrack are visible in it.
    return Collections.unmodifiableList(positionsOnTrack);
  }

  public RailwayTrack()
  {
    this.dataSource = (TrackDataSource) IRailLibraryDataSourceFactory.create(this, true);
  }

  /**
   * for internal use only
   */
  @Deprecated
  public RailwayTrack(Agent owner,
                      ShapeDrawMode mode,
                      boolean visible,
                      PathDrawingType drawing_type,
                      Paint color,
                      double width,
                      MarkupSegment... segments)
  {
    super(owner, mode, visible);
    drawingType = drawing_type;
    this.paint = color;
    // The legacy width argument means pixels for the line and dashed-line types, and default
    // length units for every other drawing type.
    switch (drawing_type)
    {
      case PATH_LINE:
      case PATH_DASHEDLINE:
        this.width.setPixels(width);
        break;
      default:
        this.width.setValue(width);
    }
    for (MarkupSegment segment : segments)
      curve.addSegment(segment);
    this.dataSource = (TrackDataSource) IRailLibraryDataSourceFactory.create(this, true);
  }

  @MireMexInternalAPI
  public TrackDataSource getDataSource() {
    return dataSource;
  }

  @Override
  void resetColorsToRed()
  {
    // Goes through setColor, so the style change is marked only if the paint actually differs.
    setColor(UtilitiesColor.red);
  }

  /**
   * (1) Activates the track if not empty, or
   * (2) If the track is empty, gets priority so that the train gets it.
   */
  public void block()
  {
    setBlocked(true);
  }

  /**
   * Unblocks the track, making it available for new agents.
   */
  public void unblock()
  {
    setBlocked(false);
  }

  public boolean isBlocked()
  {
    return blocked;
  }

  public void setBlocked(boolean blocked)
  {
    // Only a real change of state has any effect. Without a data source, the rail-library error
    // helper is called before the flag is touched.
    if (isBlocked() != blocked)
    {
      if (dataSource == null) {
        IRailLibraryDataSourceFactory.throwRailLibNotLoadedError();
      }
      // The flag is set before the data source is notified, so onToggleBlock sees the new state.
      this.blocked = blocked;
      dataSource.onToggleBlock();
    }
  }

  /**
   * Reserves this track for a new train
   *
   * @param trains the trains to reserve the track for
   */
  public void reserveFor(Agent... trains)
  {
    // Reserving requires the rail library. Most queries below instead return neutral defaults when
    // no data source exists.
    if (dataSource == null) {
      IRailLibraryDataSourceFactory.throwRailLibNotLoadedError();
    }
    dataSource.reserveFor(trains);
  }

  /**
   * Returns list of reservations
   */
  public List<Agent> reservations()
  {
    // Without a data source this returns an immutable empty list.
    return dataSource == null ? Collections.emptyList() : dataSource.getReservations();
  }

  /**
   * Checks if this track has free space for such train
   *
   * @return true if there is space.
   */
  public boolean isAvailableFor(final Agent train)
  {
    // Without a data source every train counts as fitting.
    return dataSource == null || dataSource.isAvailableFor(train);
  }

  /**
   * Cancels any reservations.
   */
  public void cancelReservation()
  {
    if (dataSource != null) {
      dataSource.cancelReservation();
    }
  }

  public RailwaySwitch getStartSwitch()
  {
    return startSwitch;
  }

  void setStartSwitch(RailwaySwitch startSwitch)
  {
    this.startSwitch = startSwitch;
  }

  public RailwaySwitch getEndSwitch()
  {
    return endSwitch;
  }

  void setEndSwitch(RailwaySwitch endSwitch)
  {
    this.endSwitch = endSwitch;
  }

  /**
   * The list of trains located on this track
   */
  public List<Agent> getTrains()
  {
    return dataSource == null ? Collections.emptyList() : dataSource.getTrains();
  }

  /**
   * Returns another switch - the opposite to the passed
   */
  public RailwaySwitch getOtherSwitch(RailwaySwitch otherwise)
  {
    // Switches are compared by identity. Any argument other than the start switch, including null
    // or an unrelated switch, yields the start switch.
    return this.startSwitch == otherwise ? endSwitch : startSwitch;
  }

  public RailwaySwitch getSwitch(boolean aEnd)
  {
    // true selects the end switch and false selects the start switch.
    return aEnd ? endSwitch : startSwitch;
  }

  @Override
  void doInitialize()
  {
    super.doInitialize();
    // The curve is initialized after the superclass initialization completes.
    curve.initialize();
  }

  public PathDrawingType getDrawingType()
  {
    return drawingType;
  }

  public void setDrawingType(PathDrawingType drawingType)
  {
    // The drawing type also selects the markup name and which style properties are sent, so
    // everything is marked changed rather than a single style.
    addSvgFlags(-1);
    this.drawingType = drawingType;
  }

  /**
   * Set the color of this track
   *
   * @param color : color to set
   */
  public void setColor(Color color)
  {
    setColor((Paint) color);
  }

  public void setColor(Paint paint)
  {
    // Objects.equals allows null. Setting an equal paint marks nothing as changed.
    if (Objects.equals(paint, this.paint)) {
      return;
    }
    this.paint = paint;
    addSvgFlags(PresentationProperties.STYLE_PATH_COLOR);
  }

    /**
     * Get the color of the track
     */
  public Color getColor()
  {
    // Returns null when the paint is a Texture or any non-Color Paint.
    return paint instanceof Color ? (Color)paint : null;
  }

  public Texture getTexture()
  {
    return paint instanceof Texture ? (Texture)paint : null;
  }

  @Deprecated
  public void setWidth(double width)
  {
    // This legacy setter always stores pixels, whatever the drawing type.
    this.width.setPixels(width);
    addSvgFlags(PresentationProperties.STYLE_PATH_WIDTH);
  }

  public void setWidth(double value, LengthUnits units)
  {
    this.width.setValue(value, units);
    addSvgFlags(PresentationProperties.STYLE_PATH_WIDTH);
  }

  /**
   * Returns the width of this path in pixels.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getWidth()
  {
    // The railroad drawing type reports twice the stored width. For example, a stored 10 px is
    // returned as 20.
    double width = this.width.getPixels(this);
    if (drawingType == AgentConstants.PATH_RAILROAD)
    {
      return 2.0 * width;
    }
    return width;
  }

  /**
   * Retrieves the track width in the specified units according to the scale of the projections.
   * @param units specified units
   * @return track width
   */
  public double getWidth(LengthUnits units)
  {
    // Unlike getWidth(), this value is never doubled for the railroad type.
    return width.getValue(this, units);
  }

  // 
  // -----------------------------         CURVE            ------------------
  // 

    /**
     * Checks if a point is on the curve
     */
  @Override
  public boolean contains(double x, double y)
  {
    // The default tolerance is a squared distance. 1e-8 corresponds to a distance of 1e-4 px.
    return containsSq(x, y, 1e-08);
  }

  /**
   * The same as {@link #contains(double, double)}, but a custom precision is set
   */
  public boolean contains(double x, double y, double precision)
  {
    // The precision is squared before the check. For example, 0.5 becomes 0.25.
    return containsSq(x, y, Utilities.sqr(precision));
  }

  /**
   * The same as {@link #contains(double, double, double)}, but a precision value is squared dst^2
   */
  public boolean containsSq(double x, double y, double dstSq)
  {
    return curve.containsSq(x, y, dstSq);
  }

  /**
   * Starts a new line
   */
  public void startDrawing(double x, double y, double z)
  {
    curve.startDrawing(x, y, z);
  }

  /**
   * Draws a line in this curve to the specified point.
   */
  public void lineTo(double x, double y, double z)
  {
    curve.lineTo(x, y, z);
  }

  /**
   * Draws an arc to (xe,ye).
   * @param centerX x coordinate of the center of the arc
   * @param centerY y coordinate of the center of the arc
   * @param radius radius of the arc
   * @param z z coordinate of the end of the arc
   * @param startAngle the start angle
   * @param endAngle the end angle
   */
  public void arcTo(double centerX, double centerY, double radius, double z, double startAngle, double endAngle)
  {
    curve.arcTo( centerX,  centerY,  radius,  z,  startAngle,  endAngle);
  }

  /**
   * Returns the start point of the path
   */
  Point getStartPoint()
  {
    // Curve coordinates are local and must be transformed before being returned.
    Point point = curve.getStartPoint(null);
    addOutsideLevelZ(point);
    return point;
  }

  /**
   * Returns the end point of the path
   */
  Point getEndPoint()
  {
    Point point = curve.getEndPoint(null);
    addOutsideLevelZ(point);
    return point;
  }

  /**
   * Appends a new segment to the curve
   */
  public void addSegment(MarkupSegment newSegment)
  {
    curve.addSegment(newSegment);
  }

  /**
   * Returns the number of appended segments in this curve
   */
  public int getSegmentCount()
  {
    return curve.getSegmentCount();
  }

  /**
   * Get the segment of this curve
   */
  public MarkupSegment getSegment(int index)
  {
    return curve.getSegment(index);
  }

  /**
   * Iterator over all segments
   */
  @Override
  public Iterator<MarkupSegment> iterator()
  {
    return curve.iterator();
  }

  /**
   * Returns the length of the markup object in pixels.
   *
   * @return length in pixels.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public final double length()
  {
    return curve.length();
  }

  /**
   * Returns length of the path in the specified units according to the scale of the projections.
   * @param units specified units
   * @return length of the path
   */
  public final double length(LengthUnits units)
  {
    // Pixel length is converted through this track's space scale.
    return getSpace().toLengthUnits(length(), units);
  }

  /**
   * Returns position on the path at the specified distance (offset) from the start of the path.
   * If the dest is not null then the new position is written there.
   */
  public Position getPositionAtOffset(double offset, Position dest)
  {
    Position result = curve.getPositionAtOffset(offset, dest);
    addOutsideLevelZ(result);
    return result;
  }

  /**
   * See {@link #getNearestPoint(double x, double y, Point point)}
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getNearestPoint(double x, double y, Point point)
  {
    // Only the point is transformed. The returned squared distance needs no transform.
    double distanceSq = curve.getNearestPoint(x, y, point);
    addOutsideLevelZ(point);
    return distanceSq;
  }

  /**
   * See {@link #getNearestPoint(double x, double y, Point point)}
   * @param units specified units
   */
  public double getNearestPoint(double x, double y, LengthUnits units, Point dest)
  {
    return getSpace().toLengthUnits(getNearestPoint(x, y, dest), units);
  }

  /**
   * See {@link #getNearestPoint(double x, double y, Point point)}
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getNearestPoint(double x, double y, double z, Point point)
  {
    double distanceSq = curve.getNearestPoint(x, y, z, point);
    addOutsideLevelZ(point);
    return distanceSq;
  }

  /**
   * See {@link #getNearestPoint(double x, double y, Point point)}
   * @param units specified units
   */
  public double getNearestPoint(double x, double y, double z, LengthUnits units, Point dest)
  {
    return getSpace().toLengthUnits(getNearestPoint(x, y, z, dest), units);
  }

    /**
     * For the given ray, find point in a ray ( ray is a semiinfinite line )
     * which is closest to a given point and return the distance from ray start.
     *
     * @param rayUnitDirX ray direction vector which must be unit length
     * @param rayUnitDirY ray direction vector which must be unit length
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getNearestPointOnRay(final double rayStartX, final double rayStartY, final double rayUnitDirX, final double rayUnitDirY, Point point) {
        double offset = curve.getNearestPointOnRay( rayStartX,  rayStartY,  rayUnitDirX,  rayUnitDirY, point);
        addOutsideLevelZ(point);
        return offset;
    }

    /**
     * See {@link #getNearestPointOnRay(double, double, double, double, Point)}
     *
     * @param rayUnitDirX ray direction vector which must be unit length
     * @param rayUnitDirY ray direction vector which must be unit length
     * @param units specified units
     * @return the result converted to the specified units
     */
    public double getNearestPointOnRay(final double rayStartX, final double rayStartY, final double rayUnitDirX, final double rayUnitDirY, LengthUnits units, Point point) {

        return getSpace().toLengthUnits(getNearestPointOnRay(rayStartX,rayStartY,rayUnitDirX,rayUnitDirY,point),units);
    }

    /**
   * Returns more detailed description in 3D space
   */
  public Path3D toPath3D()
  {
    return curve.toPath3D();
  }

  /**
   * Checks if the track is empty
   */
  public boolean isEmpty()
  {
    // Without a data source the track always counts as empty.
    return dataSource == null ? true : dataSource.isEmpty();
  }

  /**
   * The number of cars on this track
   */
  public int nCars()
  {
    return dataSource == null ? 0 : dataSource.getNCars();
  }

  /**
   * DEPRECATED. Use nCars instead
   */
  @Deprecated
  public int getNCars()
  {
    return nCars();
  }

  /**
   * Returns the first car in the list of cars on this track.
   * The header of the car is closest to the start of the path.
   */
  public Agent getFirstCar()
  {
    return dataSource == null ? null : dataSource.getFirstCar();
  }

  /**
   * Returns the last car in the list of cars on this track.
   * The tailing part of the car is closest to the end of the path.
   */
  public Agent getLastCar()
  {
    return dataSource == null ? null : dataSource.getLastCar();
  }

  /**
   * The car in the list of cars on this track in the given index.
   * The head car is the first one, with index 0.
   */
  public Agent getCar(int index)
  {
    return dataSource == null ? null : dataSource.getCar(index);
  }

  /**
   * Returns a list of all the cars of the track. The head car will be the first and the last car is the tail.
   *
   * @return array list of the cars
   */
  public List<Agent> getCars()
  {
    return dataSource == null ? Collections.emptyList() : dataSource.getCars();
  }

  /**
   * For trains - does the track have free place for reservation
   * @param trackDefaultReservation - track reservation is applied?
   */
  public double getFreeSpace(boolean trackDefaultReservation)
  {
    // Without a data source the free space is unlimited.
    return dataSource == null ? Double.POSITIVE_INFINITY : dataSource.getFreeSpace(trackDefaultReservation);
  }

  /**
   * The bounding rectangle on the 3D scene of the path
   */
  @Override
  @MireMexInternalAPI
  public BoundingRectangle getBoundingRectangle()
  {
    BoundingRectangle rect = new BoundingRectangle();
    curve.segments.forEach(segment -> {
      BoundingRectangle r = segment.getBoundingRectangle();
      rect.add(r);
    });
    // The bounds grow by the stored width on every side, without the railroad doubling. For
    // example, segments spanning x 0..100 with a 3 px width give -3..103.
    double offset = width.getPixels(this);
    rect.add(rect.getMinX() - offset, rect.getMinY() - offset);
    rect.add(rect.getMaxX() + offset, rect.getMaxY() + offset);
    return rect;
  }

  @Override
  protected String getSvgTagName()
  {
    switch (drawingType)
    {
      case PATH_LINE:
        return "MarkupPathLine";
      case PATH_DASHEDLINE:
        return "MarkupPathDashline";
      case PATH_ROAD:
        return "MarkupPathRoad";
      case PATH_RAILROAD:
        return "MarkupPathRailroad";
      case PATH_CONVEYOR:
        return "MarkupPathConveyor";
    }
    // Fallback for any drawing type not listed above.
    return "MarkupPathLine";
  }

  @Override
  protected void collectSvgAttributes(List<String> names, List<String> values)
  {
    super.collectSvgAttributes(names, values);
    // Path geometry is sent as a group whenever the path changes. Tracks are always bidirectional
    // and drawn without end arrows.
    if (hasSvgFlags(PresentationProperties.STYLE_PATH_D))
    {
      PresentationProperties.addProperty(names, values, "d", curve.toSvgPath());
      PresentationProperties.addProperty(names, values, "bidirectional", true);
      PresentationProperties.addProperty(names, values, "draw-source", false);
      PresentationProperties.addProperty(names, values, "draw-target", false);
      PresentationProperties.addProperty(names, values, "3d-d", curve.toSvgPath3D());
      PresentationProperties.addProperty(names, values, "3d-z", getOutsideLevelZ());
    }

    if (hasSvgFlags(PresentationProperties.STYLE_PATH_WIDTH))
    {
      // This sends getWidth(), so railroad tracks are drawn with the doubled width.
      PresentationProperties.addProperty(names, values, "stroke-width", getWidth());
    }

    // The stroke colour is sent only for the line types, the only ones that draw it.
    if ((drawingType == AgentConstants.PATH_LINE || drawingType == AgentConstants.PATH_DASHEDLINE) && hasSvgFlags(PresentationProperties.STYLE_PATH_COLOR))
    {
      PresentationProperties.addProperty(names, values, "stroke", paint);
    }
  }

  /**
   * Instance initializers run after the superclass constructor and before any constructor body, so
   * the curve already exists at line 102 even though it is declared last. Its callbacks route path
   * edits to this track's change marks and its errors through this track's error helpers.
   */
  private final CircularCurve curve = new CircularCurve()
  {
    private static final long serialVersionUID = -4999615610273023212L;

    @Override
    void onPathChanged()
    {
      RailwayTrack.this.addSvgFlags(PresentationProperties.STYLE_PATH_D);
    }

    @Override
    void onPathReset()
    {
      RailwayTrack.this.addSvgFlags(-1);
    }

    @Override
    RuntimeException newError(String message)
    {
      return RailwayTrack.this.error(message);
    }

    @Override
    RuntimeException newFormattedError(String format, Object... args)
    {
      return RailwayTrack.this.formatError(format, args);
    }
  };

}
