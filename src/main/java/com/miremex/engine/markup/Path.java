package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Path3D;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.markup.material_handling.IPathDescriptor;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Path markup element of a network: a curve that connects a source and a target node.
 * <p> See {@link CircularCurve} for details on the curve structure.
 */
public class Path extends NetworkMarkupElement implements IPath<Node>, PathPortProvider, IPathDescriptor<Agent>, Bounded, Iterable<MarkupSegment> {
	private static final long serialVersionUID = -5644504854285254364L;

	private Node source;
	private Node target;

	/**
	 * The curve forwards its initialization and modifiability checks and its error construction to
	 * this path. Curve operations therefore follow the path's lifecycle, and their messages come
	 * from the path.
	 */
	private final CircularCurve curve = new CircularCurve() {
		private static final long serialVersionUID = 5783980319575335873L;

		@Override
		void ensureInitialized() {
			Path.this.checkInitialized();
		}

		@Override
		void checkModifiable() {
			Path.this.checkNotInitialized();
		}

		@Override
		RuntimeException newError(String message) {
			return Path.this.error(message);
		}

		@Override
		RuntimeException newFormattedError(String fmt, Object... objects) {
			return Path.this.formatError(fmt, objects);
		}

	};

	private PathDrawingType drawingType = AgentConstants.PATH_DASHEDLINE;
	private Paint lineColor = ColorConstants.markupDefaultNetwork;
	private final LengthParameter lineWidth = new LengthParameter(2);

	private boolean bidirectional;

	/**
	 * Internal speed limit for the path.
	 * @see #isLimitSpeed()
	 * @see #getMaxSpeed(SpeedUnits)
	 * @serial
	 */
	private boolean limitSpeed = false;
	private double maxSpeed = 10;       // SpeedUnits.MPS by default

	/**
	 * Internal number of transporters limit for the path.
	 * @see #isLimitNumberOfTransporters()
	 * @see #getMaxNumberOfTransporters()
	 * @serial
	 */
	private boolean limitNumberOfTransporters = false;
	private int maxNumberOfTransporters = 10;

	/**
	 * Created when the field is initialized, so every path has a descriptor. The transporter count
	 * and list queries below read from it.
	 */
	private IPathDescriptor<Agent> transporterDescriptor = IMaterialLibraryDescriptorFactory.create(IPathDescriptor.class, true);

	/**
	 * Default constructor
	 */
	public Path() {
		super();
	}

	/**
	 * Constructor
	 * @param parent parent element of this path
	 */
	public Path(Agent parent) {
		super(parent);
	}

	/**
	 * Constructor
	 */
	@Deprecated
	public Path(Agent parent, ShapeDrawMode draw, boolean visible, boolean bidirectional,
				PathDrawingType drawingType, Paint lineColor,
				double lineWidth, MarkupSegment... curves) {
		// Uses the same limit defaults as the field initializers: no speed limit at 10, and no
		// transporter limit at 10.
		this(parent, draw, visible, bidirectional, false, 10, false, 10, drawingType, lineColor, lineWidth, curves);
	}

	/**
	 * Constructor
	 */
	@Deprecated
	public Path(Agent parent, ShapeDrawMode draw, boolean visible, boolean bidirectional,
				boolean limitSpeed, double maxSpeed,
				boolean limitNumberOfTransporters, int maxNumberOfTransporters,
				PathDrawingType drawingType, Paint lineColor,
				double lineWidth, MarkupSegment... curves) {
		// Null source and target mean the path starts unconnected. setSource and setTarget skip
		// node registration for null.
		this(parent, draw, visible, bidirectional, limitSpeed, maxSpeed, limitNumberOfTransporters, maxNumberOfTransporters,
				drawingType, lineColor, lineWidth, null, null, curves);
	}

	/**
	 * Constructor
	 */
	@Deprecated
	public Path(Agent parent, ShapeDrawMode draw, boolean visible, boolean bidirectional,
				boolean limitSpeed, double maxSpeed,
				boolean limitNumberOfTransporters, int maxNumberOfTransporters,
				PathDrawingType drawingType, Paint lineColor,
				double lineWidth, Node source, Node target, MarkupSegment... curves) {
		super(parent, draw, visible);

		this.limitSpeed = limitSpeed;
		this.maxSpeed = maxSpeed;
		this.limitNumberOfTransporters = limitNumberOfTransporters;
		this.maxNumberOfTransporters = maxNumberOfTransporters;

		this.bidirectional = bidirectional;

		this.drawingType = drawingType;
		this.lineColor = lineColor;
		// line types are sized in pixels, the others are scaled
		switch (drawingType) {
			case PATH_DASHEDLINE:
			case PATH_LINE:
				this.lineWidth.setPixels(lineWidth);
				break;
			case PATH_ROAD:
			case PATH_RAILROAD:
			case PATH_CONVEYOR:
			default:
				this.lineWidth.setPixels(lineWidth);
		}

		// Segments are appended in argument order.
		for (MarkupSegment curve : curves) {
			this.curve.addSegment(curve);
		}

		// Nodes are attached only after the curve is built. The source registers this path as its
		// BEGIN end and the target as its END end.
		this.setSource(source);
		this.setTarget(target);
	}

	/**
	 * @return Path material library descriptor.
	 */
	@MireMexInternalAPI
	public IPathDescriptor<Agent> getMaterialLibraryDescriptor() {
		return transporterDescriptor;
	}

	//
	// Material handling API
	//

	/**
	 * Returns whether path has internal speed limit.
	 * @return whether path has internal speed limit.
	 * @see #setLimitSpeed(boolean) 
	 */
	public boolean isLimitSpeed() {
		return limitSpeed;
	}

	/**
	 * Sets whether path has internal speed limit
	 * @param limitSpeed whether path has internal speed limit
	 * @see #isLimitSpeed()
	 * @see #setMaxSpeed(double, SpeedUnits) 
	 */
	public void setLimitSpeed(boolean limitSpeed) {
		checkNotInitialized();
		this.limitSpeed = limitSpeed;
	}

	/**
	 * Returns the maximum allowed speed
	 */
	public double getMaxSpeed(SpeedUnits speedUnits) {
		return AgentConstants.MPS.convertTo(maxSpeed, speedUnits);
	}

	/**
	 * Sets the maximum allowed speed.
	 */
	public void setMaxSpeed(double maxSpeed, SpeedUnits speedUnits) {
		checkNotInitialized();
		// Always stored in meters per second, whatever unit the caller passes. For example, 36
		// km/h is stored as 10, and getMaxSpeed converts back on read.
		this.maxSpeed = speedUnits.convertTo(maxSpeed, AgentConstants.MPS);
	}

	/**
	 * Returns whether internal constraint on number of transporters is used.
	 */
	public boolean isLimitNumberOfTransporters() {
		return limitNumberOfTransporters;
	}

	/**
	 * Sets whether internal constraint on number of transporters is used.
	 */
	public void setLimitNumberOfTransporters(boolean limitNumberOfTransporters) {
		checkNotInitialized();
		this.limitNumberOfTransporters = limitNumberOfTransporters;
	}

	/**
	 * The maximum allowed number of transporters
	 */
	public int getMaxNumberOfTransporters() {
		return maxNumberOfTransporters;
	}

	/**
	 * Sets the maximum allowed number of transporters
	 */
	public void setMaxNumberOfTransporters(int maxNumberOfTransporters) {
		checkNotInitialized();
		this.maxNumberOfTransporters = maxNumberOfTransporters;
	}

	@Override
	public int getNumberOfTransporters() {
		return transporterDescriptor.getNumberOfTransporters();
	}

	@Override
	public Agent getTransporter(int i) {
		return transporterDescriptor.getTransporter(i);
	}

	@Override
	public List<Agent> getTransporters() {
		return transporterDescriptor.getTransporters();
	}

	//
	// Others
	//

	@Override
	void resetColorsToRed() {
		setLineColor(UtilitiesColor.red);
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		curve.initialize();
	}

	/**
	 * Sets whether agents can move along the path in both directions.
	 *
	 * @param bidirectional the boolean value.
	 */
	@Override
	public void setBidirectional(boolean bidirectional) {
		checkNotInitialized();
		this.bidirectional = bidirectional;
		this.addSvgFlags(DefaultStyles.GEOMETRY);
	}

	/**
	 * Returns whether agents can move along the path in both directions.
	 *
	 * @return the boolean value
	 */
	@Override
	public boolean isBidirectional() {
		return bidirectional;
	}

	/**
	 * Creates a NetworkPort to be used to link this markup element with other elements or GIS objects.
	 *
	 * @param type the type of the end that will be connected to the port
	 * @return a newly created NetworkPort
	 */
	public NetworkPort createPort(PathEndType type) {
		return PathPortProvider.super.createPortFor(this, type);
	}

	/**
	 * Creates a network port that will be located at the same position as the given port,
	 * which has a connection to some other network markup element.
	 *
	 * @param type         the type of the end where this port can be connected
	 * @param existingPort existing compatible port
	 * @return a newly created NetworkPort
	 */
	public NetworkPort createPort(PathEndType type, NetworkPort existingPort) {
		return PathPortProvider.super.createPortFor(this, type, existingPort);
	}

	@MireMexInternalAPI
	@Override
	public NetworkPort createPortInternal(PathEndType type) {
		return new NetworkPortImpl(owner, ShapeDrawMode.SHAPE_DRAW_2D3D, true, new PathEnd<>(this, type));
	}

	@Override
	public void setSource(Node source) {
		// Setting the same node again, including null over null, is a no-op. The connection is not
		// removed and re-added.
		if (this.source == source) {
			return;
		}
		// Detach from the previous node first, so it does not keep a connection to a path that no
		// longer ends there.
		if (this.source != null) {
			this.source.removeConnection(this);
		}
		this.source = source;
		if (this.source != null) {
			if (this.source == target) {
				throw formatError("Error: source is the same as target for %s", getFullName());
			}
			this.source.addConnection(this, PathEndType.BEGIN);
		}
	}

	/**
	 * Returns the <b>source</b> node of this segment.
	 *
	 * @return the source node.
	 */
	@Override
	public Node getSource() {
		return source;
	}

	@Override
	public void setTarget(Node target) {
		if (this.target == target) {
			return;
		}
		if (this.target != null) {
			this.target.removeConnection(this);
		}
		this.target = target;
		if (this.target != null) {
			if (this.target == source) {
				throw formatError("Error: source is the same as target for %s", getFullName());
			}
			this.target.addConnection(this, PathEndType.END);
		}
	}

	/**
	 * Returns the <b>target</b> node of this segment.
	 *
	 * @return the target node.
	 */
	@Override
	public Node getTarget() {
		return target;
	}

	@Override
	public Node getOtherNode(Node givenEnd) {
		// Any node other than the source, including null or an unrelated node, yields the source.
		// Only the source itself yields the target.
		return (source == givenEnd) ? target : source;
	}

	/**
	 * Returns the type of the path that defines how its lines are drawn.
	 *
	 * @return the {@link PathDrawingType}.
	 */
	public PathDrawingType getDrawingType() {
		return drawingType;
	}

	/**
	 * Sets the drawing type of the path.
	 *
	 * @param drawingType option.
	 */
	public void setDrawingType(PathDrawingType drawingType) {
		checkNotInitialized();
		this.drawingType = drawingType;
	}

	public void setLineColor(Color color) {
		// An equal color returns early, so no COLOR modification is marked and nothing is
		// re-exported.
		if (Objects.equals(color, lineColor)) {
			return;
		}
		this.lineColor = color;
		addSvgFlags(DefaultStyles.COLOR);
	}

	@Override
	public void setLineColor(Paint value) {
		if (Objects.equals(value, lineColor)) {
			return;
		}
		this.lineColor = value;
		addSvgFlags(DefaultStyles.COLOR);
	}


	@Override
	public Color getLineColor() {
		// lineColor holds either a Color or a Texture. Each getter returns null when the other
		// kind is set.
		return (lineColor instanceof Color) ? (Color) lineColor : null;
	}

	@Override
	public Texture getLineTexture() {
		return (lineColor instanceof Texture) ? (Texture) lineColor : null;
	}

	@Override
	public void setLineWidth(double value) {
		lineWidth.setPixels(value);
		addSvgFlags(DefaultStyles.LINE_WIDTH);
	}

	public void setLineWidth(double value, LengthUnits units) {
		lineWidth.setValue(value, units);
		addSvgFlags(DefaultStyles.LINE_WIDTH);
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	@Override
	public double getLineWidth() {
		double width = lineWidth.getPixels(this);

		// Railroad reports twice the stored width: 3 px stored gives 6. The unit-based getter
		// returns the stored width without doubling.
		if ((drawingType == AgentConstants.PATH_RAILROAD)) {
			width *= 2;
		}
		return width;
	}

	public double getLineWidth(LengthUnits units) {
		return lineWidth.getValue(this, units);
	}

	@Override
	public boolean contains(double x, double y) {
		// The squared tolerance 1e-8 corresponds to a distance of 1e-4 pixels.
		return containsSq(x, y, 1e-8);
	}

	/**
	 * Return whether the segment is near the provided point.
	 * @param x point x
	 * @param y point y
	 * @param tolerance near distance
	 */
	public boolean contains(double x, double y, double tolerance) {
		// The tolerance is squared before the check: a tolerance of 3 becomes 9.
		return containsSq(x, y, Utilities.sqr(tolerance));
	}

	/**
	 * Return whether the segment is near the provided point (squared tolerance version).
	 * @param x point x
	 * @param y point y
	 * @param distSq near squared distance
	 */
	public boolean containsSq(double x, double y, double distSq) {
		return curve.containsSq(x, y, distSq);
	}

	public void startDrawing(double x, double y, double z) {
		curve.startDrawing(x, y, z);
	}

	public void lineTo(double x, double y, double z) {
		curve.lineTo(x, y, z);
	}

	public void arcTo(double centerX, double centerY, double radius, double z, double startAngle, double endAngle) {
		curve.arcTo(centerX, centerY, radius, z, startAngle, endAngle);
	}

	/**
	 * Add a line or curve segment to this compound curve.
	 *
	 * @see #startDrawing(double, double, double)
	 * @param segment the segment to add
	 */
	public void addSegment(MarkupSegment segment) {
		curve.addSegment(segment);
	}

	@Override
	public int getSegmentCount() {
		return curve.getSegmentCount();
	}

	@Override
	public MarkupSegment getSegment(int index) {
		return curve.getSegment(index);
	}

	/**
	 * @return iterator over the compound segments
	 */
	@Override
	public Iterator<MarkupSegment> iterator() {
		return curve.iterator();
	}

	@Override
	public Point getStartPoint(Point ret) {
		// The curve fills ret, allocating one when ret is null. The result is then passed through
		// adjustPoint before return.
		ret = curve.getStartPoint(ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	/**
	 * Returns path's start point in graphics coordinates (pixels).
	 *
	 * @return start point in graphics coordinates.
	 */
	@Override
	public Point getStartPoint() {
		return getStartPoint(null);
	}

	@Override
	public Point getEndPoint(Point ret) {
		ret = curve.getEndPoint(ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	/**
	 * Returns path's end point in graphics coordinates (pixels).
	 * @return end point in graphics coordinates.
	 */
	@Override
	public Point getEndPoint() {
		return getEndPoint(null);
	}

	@Override
	public Position getStartPosition(Position ret) {
		ret = curve.getStartPosition(ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	public Position getStartPosition() {
		return getStartPosition(null);
	}

	@Override
	public Position getEndPosition(Position ret) {
		ret = curve.getEndPosition(ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	public Position getEndPosition() {
		return getEndPosition(null);
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	@Override
	public final double length() {
		return curve.length();
	}

	@Override
	public final double length(LengthUnits units) {
		// Requires initialization, because converting pixels to length units goes through the
		// space.
		checkInitialized();
		return getSpace().toLengthUnits(length(), units);
	}

	/**
	 * Returns a point at the specified offset along the path in graphics coordinates(pixels).
	 *
	 * @param offset the offset in pixels.
	 * @param ret    the result point.
	 * @return the point in graphics coordinates (pixels).
	 */
	public final Point getPointAtOffset(double offset, Point ret) {
		ret = curve.getPointAtOffset(offset, ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	/**
	 * Returns a point at the specified offset along the path in graphics coordinates(pixels).
	 *
	 * @param offset offset value.
	 * @param units  the distance units of the offset.
	 * @param ret    the result point.
	 * @return the point in graphics coordinates (pixels).
	 */
	public final Point getPointAtOffset(double offset, LengthUnits units, Point ret) {
		// The offset is converted to pixels through the owner, then the pixel overload does the
		// lookup.
		return getPointAtOffset(owner.toPixels(offset, units), ret);
	}


	@Override
	public final Position getPositionAtOffset(double offsetPixels, Position ret) {
		ret = curve.getPositionAtOffset(offsetPixels, ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	@Override
	public final Position getPositionAtOffset(double offset, LengthUnits units, Position ret) {
		return getPositionAtOffset(owner.toPixels(offset, units), ret);
	}

	@Override
	public double getNearestPoint(double x, double y, Point res) {
		return curve.getNearestPoint(x, y, res);
	}

	@Override
	public double getNearestPoint(double x, double y, double z, Point res) {
		// Both z and the result point are adjusted here. The three-argument overload
		// above returns the curve's point without adjustment.
		z = z - getOutsideLevelZ();
		double dist = curve.getNearestPoint(x, y, z, res);
		addOutsideLevelZ(res);
		return dist;
	}

	/**
	 * Returns the closest point to the given ray.
	 *
	 * @param x  starting point x coordinate
	 * @param y  starting point y coordinate
	 * @param dx ray vector x coordinate
	 * @param dy ray vector y coordinate
	 * @return offset along the path of the closest point on the ray or a negative value if path doesn't intersect with the given ray.
	 */
	public double getNearestPointOnRay(double x, double y, double dx, double dy, Point result) {
		double res = curve.getNearestPointOnRay(x, y, dx, dy, result);
		// A negative result means the ray misses the path. The result point is then left as the
		// curve set it.
		if (res >= 0) {
			addOutsideLevelZ(result);
		}
		return res;
	}

	/**
	 * Returns the closest point to the given ray, the result being converted with the given length units.
	 *
	 * @param x     starting point x coordinate
	 * @param y     starting point y coordinate
	 * @param dx    ray vector x coordinate
	 * @param dy    ray vector y coordinate
	 * @param units length units
	 */
	public double getNearestPointOnRay(double x, double y, double dx, double dy, LengthUnits units, Point result) {
		return getSpace().toLengthUnits(getNearestPointOnRay(x, y, dx, dy, result), units);
	}

	@Override
	public final Point randomPointInside(Random rnd, Point ret) {
		// The offset is uniform over arc length, so points are spread evenly along the path, not
		// per segment.
		double offset = Utilities.uniform(0, length(), rnd);
		if (ret == null) {
			ret = new Point();
		}
		curve.fillPointAtOffset(offset, ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	public final Position randomPositionInside(Random rnd, Position ret) {
		double offset = Utilities.uniform(0, length(), rnd);
		if (ret == null) {
			ret = new Position();
		}
		curve.fillPositionAtOffset(offset, ret);
		addOutsideLevelZ(ret);
		return ret;
	}

	/**
	 * Return the path converted to a 3-dimensional path
	 */
	public Path3D toPath3D() {
		return curve.toPath3D();
	}

	/**
	 * Returns the position of the element with the given index when count elements
	 * are spread evenly along the path, counted from its end.
	 *
	 * @param index
	 * @param count
	 * @param ret
	 * @return Position.
	 */
	@Override
	public Position getPosition(int index, int count, Position ret) {
		double offset = 0;

		// Positions are counted back from the end. For length 100 and count 5: index 0 gives
		// offset 100, index 2 gives 50, and index 4 gives 0. An out-of-range index or count <= 1
		// places the element at the end.
		if (index >= 0 && count > 1 && index < count) {
			offset = (index * length()) / (count - 1);
		}
		offset = length() - offset;
		return getPositionAtOffset(offset, ret);
	}

	/**
	 * Returns the position at the share capacity / stapleSize of the path length
	 * (capacity is clamped to [0, stapleSize]).
	 *
	 * @param capacity
	 * @param stapleSize
	 * @param ret
	 * @return Position.
	 */
	@Override
	public Position getPosition(double capacity, double stapleSize, Position ret) {
		double offset = 0;

		// Capacity is taken as a share of stapleSize. For length 100 and stapleSize 10: capacity 4
		// gives 40, 15 is clamped to 100, and a negative value gives 0. A stapleSize <= 0 always
		// gives the start.
		if (stapleSize > 0) {
			if (capacity >= 0) {
				offset = capacity <= stapleSize ? capacity : stapleSize;
				offset = offset * length() / stapleSize;
			} else {
				offset = 0;
			}
		}

		return getPositionAtOffset(offset, ret);
	}

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		// Unions the boxes of non-null segments, then grows the result by the full reported line
		// width on every side. For a railroad, that width is already doubled.
		BoundingRectangle r = new BoundingRectangle();
		curve.segments.stream().filter(segment -> {return segment != null;}).forEach(segment -> {
			r.add( segment.getBoundingRectangle() );
		});

		// increase area by the path line width
		double lineWidth = getLineWidth();
		r.add(r.getMinX() - lineWidth, r.getMinY() - lineWidth);
		r.add(r.getMaxX() + lineWidth, r.getMaxY() + lineWidth);

		return r;
	}

	String getSvgPath() {
		return curve.toSvgPath();
	}

	String getSvgPath3D() {
		return curve.toSvgPath3D();
	}


	@Override
	protected String getSvgTagName() {
		// Unknown drawing types fall back to the plain line type name.
		switch (drawingType) {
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
			default:
				return "MarkupPathLine";
		}
	}

	@Override
	protected void collectSvgAttributes(List<String> attribs, List<String> values) {
		super.collectSvgAttributes(attribs, values);

		// Geometry attributes are emitted only when GEOMETRY is marked modified. setBidirectional
		// marks it, so the flag is exported with the path data.
		if(hasSvgFlags(DefaultStyles.GEOMETRY)) {
			DefaultStyles.addAttribute(attribs, values, "d", curve.toSvgPath());
			DefaultStyles.addAttribute(attribs, values, "bidirectional", bidirectional);
			DefaultStyles.addAttribute(attribs, values, "3d-d", curve.toSvgPath3D());
		}
		if(hasSvgFlags(DefaultStyles.LINE_WIDTH)) {
			DefaultStyles.addAttribute(attribs, values, "stroke-width", getLineWidth());
		}
		// Stroke color is exported only for line and dashed-line paths. Other drawing types never
		// send it, even when the color changed.
		if( (drawingType == AgentConstants.PATH_LINE || drawingType == AgentConstants.PATH_DASHEDLINE)
				&& hasSvgFlags(DefaultStyles.COLOR) ) {
			DefaultStyles.addAttribute(attribs, values, "stroke", lineColor);
		}
		if(hasSvgFlags(DefaultStyles.MARKUP_Z)) {
			DefaultStyles.addAttribute(attribs, values, "3d-z", getOutsideLevelZ());
		}

	}

}
