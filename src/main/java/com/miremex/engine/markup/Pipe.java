package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Fluid markup laid out along a chain of segments.
 */
public class Pipe extends AbstractFluidMarkup<PipeDataSource> {

  private final static Color defaultInnerColor = new Color(0x40FFFFFF, true);
  
  private static final long serialVersionUID = 1L;

  // The segments that make up this Markup.
  private final CircularCurve curve = new CircularCurve() {
    
    private static final long serialVersionUID = 5783980319575335873L;

    // These overrides send the curve's initialization checks, modifiability checks and errors
    // through the enclosing Pipe, so they reflect the pipe's state and report as the pipe.
    @Override
    void ensureInitialized() {
      Pipe.this.checkInitialized();
    }

    @Override
    void checkModifiable() {
      Pipe.this.checkNotInitialized();
    }

    @Override
    RuntimeException newError(String message) {
      return Pipe.this.error(message);

    }

    @Override
    RuntimeException newFormattedError(String msg, Object... values) {
      return Pipe.this.formatError(msg, values);
    }
  };

  private double diameter;
  private Color innerColor = defaultInnerColor;
  private int batchHash = 0;
  private double phase = 0;

  /**
   * -1 marks "not computed yet". calculatePhase fills it once and never recomputes it, so later
   * segment changes do not affect the phase.
   */
  private double cachedLength = -1;
  
  public Pipe() {
    color = UtilitiesColor.markupDefaultPipe;
  }

  @Deprecated
  public Pipe(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, double diameter, Paint fillColor, MarkupSegment... segments) {
    super(owner, drawMode, displayToUser, fillColor);
    setDiameter(diameter);
    for (MarkupSegment segment : segments) {
      curve.addSegment(segment);
    }
  }
    
  public void addSegment(MarkupSegmentLine segment) {
    curve.addSegment(segment);
  }

  public int getSegmentCount() {
    return curve.getSegmentCount();
  }
 
  public MarkupSegment getSegment(int i) {
    return curve.getSegment(i);
  }
  
  public Iterator<MarkupSegment> iterator() {
    return curve.iterator();
  }
  
  public Point getStartPoint(Point out) {
    return curve.getStartPoint(out);
  }

  public Point getStartPoint() {
    return getStartPoint(null);
  }

  public Point getEndPoint(Point out) {
    return curve.getEndPoint(out);
  }

  public Point getEndPoint() {
    return getEndPoint(null);
  }

  public Position getStartPosition(Position out) {
    return curve.getStartPosition(out);
  }

  public Position getStartPosition() {
    return getStartPosition(null);
  }

  public Position getEndPosition(Position out) {
    return curve.getEndPosition(out);
  }

  public Position getEndPosition() {
    return getEndPosition(null);
  }

  /**
   * Returns the length of the markup's centerline.
   * @see #length(LengthUnits)
   * @return length of the markup's centerline in pixels
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public final double length() {
    return curve.length();
  }

  /**
   * Returns the length of the markup's centerline.
   * 
   * @return the length of the markup's centerline in the given units
   * @see #length()
   */
  public final double length(LengthUnits lengthUnits) {
    checkInitialized();
    // Checked before getSpace is used for the unit conversion.
    return getSpace().toLengthUnits(length(), lengthUnits);
  }

  /**
   * Returns the point on the line located at the specified offset in
   * pixels from the beginning of the line.
   *
   * @param  offset  the specified offset from the beginning of the line in pixels
   * @param  out Location to store the resulting point
   * @return The point on the line located at the specified offset
   * @see #getPointAtOffset(double, LengthUnits, Point)
   */
  public final Point getPointAtOffset(double offset, Point out) {
    return curve.getPointAtOffset(offset, out);
  }

  /**
   * Returns the point on the line located at the specified offset (with the specified unit) 
   *  from the beginning of the line.
   *
   * @param  offset  the specified offset from the beginning of the line
   * @param  lengthUnit  the length units of offset
   * @param  out   Location to store the resulting point
   * @return The point on the line located at the specified offset
   * @see #getPointAtOffset(double, Point)
   */
  public final Point getPointAtOffset(double offset, LengthUnits lengthUnit, Point out) {
    return getPointAtOffset(LengthConversions.toPixels(offset, lengthUnit), out);
  }

  /**
   * Returns the {@link Position} on the line located at the specified offset in pixels. 
   * 
   * @param  offset  the specified offset from the beginning of the line
   * @return The Position on the line located at the specified offset
   * @see #getPointAtOffset(double, LengthUnits, Point)
   */
  public final Position getPositionAtOffset(double offset, Position out) {
    return curve.getPositionAtOffset(offset, out);
  }

  /**
   * Returns the {@link Position} on the line located at the specified offset (with the specified unit). 
   *  
   * @param  offset  the specified offset from the beginning of the line
   * @param  lengthUnit the length units of offset
   * @return The Position on the line located at the specified offset
   * @see #getPointAtOffset(double, Point)
   */
  public final Position getPositionAtOffset(double offset, LengthUnits lengthUnit, Position out) {
    return getPositionAtOffset(LengthConversions.toPixels(offset, lengthUnit), out);
  }

  /**
   * Returns the constant diameter of this Pipe.
   * 
   * @return the diameter of this Pipe in pixels  
   * @see #setDiameter(double)
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getDiameter() {
    return diameter;
  }

  /**
   * Sets the constant diameter of this Pipe.
   * 
   * @param diameter  the diameter of the pipe
   * @see #getDiameter()
   * @see #length()
   */
  public void setDiameter(double diameter) {
    this.diameter = diameter;
  }

  @Override
  void doInitialize() {
    super.doInitialize();
    curve.initialize();
  }

  /**
   * Gets {@code true} if and only if the squared distance from the Markup to the point is within $1e-8$; {@code
   * false} otherwise.
   * 
   * @param x x-coordinate of the point
   * @param y y-coordinate of the point
   * @return {@code true} if and only if the Markup is near the point; {@code false} otherwise.
   * @see #containsSq(double, double, double)
   */
  @Override
  public boolean contains(double x, double y) {
    // Only the centerline is tested; diameter is ignored. 1e-8 is a squared distance, so the
    // tolerance is 1e-4 pixels.
    return containsSq(x, y, 1e-8);
  }

  /**
   * Determines if the specified coordinates are inside or very close to the bounds of this Pipe
   * 
   * @param x x-coordinate
   * @param y y-coordinate
   * @param radius The acceptable distance from the (x,y) to this Markup
   * @return <code>true</code> if the given coordinates are inside or close to the Pipe bounds;
   *         <code>false</code> otherwise.
   **/
  public boolean contains(double x, double y, double radius) {
    // The radius is squared before the curve test. Example: radius 3 compares squared distances
    // against 9.
    return containsSq(x, y, Utilities.sqr(radius));
  }

  /**
   * Determines if the specified coordinates are close to this Pipe
   *
   * @param x x-coordinate
   * @param y y-coordinate
   * @param radiusSq The square of the "closeness" measure
   * @return <code>true</code> whether the squared minimum distance from the pipe to the point is
   *         less or equal than radiusSq; <code>false</code> otherwise.
   **/
  public boolean containsSq(double x, double y, double radiusSq) {
    return curve.containsSq(x, y, radiusSq);
  }

  /**
   * Start a new line from {@code (x,y,z)}, to be continued with
   * {@link #addSegment(MarkupSegmentLine)}.
   * 
   * @param x x-coordinate of the point
   * @param y y-coordinate of the point
   * @param z z-coordinate of the point
   */
  public void startDrawing(double x, double y, double z) {
    curve.startDrawing(x, y, z);
  }
  
  @Override
  protected String getSvgTagName() {
    return "MarkupPipe";
  }
  
  @Override
  protected void collectSvgAttributes(List<String> attr, List<String> values) {
    super.collectSvgAttributes(attr, values);
    if (hasSvgFlags(DefaultStyles.LINE_WIDTH)) {
      DefaultStyles.addAttribute(attr, values, "width", getDiameter());
    }
    if (hasSvgFlags(DefaultStyles.COLOR)) {
      // The inner color is a brightened copy when the paint is a Color. Other Paint kinds are
      // written unchanged.
      Paint paint = color instanceof Color ? ((Color)color).brighter() : color;
      DefaultStyles.addAttribute(attr, values, "inner-color", paint);
    }
    if (hasSvgFlags(DefaultStyles.GEOMETRY)) {
      DefaultStyles.addAttribute(attr, values, "d", curve.toSvgPath());
      DefaultStyles.addAttribute(attr, values, "3d-d", curve.toSvgPath3D());
      DefaultStyles.addAttribute(attr, values, "3d-z", getOutsideLevelZ());
    }
    // Batches are written from last to first. Each entry is "index offset size color", with sizes
    // as fractions of capacity and offsets accumulated. Example: capacity 10 and batch sizes [2,
    // 3] give "1 0 0.3 …" then "0 0.3 0.2 …".
    if (hasSvgFlags(DefaultStyles.BATCHES) && dataSource != null) {
      int numBatches = dataSource.numberOfBatches();
      DefaultStyles.addAttribute(attr, values, "newbatches", numBatches);
      double offset = 0;
      double capacity = dataSource.getCapacity();
      for (int batch = numBatches - 1; batch >=0 ; batch--) {
        double size = dataSource.getBatchSize(batch) / capacity;
        Color color = dataSource.getBatchColor(batch);
        DefaultStyles.addAttribute(attr, values, "batch", batch + " " + SVGUtils.svgNumberFormat(offset) + " " + SVGUtils.svgNumberFormat(size) + " " + SVGUtils.svgColor(color));
        offset += size;
      }
    }
    if (hasSvgFlags(DefaultStyles.PHASE) && dataSource != null) {
      DefaultStyles.addAttribute(attr, values, "phase", calculatePhase());
    }
  }

  @MireMexInternalCodegenAPI
  @Override
  public void updateDynamicProperties() {
    if (dataSource != null) {
      int numBatches = dataSource.numberOfBatches();
      // The first half holds batch sizes and the second half holds batch colors, so a change in
      // either usually changes the hash. An equal hash is treated as no change and does not mark
      // BATCHES dirty.
      Object[] components = new Object[2*numBatches];
      for (int i=0; i < numBatches; i++) {
        components[i] = dataSource.getBatchSize(i);
        components[i+numBatches] = dataSource.getBatchColor(i);
      }
      int newBatchHash = Objects.hash(components);
      if (batchHash != newBatchHash) {
        batchHash = newBatchHash;
        addSvgFlags(DefaultStyles.BATCHES);
      }
      
      double newPhase = calculatePhase();
      // Exact comparison: any difference in the computed phase marks PHASE dirty.
      if (phase != newPhase) {
        phase = newPhase;
        addSvgFlags(DefaultStyles.PHASE);
      }      
    }
    super.updateDynamicProperties();
  }

  /**
   * Callers check that dataSource is non-null before calling, because it is dereferenced here.
   */
  private double calculatePhase() {
    if (cachedLength < 0) {
      cachedLength = computeLength();
    }
    double dashLength = 12;
    // Example: a 120-pixel pipe gives period = 12 / 120 / 3 ≈ 0.0333, and a shift s gives a phase
    // of (s * 120) % 12. Java's % keeps the sign of the dividend, so a negative shift yields a
    // value in (-12, 0].
    double period = dashLength/cachedLength/3;
    return (dataSource.calculateMarkupShift(period)*cachedLength) % dashLength;
  }
    
  /**
   * A single segment uses the curve's stored total. With no segments the loop does not run and 0
   * is returned. Otherwise each inner vertex adds seg1 with its corner replaced by an arc
   * estimate, and the last segment is added whole at the end.
   */
  private double computeLength() {
    double length = 0;
    int segcount = curve.segments.size();
    if (segcount == 1) {
      length = curve.length;
    } else {
      double offset = getDiameter()*2;
      for (int i = 1; i < segcount; i++) {
        MarkupSegment seg1 = curve.getSegment(i-1);
        MarkupSegment seg2 = curve.getSegment(i);
        double length1 = seg1.length();
        double length2 = seg2.length();
        // The corner offset is twice the diameter, capped at half of each adjacent segment. It is
        // 0 when the diameter or either segment length is 0, and then seg1 is added unchanged.
        double maxoffset = Math.min(length2/2, Math.min(length1/2, offset));        
        if (maxoffset == 0) {
          length += length1;
        } else {
          Point start = seg1.getStart(null);
          Position center = seg1.getEnd(null);
          Point end = seg2.getEnd(null);
          start.sub(center);
          end.sub(center);
          // This is the angle between the vectors from the shared vertex to the far ends of both
          // segments. Example: lengths 10 and 10, diameter 1, right angle: the offset is 2, and 10
          // − 4 + 2 · tan(π/4) · (π/2) ≈ 9.14 is added.
          double angle = Math.acos(Math.max(-1, Math.min(1, (start.x*end.x+start.y*end.y+start.z*end.z)/length1/length2)));
          length += length1  - 2*maxoffset + maxoffset*Math.tan(angle/2)*(Math.PI-angle); // length with an arc in place of the sharp vertex
        }
        if (i == segcount-1) {
          length+=length2;
        }
      }
    }
    return length;
  }
}
