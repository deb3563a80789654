/*
 * Models a route on a GIS map as an ordered chain of markup segments kept in an inner
 * SegmentCurve, optionally tied to a source and a target node. Every public constructor funnels
 * into the private nine-argument one. That constructor builds the curve from a stream of segments,
 * attaches the end nodes, sets the direction and then calls initialize(). Geometry queries such as
 * length, nearest point, containment and positions at an offset are handed to the curve. The
 * SegmentCurve sends its state checks and errors back to the route, so the route and its curve are
 * checked against the route's one initialization state.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.elements.GISMarkupSegmentDescriptor;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeGISMap;
import com.bbn.openmap.geo.Geo;
import com.bbn.openmap.geo.OMGeo;
import com.bbn.openmap.omGraphics.OMGraphic;

import java.awt.Paint;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

public class GISRoute extends GISMarkupElement implements IPath<GISNode>, Iterable<GISMarkupSegment> {
  private static final long serialVersionUID = -764981448255870039L;
  private GISNode source;
  private GISNode target;
  /**
   * The initializer is always overwritten, because every constructor path passes an explicit value
   * through setBidirectional.
   */
  private boolean bidirectional = true;
  /**
   * The curve is built before setSource and setTarget run, so the curve exists by the time the
   * route registers with its nodes.
   */
  private final SegmentCurve curve;

  /**
   * Consumes the stream here, in order, so any lazy mapping supplied by a caller runs at this
   * point.
   */
  private SegmentCurve buildCurve(Stream<GISMarkupSegment> stream) {
    SegmentCurve curve = new SegmentCurve();
    stream.forEach(curve::addSegment);
    curve.initialize();
    return curve;
  }

  /**
   * The order matters: setSource, setTarget and setBidirectional call checkNotInitialized, so they
   * must run before initialize() locks the route.
   */
  private GISRoute(ShapeGISMap parent, Stream<GISMarkupSegment> segments, GISNode source, GISNode target,
      boolean bidirectional, boolean isRenderable, Paint lineColor, double lineWidth, LineStyle lineStyle) {
    super(parent, isRenderable, lineColor, lineWidth, lineStyle);
    curve = buildCurve(segments);
    setSource(source);
    setTarget(target);
    setBidirectional(bidirectional);
    initialize();
  }

  /**
   * Uses the inherited default line colour, width and style, and always makes the route
   * renderable.
   */
  private GISRoute(ShapeGISMap parent, Stream<GISMarkupSegment> segments, GISPoint s, GISPoint t, boolean bidirectional) {
    this(parent, segments, s, t, bidirectional, true, defaultLineColor, defaultLineWidth, defaultLineStyle);
  }

  /**
   * Copies the given curve with no end nodes attached.
   */
  public GISRoute(ShapeGISMap parent, Curve<? extends GISMarkupSegment> curve, boolean bidirectional) {
    this(parent, curve, null, null, bidirectional);
  }

  /**
   * The route is one-way unless a direction flag is given.
   */
  public GISRoute(ShapeGISMap parent, Curve<? extends GISMarkupSegment> curve) {
    this(parent, curve, null, null, false);
  }

  /**
   * Each source segment is copied as a straight line between its endpoints, keeping
   * rotateAlongPath, so a curved segment becomes its chord.
   */
  public GISRoute(ShapeGISMap parent, Curve<? extends GISMarkupSegment> curve, GISPoint s, GISPoint t, boolean bidirectional) {
    // The mapping is lazy; each segment becomes a chord only when buildCurve consumes the stream.
    this(parent, curve.segmentsStream().map(seg -> {
      Point p1 = seg.getStart(null);
      Point p2 = seg.getEnd(null);
      return new GISMarkupSegmentLine(p1.x, p1.y, p2.x, p2.y, seg.rotateAlongPath);
    }), s, t, bidirectional);
  }

  public GISRoute(ShapeGISMap parent, boolean bidirectional, GISMarkupSegment... segments) {
    this(parent, Stream.of(segments), null, null, bidirectional);
  }

  /**
   * Defaults to one-way, with no end nodes.
   */
  public GISRoute(ShapeGISMap parent, GISMarkupSegment... segments) {
    this(parent, false, segments);
  }

  @MireMexInternalCodegenAPI
  public GISRoute(ShapeGISMap parent, boolean isRenderable, Paint lineColor, double lineWidth,
      LineStyle lineStyle, boolean bidirectional, GISNode source, GISNode target, GISMarkupSegmentDescriptor... segments) {
    // Descriptors are turned into segments first, then handled by the segment-array overload
    // below.
    this(parent, isRenderable, lineColor, lineWidth, lineStyle, bidirectional, source, target, toSegments(segments));
  }

  private static GISMarkupSegment[] toSegments(GISMarkupSegmentDescriptor[] descriptors) {
    // Keeps descriptor order; an empty array gives a route with no segments.
    return Stream.of(descriptors).map(GISMarkupSegment::fromDescriptor).toArray(GISMarkupSegment[]::new);
  }

  public GISRoute(ShapeGISMap parent, boolean isRenderable, Paint lineColor, double lineWidth,
      LineStyle lineStyle, boolean bidirectional, GISNode source, GISNode target, GISMarkupSegment... segments) {
    this(parent, Stream.of(segments), source, target, bidirectional, isRenderable, lineColor, lineWidth, lineStyle);
  }

  public double getNearestPoint(double x, double y, Point nearestPoint) {
    return curve.getNearestPoint(new Point(x, y), nearestPoint);
  }

  @Override
  public double getNearestPoint(Point srcPoint, Point dstPoint) {
    return getNearestPoint(srcPoint.x, srcPoint.y, dstPoint);
  }

  @Override
  public boolean contains(double x, double y) {
    // A squared tolerance of 1e-8 means a point within 1e-4 coordinate units of the curve counts
    // as on the route.
    return containsSq(x, y, 1.e-8);
  }

  public boolean containsSq(double x, double y, double distSq) {
    return curve.containsSq(x, y, distSq);
  }

  public boolean contains(double x, double y, double dist) {
    // The distance is squared to match containsSq, so dist 0.01 becomes distSq 0.0001.
    return containsSq(x, y, Utilities.sqr(dist));
  }

  @Override
  public boolean isBidirectional() {
    return bidirectional;
  }

  @Override
  public void setSource(GISNode source) {
    // The end node can only change before initialization; setting the same node again does
    // nothing.
    checkNotInitialized();
    if(this.source == source) {
      return;
    }

    if(this.source != null) {
      // Detaches from the old node first, so a node never keeps a link to a route that no longer
      // ends there.
      this.source.removeConnection(this);
    }

    this.source = source;

    if(this.source != null) {
      if(this.source == target) {
        error("Error: source is the same as target for %s");
      }
      // BEGIN tells the node that the route starts at it.
      this.source.addConnection(this, PathEndType.BEGIN);
    }
  }

  @Override
  public GISNode getSource() {
    return source;
  }

  @Override
  public void setTarget(GISNode target) {
    checkNotInitialized();
    if(this.target == target) {
      return;
    }

    if(this.target != null) {
      this.target.removeConnection(this);
    }

    this.target = target;

    if(this.target != null) {
      // During construction, source is set first, so this is where an identical source and target
      // are caught.
      if(this.target == source) {
        error("Error: source is the same as target for %s");
      }
      this.target.addConnection(this, PathEndType.END);
    }
  }

  @Override
  public GISNode getTarget() {
    return target;
  }

  @Override
  public void setBidirectional(boolean bidirectional) {
    checkNotInitialized();
    this.bidirectional = bidirectional;
  }

  @Override
  public Point getStartPoint() {
    return getStartPoint(null);
  }

  @Override
  public Point getStartPoint(Point startPoint) {
    return curve.getStartPoint(startPoint);
  }

  @Override
  public Point getEndPoint() {
    return getEndPoint(null);
  }

  @Override
  public Point getEndPoint(Point endPoint) {
    return curve.getEndPoint(endPoint);
  }

  @Override
  public int getSegmentCount() {
    return curve.getSegmentCount();
  }

  @Override
  public GISNode getOtherNode(GISNode node) {
    // Any node that is not the source, including null or a node not on this route, yields the
    // source; passing the source yields the target.
    return source == node ? target : source;
  }

  @Override
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public final double length() {
    return curve.length();
  }

  @Override
  public final double length(LengthUnits lengthUnits) {
    checkInitialized();
    // length() is taken as meters, so a 1500 m route asked for in kilometers gives 1.5.
    return LengthUnits.METER.convertTo(length(), lengthUnits);
  }

  @Override
  public GISMarkupSegment getSegment(int i) {
    return curve.getSegment(i);
  }

  @Override
  public Iterator<GISMarkupSegment> iterator() {
    return curve.iterator();
  }

  @Override
  public Position getPositionAtOffset(double dist, Position positionTo) {
    return curve.getPositionAtOffset(dist, positionTo);
  }

  @Override
  public Position getPositionAtOffset(double dist, LengthUnits lengthUnits, Position position) {
    checkInitialized();
    // Converts the requested distance into meters before the lookup, so 2 km becomes an offset of
    // 2000.
    dist = lengthUnits.convertTo(dist, LengthUnits.METER);
    return getPositionAtOffset(dist, position);
  }

  @Override
  public Position getStartPosition(Position startPos) {
    return curve.getStartPosition2(startPos);
  }

  @Override
  public Position getEndPosition(Position endPos) {
    return curve.getEndPosition2(endPos);
  }

  @Override
  @MireMexInternalAPI
  @Deprecated
  public OMGraphic createOMGraphicObject() {
    // Collects the start of each segment plus the end of the last one, giving n+1 vertices for n
    // segments, each with x as the Geo's latitude argument and y as its longitude.
    int segmentCount = curve.segments.size();
    Geo[] geos = new Geo[segmentCount + 1];
    for(int i = 0; i < segmentCount; i++) {
      Point p = curve.getSegment(i).getStart(null);
      geos[i] = new Geo(p.x, p.y);
    }
    Point p = getSegment(segmentCount - 1).getEnd(null);
    geos[segmentCount] = new Geo(p.x, p.y);
    OMGeo.Polyline polyline = new OMGeo.Polyline(geos);
    applyStyle(polyline);
    return polyline;
  }

  @Override
  public Position getPosition(double value, double maxValue, Position result) {
    // Clamps value into [0, maxValue] and scales it onto the length. For example, value 30 with
    // maxValue 60 on a 200 m route gives offset 100; maxValue of 0 or less gives the start.
    double offset = maxValue > 0 ? (value >= 0 ? (value > maxValue ? maxValue : value) : 0.0) * length() / maxValue : 0.0;
    return getPositionAtOffset(offset, result);
  }

  @Override
  public Position getPosition(int index, int count, Position result) {
    // Items are spread from the end back to the start: count 5 on a 100 m route puts index 0
    // at 100, index 1 at 75 and index 4 at 0. An out-of-range index, or count of 1 or
    // less, puts the item at the end.
    double offset = (index >= 0 && count > 1 && index < count ? index * length() / (count - 1) : 0.0);
    return getPositionAtOffset(length() - offset, result);
  }

  @Override
  public final Point randomPointInside(Random rnd, Point result) {
    // Picks a uniform distance along the whole length and writes the point at that offset into
    // result, which is allocated when null.
    double len = Utilities.uniform(0, length(), rnd);
    if(result == null) {
      result = new Point();
    }
    curve.fillPointAtOffset(len, result);
    return result;
  }

  @Override
  void doInitialize() {
    // The superclass is initialized before the curve is finalized.
    super.doInitialize();
    curve.initialize();
  }

  public void addSegment(final GISMarkupSegment segment) {
    curve.addSegment(segment);
    // Sets the flag that makes collectSvgAttributes emit the point list.
    addSvgFlags(DefaultStyles.SVG_LONLAT_FLAG);
  }

  @Override
  protected String getSvgTagName() {
    return "MarkupGISRoute";
  }

  @Override
  protected void collectSvgAttributes(List<String> attributes, List<String> attributeValues) {
    super.collectSvgAttributes(attributes, attributeValues);
    // Emits "lonlatpoints" as "y,x " pairs, so y is written as longitude, together with the
    // minimum and maximum y. Two segments (10,20)->(11,21)->(12,22) give points "20,10 21,11 22,12
    // ", minlon 20 and maxlon 22. With no segments, minlon and maxlon keep their infinite starting
    // values.
    if(hasSvgFlags(DefaultStyles.SVG_LONLAT_FLAG)) {
      StringBuilder sb = new StringBuilder("");
      Point p = new Point();
      double minlon = Double.POSITIVE_INFINITY;
      double maxlon = Double.NEGATIVE_INFINITY;
      for(int i = 0; i < curve.getSegmentCount(); i++) {
        GISMarkupSegment segment = curve.getSegment(i);
        // One Point is reused for every vertex to avoid allocating inside the loop.
        segment.getStart(p);
        sb.append(SVGUtils.svgNumberFormatPrecise(p.y)).append(",")
          .append(SVGUtils.svgNumberFormatPrecise(p.x)).append(" ");
        if(p.y < minlon) {
          minlon = p.y;
        }
        if(maxlon < p.y) {
          maxlon = p.y;
        }
        // Only the last segment adds its end point, since each earlier end equals the next start.
        if(i == curve.getSegmentCount() - 1) {
          segment.getEnd(p);
          sb.append(SVGUtils.svgNumberFormatPrecise(p.y)).append(",")
          .append(SVGUtils.svgNumberFormatPrecise(p.x)).append(" ");
          if(p.y < minlon) {
            minlon = p.y;
          }
          if(maxlon < p.y) {
            maxlon = p.y;
          }
        }
      }
      DefaultStyles.addAttribute(attributes, attributeValues, "lonlatpoints", sb.toString());
      DefaultStyles.addAttribute(attributes, attributeValues, "minlon", SVGUtils.svgNumberFormatPrecise(minlon));
      DefaultStyles.addAttribute(attributes, attributeValues, "maxlon", SVGUtils.svgNumberFormatPrecise(maxlon));
    }
  }

  // Curve whose state checks and errors are delegated to the enclosing route
  private final class SegmentCurve extends GISCurve {
    private static final long serialVersionUID = 5783980319575335873L;

    @Override
    void ensureInitialized() {
      // Curve queries fail unless the enclosing route has been initialized.
      GISRoute.this.checkInitialized();
    }

    @Override
    void checkModifiable() {
      // Curve edits are allowed only while the route is not yet initialized.
      GISRoute.this.checkNotInitialized();
    }

    @Override
    RuntimeException newError(String s) {
      return GISRoute.this.error(s);
    }

    @Override
    RuntimeException newFormattedError(String f, Object... args) {
      // The message is formatted before it reaches the route's error().
      return GISRoute.this.error(SharedUtils.formatSafe(f, args));
    }
  }
}
