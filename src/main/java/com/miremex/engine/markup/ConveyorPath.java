/*
 * Ties a conveyor's drawn geometry, its end nodes and its simulated behaviour into one markup
 * element. Geometry calls go to an inner curve, and speed, agents, failures and events go to the
 * descriptor, which is linked back to this path with setMarkup. Positions, stations and spurs are
 * pulled from the network, kept if they belong to this path, sorted by offset and cached. For
 * display, SVG attributes are written only for the style flags that are set, and a motion snapshot
 * drives the moving dash offset. Segments, type, initial speed, gap and obstacle can only be
 * changed before initialization.
 */
package com.miremex.engine.markup;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IConveyorPathDescriptor;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Visual representation of the space markup conveyor path.
 *
 * @param <T>
 * 		the agent type for this path
 */
public class ConveyorPath<T extends Agent> extends ConveyorMarkupElement<T>
		implements IPath<ConveyorNode<?>>, PathPortProvider, IConveyorPathDescriptor<T>, Bounded, Iterable<MarkupSegment> {
	private static final long serialVersionUID = -3655310882140182380L;

	/**
	 * Both ends are transient and use custom serialization. setSource and setTarget keep the
	 * nodes' connection lists in step with these fields.
	 */
	@MireMexCustomSerialization
	private transient ConveyorNode<?> source;
	@MireMexCustomSerialization
	private transient ConveyorNode<?> target;

	/**
	 * Holds either a Color or a Texture. getLineColor and getLineTexture each return null when the
	 * paint is the other kind.
	 */
	private Paint lineColor = ColorConstants.markupDefaultNetwork;
	/**
	 * Defaults to 1 meter. The full constructor replaces it with a pixel width through
	 * setInitialPixels.
	 */
	private final LengthParameter width = new LengthParameter(1.0, AgentConstants.METER);

	/**
	 * Lazy caches filled by the getters below on their first call. Nothing in this class clears
	 * them, so they keep the parts found on that first call.
	 */
	private transient List<PositionOnConveyor<T>> positions;
	private transient List<ConveyorStation<T>> stations;
	private transient List<ConveyorSpur<T>> spurs;

	/**
	 * Receives almost every behaviour call, and is linked back to this path right after it is set.
	 */
	private IConveyorPathDescriptor<T> descriptor;

	/**
	 * Routes the curve's change callbacks and errors back into this path.
	 */
	private final CircularCurve curve = new CurveAdapter();

	/**
	 * Also read when a port is created, so changing it later does not affect ports that already
	 * exist.
	 */
	private boolean drawStands = true;
	private double standsLevel;
	
	private boolean obstacle;

	/**
	 * The descriptor comes from the material library factory and must point back at this path
	 * before it is used.
	 */
	public ConveyorPath() {
		this.descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorPathDescriptor.class);
		this.descriptor.setMarkup(this);
	}

	@Deprecated
	public ConveyorPath(Agent owner, ShapeDrawMode drawMode, boolean visible) {
		super(owner, drawMode, visible);
		this.descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorPathDescriptor.class);
		this.descriptor.setMarkup(this);
	}

	@MireMexInternalAPI
	@Deprecated
	public ConveyorPath(Agent owner, ShapeDrawMode drawMode, boolean visible, boolean obstacle, double lineWidth, Paint lineColor,
				 boolean drawStands, double standsLevel, IConveyorPathDescriptor<T> descriptor, MarkupSegment... segments) {
		// Passes null source and target, so setSource and setTarget return at once in the full
		// constructor.
		this(owner, drawMode, visible, obstacle, lineWidth, lineColor, drawStands, standsLevel, descriptor, null, null, segments);
	}

	@MireMexInternalAPI
	@MireMexInternalCodegenAPI
	public ConveyorPath(Agent owner, ShapeDrawMode drawMode, boolean visible, boolean obstacle, double lineWidth, Paint lineColor,
			boolean drawStands, double standsLevel, IConveyorPathDescriptor<T> descriptor, ConveyorNode<?> source, ConveyorNode<?> target, MarkupSegment... segments) {
		super(owner, drawMode, visible);
		this.lineColor = lineColor;
		this.width.setInitialPixels(lineWidth);
		// Segments go into the curve before the ends are linked. No check for initialization
		// applies here, unlike addSegment.
		for (MarkupSegment segment : segments) {
			this.curve.addSegment(segment);
		}
		// Both fields are still null, so a null argument returns immediately. The same-node check
		// can only fire in setTarget, which runs second.
		setSource(source);
		setTarget(target);
		// The descriptor must not be null, because setMarkup is called on it without a check.
		this.descriptor = descriptor;
		this.descriptor.setMarkup(this);
		this.drawStands = drawStands;
		this.standsLevel = standsLevel;
		this.obstacle = obstacle;
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		// The curve is initialized after the element's own initialization has finished.
		curve.initialize();
	}

	/**
	 * Returns reference to the linked material descriptor.
	 * 
	 * @return never return null
	 */
	@MireMexInternalAPI
	public IConveyorPathDescriptor<T> getLibraryDescriptor() {
		return descriptor;
	}

	/**
	 * ensureLinked runs first because the network is read next. Parts are kept only when their
	 * conveyor is this exact instance, then sorted by ascending offset; for example, parts at 30
	 * and 10 come back as [10, 30]. The result is read-only.
	 */
	@SuppressWarnings("unchecked")
	private <P extends ConveyorPathPart<T>> List<P> collectParts(Function<ConveyorNetwork, List<? extends ConveyorPathPart<?>>> f) {
		ensureLinked();

		return Collections.unmodifiableList(f.apply(network).stream()
				.filter(it -> it.getConveyor() == this)
				.map(it -> (P) it)
				.sorted(Comparator.comparingDouble(l -> l.offset))
				.collect(Collectors.toList()));
	}

	/**
	 * Returns list of positions, which belong to this path.
	 *
	 * @return list of positions
	 */
	public List<PositionOnConveyor<T>> getPositionsOnConveyor() {
		// Computed once. Later calls return the same read-only list.
		if (positions == null) {
			positions = collectParts(ConveyorNetwork::getPositionsOnConveyors);
		}
		return positions;
	}

	/**
	 * Returns list of stations, which belong to this path.
	 *
	 * @return list of stations
	 */
	public List<ConveyorStation<T>> getStations() {
		if (stations == null) {
			stations = collectParts(ConveyorNetwork::getStations);
		}
		return stations;
	}

	/**
	 * Returns list of split merges, which belong to this path.
	 *
	 * @return list of split merges
	 */
	public List<ConveyorSpur<T>> getSpurs() {
		if (spurs == null) {
			spurs = collectParts(ConveyorNetwork::getSpurs);
		}
		return spurs;
	}

	/** @deprecated use {@link #getSpurs()} */
	@Deprecated
	public List<ConveyorSpur<T>> getSplitMerges() {
		return getSpurs();
	}

	@Override
	@MireMexInternalAPI
	public NetworkPort createPortInternal(PathEndType end) {
		// The port draws in 2D and 3D and copies the current drawStands value as its visibility.
		return new ConveyorPortImpl(owner, ShapeDrawMode.SHAPE_DRAW_2D3D, drawStands, new PathEnd<>(this, end));
	}

	@SuppressWarnings("unchecked")
	public NetworkPort createPort(PathEndType end) {
		return PathPortProvider.super.createPortFor(this, end);
	}

	/**
	 * Creates port for this path with given owner.
	 *
	 * @param end
	 * 		the end type of new port
	 * @param owner
	 * 		the owner of returned port
	 * @return the created port
	 */
	@SuppressWarnings("unchecked")
	public NetworkPort createPort(PathEndType end, NetworkPort owner) {
		return PathPortProvider.super.createPortFor(this, end, owner);
	}

	@Override
	public ConveyorNode<?> getSource() {
		return source;
	}

	@Override
	public void setSource(ConveyorNode<?> source) {
		// Setting the same node again does nothing. Otherwise the old node drops its connection
		// for this path before the new node is attached as BEGIN.
		if (this.source == source) {
			return;
		}
		if (this.source != null) {
			this.source.removeConnection(this);
		}
		this.source = source;
		if (this.source != null) {
			// Reports an error when both ends name the same node, but the connection is still
			// added afterwards.
			if (this.source == this.target) {
				formatError("Error: source is the same as target for %s", getFullName());
			}
			this.source.addConnection(this, PathEndType.BEGIN);
		}
	}

	@Override
	public ConveyorNode<?> getTarget() {
		return target;
	}

	@Override
	public void setTarget(ConveyorNode<?> target) {
		if (this.target == target) {
			return;
		}
		// The old target is detached before the new one is attached as END, mirroring setSource.
		if (this.target != null) {
			this.target.removeConnection(this);
		}
		this.target = target;
		if (this.target != null) {
			if (this.target == this.source) {
				formatError("Error: source is the same as target for %s", getFullName());
			}
			this.target.addConnection(this, PathEndType.END);
		}
	}

	@Override
	public ConveyorNode<?> getOtherNode(ConveyorNode<?> node) {
		// Returns target only when the given node is the source. Any other node, even one not on
		// this path, gets the source.
		return source == node ? target : source;
	}

	/**
	 * Sets whether supporting stands need to be drawn.
	 *
	 * @param drawStands
	 * 		a boolean value
	 */
	public void setDrawStands(boolean drawStands) {
		this.drawStands = drawStands;
	}

	/**
	 * Returns whether supporting stands need to be drawn.
	 *
	 * @return a boolean value
	 */
	public boolean isDrawStands() {
		return drawStands;
	}

	/**
	 * Sets z-axis level to be used for drawing supporting stands in 3D.
	 *
	 * @param standsLevel
	 * 		the level value
	 */
	public void setStandsLevel(double standsLevel) {
		this.standsLevel = standsLevel;
	}

	/**
	 * Return level, to be used for drawing supporting stands in 3D.
	 *
	 * @return the level value
	 * @see #setStandsLevel(double)
	 */
	public double getStandsLevel() {
		return standsLevel;
	}

	@Override
	public boolean isReversible() {
		// Reversibility is stored only in the descriptor, and the bidirectional accessors below
		// are aliases for it.
		return descriptor.isReversible();
	}

	@Override
	public void setReversible(boolean value) {
		descriptor.setReversible(value);
	}

	@Override
	@MireMexInternalAPI
	public boolean isBidirectional() {
		return isReversible();
	}

	@Override
	@MireMexInternalAPI
	public void setBidirectional(boolean value) {
		setReversible(value);
	}

	@Override
	public ConveyorDirection getDirection() {
		return descriptor.getDirection();
	}

	@Override
	public void setDirection(ConveyorDirection value) {
		// Once initialized, a conveyor that is not reversible reports an error before the
		// direction is passed on.
		if (initialized && !isBidirectional()) {
			formatError(Messages.NON_REVERSIBLE_CONVEYOR_DIRECTION_CHANGE, getName());
		}
		descriptor.setDirection(value);
	}

	public void changeDirection() {
		// While a direction change is under way, the current direction is set again. Otherwise it
		// is reversed, so a forward conveyor becomes backward.
		setDirection(isChangingDirection() ? getDirection() : getDirection().reverse());
	}

	@Override
	public boolean isChangingDirection() {
		return descriptor.isChangingDirection();
	}

	@Override
	public void onDirectionChanged(List<T> entities) {
		// Flags the direction style so the next SVG update writes it, then hands the entities to
		// the descriptor.
		addSvgFlags(DefaultStyles.DIRECTION);
		descriptor.onDirectionChanged(entities);
	}

	@Override
	public Color getLineColor() {
		return lineColor instanceof Color ? (Color) lineColor : null;
	}

	@Override
	public Texture getLineTexture() {
		return lineColor instanceof Texture ? (Texture) lineColor : null;
	}

	/**
	 * @param lineColor a {@code Paint} to be used for drawing markup. Can be a {@code Texture} or a {@code Color}.
	 */
	@Override
	public void setLineColor(Paint lineColor) {
		// An equal paint returns early, so no SVG update is flagged.
		if (Objects.equals(lineColor, this.lineColor)) {
			return;
		}
		this.lineColor = lineColor;
		addSvgFlags(DefaultStyles.LINE_COLOR);
	}

	public double getWidth(LengthUnits units) {
		return width.getValue(getSpace(), units);
	}

	public void setWidth(double lineWidth, LengthUnits units) {
		width.setValue(lineWidth, units);
		// Zeroing dash and gap makes dashPeriod recompute them from the new width.
		dashLength = gapLength = 0;
		addSvgFlags(DefaultStyles.LINE_WIDTH);
	}

	@Override
	@MireMexInternalAPI
	public double getLineWidth() {
		return width.getPixels(this);
	}

	@Override
	@MireMexInternalAPI
	public void setLineWidth(double lineWidth) {
		width.setPixels(lineWidth);
		// Same reset as setWidth, so the dash pattern follows the new pixel width.
		dashLength = gapLength = 0;
		addSvgFlags(DefaultStyles.LINE_WIDTH);
	}

	/**
	 * Adds given segment to this curve.
	 *
	 * @param segment
	 * 		the segment to add
	 */
	public void addSegment(MarkupSegment segment) {
		// Geometry is fixed after initialization.
		checkNotInitialized();
		this.curve.addSegment(segment);
	}

	@Override
	public int getSegmentCount() {
		return curve.getSegmentCount();
	}

	@Override
	public MarkupSegment getSegment(int idx) {
		return curve.getSegment(idx);
	}

	@Override
	public Iterator<MarkupSegment> iterator() {
		return curve.iterator();
	}

	@Override
	public double length() {
		return curve.length();
	}

	@Override
	public double length(LengthUnits units) {
		// The space must be linked before its scale can convert the pixel length.
		ensureLinked();
		return getSpace().toLengthUnits(length(), units);
	}

	@Override
	public Point getStartPoint() {
		return getStartPoint(null);
	}

	@Override
	public Point getStartPoint(Point result) {
		// Each point or position from the curve passes through addOutsideLevelZ before it is
		// returned, here and in the accessors below.
		result = curve.getStartPoint(result);
		addOutsideLevelZ(result);
		return result;
	}

	@Override
	public Point getEndPoint() {
		return getEndPoint(null);
	}

	@Override
	public Point getEndPoint(Point result) {
		result = curve.getEndPoint(result);
		addOutsideLevelZ(result);
		return result;
	}

	public Position getStartPosition() {
		return getStartPosition(null);
	}

	@Override
	public Position getStartPosition(Position result) {
		result = curve.getStartPosition(result);
		addOutsideLevelZ(result);
		return result;
	}

	public Position getEndPosition() {
		return getEndPosition(null);
	}

	@Override
	public Position getEndPosition(Position result) {
		result = curve.getEndPosition(result);
		addOutsideLevelZ(result);
		return result;
	}

	@Override
	public boolean contains(double xx, double yy) {
		// Uses a squared tolerance of 1E-8, so the point must lie almost exactly on the curve.
		return containsSq(xx, yy, 1E-8);
	}

	public boolean containsSq(double xx, double yy, double deltaSq) {
		return curve.containsSq(xx, yy, deltaSq);
	}

	@Override
	public double getNearestPoint(Point point, Point result) {
		double distance = curve.getNearestPoint(point, result);
		addOutsideLevelZ(result);
		return distance;
	}

	@Override
	public Point randomPointInside(Random random, Point result) {
		// Picks an offset in pixels uniformly along the whole length. A missing result point is
		// created here.
		double offsetPixels = Utilities.uniform(0.0, length(), random);
		result = result == null ? new Point() : result;
		curve.getPointAtOffset(offsetPixels, result);
		addOutsideLevelZ(result);
		return result;
	}

	@Override
	public Position getPosition(double offset, double fullLength, Position result) {
		// The offset is clamped to [0, fullLength], and NaN becomes 0 because !(offset >= 0) holds
		// for it. It is then scaled to the pixel length; offset 5 of 10 on a 200-pixel curve gives
		// 100. A fullLength of zero or less gives the start.
		if (fullLength > 0) {
			offset = !(offset >= 0) ? 0 : (offset > fullLength ? fullLength : offset);
			offset = offset * length() / fullLength;
		} else {
			offset = 0;
		}
		return getPositionAtOffset(offset, result);
	}

	@Override
	public Position getPosition(int index, int size, Position result) {
		double offset = 0;
		// Spaces indices evenly, counted from the end. With size 3 and length 100, index 0 maps to
		// 100, index 1 to 50 and index 2 to 0. An index out of range, or a size of 1 or less,
		// keeps offset 0 and so gives the end point.
		if (index >= 0 && size > 1 && index < size) {
			offset = index * length() / (size - 1);
		}
		return getPositionAtOffset(length() - offset, result);
	}

	/**
	 * Calculates and returns point on this curve,
	 * which is located at given offset from its beginning in pixels.
	 *
	 * @param offsetPixels
	 * 		the distance in pixels from beginning of the curve
	 * @return point belonging to the curve
	 */
	@Override
	public Position getPositionAtOffset(double offsetPixels, Position result) {
		result = curve.getPositionAtOffset(offsetPixels, result);
		addOutsideLevelZ(result);
		return result;
	}

	@Override
	public Position getPositionAtOffset(double offset, LengthUnits units, Position result) {
		// The owner converts the offset from the given units into pixels.
		double offsetPixels = owner.toPixels(offset, units);
		return getPositionAtOffset(offsetPixels, result);
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName())
				.append("{name=").append(getName())
				.append('}')
				.toString();
	}

	@Override
	public ConveyorType getType() {
		return descriptor.getType();
	}

	@Override
	public void setType(ConveyorType value) {
		// The type can only be set before initialization, since it shapes how the descriptor runs.
		checkNotInitialized();
		descriptor.setType(value);
	}

	/** @return {@code true} if this path is configured to use accumulation rules */
	public boolean isAccumulating() {
		return getType().isAccumulating();
	}

	/**
	 * From here on, the run state, speed, agents, edge events, failures and priority are passed
	 * straight to the descriptor. Only initial speed and gap also check that initialization has
	 * not happened yet.
	 */
	@Override
	public boolean isStopped() {
		return descriptor.isStopped();
	}

	@Override
	public void stop() {
		descriptor.stop();
	}

	@Override
	public void run() {
		descriptor.run();
	}

	@Override
	public double getMaxSpeed(SpeedUnits units) {
		return descriptor.getMaxSpeed(units);
	}

	@Override
	public void setMaxSpeed(double value, SpeedUnits units) {
		descriptor.setMaxSpeed(value, units);
	}

	@Override
	public double getInitialSpeed(SpeedUnits units) {
		return descriptor.getInitialSpeed(units);
	}

	@Override
	public void setInitialSpeed(double initialSpeed, SpeedUnits units) {
		checkNotInitialized();
		descriptor.setInitialSpeed(initialSpeed, units);
	}

	@Override
	public double getCurrentSpeed(SpeedUnits units) {
		return descriptor.getCurrentSpeed(units);
	}

	@Override
	public double getCurrentAcceleration(AccelerationUnits units) {
		return descriptor.getCurrentAcceleration(units);
	}

	@Override
	public double getAcceleration(AccelerationUnits units) {
		return descriptor.getAcceleration(units);
	}

	@Override
	public void setAcceleration(double value, AccelerationUnits units) {
		descriptor.setAcceleration(value, units);
	}

	@Override
	public double getDeceleration(AccelerationUnits units) {
		return descriptor.getDeceleration(units);
	}

	@Override
	public double getCellSize(LengthUnits units) {
		return descriptor.getCellSize(units);
	}

	@Override
	public void setCellSize(double value, LengthUnits units) {
		descriptor.setCellSize(value, units);
	}

	@Override
	public void setDeceleration(double value, AccelerationUnits units) {
		descriptor.setDeceleration(value, units);
	}

	@Override
	public double getGap(LengthUnits units) {
		return descriptor.getGap(units);
	}

	@Override
	public void setGap(double value, LengthUnits units) {
		checkNotInitialized();
		descriptor.setGap(value, units);
	}

	@Override
	public int size() {
		return descriptor.size();
	}

	@Override
	public T getAgent(int index) {
		return descriptor.getAgent(index);
	}

	@Override
	public List<T> getAgents() {
		return descriptor.getAgents();
	}

	@Override
	public T getAgent(double offset, LengthUnits units) {
		return descriptor.getAgent(offset, units);
	}

	@Override
	public List<T> getAgents(double startOffset, double endOffset, LengthUnits units) {
		return descriptor.getAgents(startOffset, endOffset, units);
	}

	@Override
	public boolean removeAgent(Agent agent) {
		return descriptor.removeAgent(agent);
	}

	@Override
	public boolean contains(Agent agent) {
		return descriptor.contains(agent);
	}

	@Override
	public void onLeadingEdgeEnter(T item) {
		descriptor.onLeadingEdgeEnter(item);
	}

	@Override
	public void onTrailingEdgeEnter(T item) {
		descriptor.onTrailingEdgeEnter(item);
	}

	@Override
	public void onLeadingEdgeExit(T item) {
		descriptor.onLeadingEdgeExit(item);
	}

	@Override
	public void onTrailingEdgeExit(T item) {
		descriptor.onTrailingEdgeExit(item);
	}

	@Override
	public void onStarted() {
		descriptor.onStarted();
	}

	@Override
	public void onStopped() {
		descriptor.onStopped();
	}

	@Override
	public boolean isFailed() {
		return descriptor.isFailed();
	}

	@Override
	public void fail() {
		descriptor.fail();
	}

	@Override
	public void repair() {
		descriptor.repair();
	}

	@Override
	public void onFailed() {
		descriptor.onFailed();
	}

	@Override
	public void onRepaired() {
		descriptor.onRepaired();
	}

	@MireMexInternalAPI
	public void onMotionChanged() {
		// Records the distance travelled so far and the new motion values, so the animated dash
		// offset stays continuous across the change.
		snapshotMotion();
	}

	@Override
	public boolean isMaximumPriority() {
		return descriptor.isMaximumPriority();
	}

	@Override
	public void setMaximumPriority(boolean value) {
		descriptor.setMaximumPriority(value);
	}

	@Override
	public double priority(T entity) {
		return descriptor.priority(entity);
	}

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		// The box is the union of the boxes of all non-null segments, grown by the line width on
		// every side; a box from 0 to 10 with width 2 becomes -2 to 12.
		final BoundingRectangle result = new BoundingRectangle();
		curve.segments.stream()
				.filter(Objects::nonNull)
				.forEach(segment -> result.add(segment.getBoundingRectangle()));
		final double lineWidth = getLineWidth();
		result.add(result.getMinX() - lineWidth, result.getMinY() - lineWidth);
		result.add(result.getMaxX() + lineWidth, result.getMaxY() + lineWidth);
		return result;
	}

	/**
	 * Curve that passes its callbacks and errors on to the enclosing conveyor path.
	 */
	private class CurveAdapter extends CircularCurve {
		private static final long serialVersionUID = 5783980319575335873L;

		@Override
		void onPathChanged() {
			// Any change to the curve makes sure the path is linked.
			ConveyorPath.this.ensureLinked();
		}

		@Override
		void onPathReset() {
			// A reset of the curve is only allowed before initialization.
			ConveyorPath.this.checkNotInitialized();
		}

		@Override
		RuntimeException newError(String message) {
			// Curve errors are created by this path's error and formatError methods.
			return ConveyorPath.this.error(message);
		}

		@Override
		RuntimeException newFormattedError(String message, Object... args) {
			return ConveyorPath.this.formatError(message, args);
		}
	}

	// ===== Presentation support
	
	@Override
	protected String getSvgTagName() {
		return "MarkupConveyorPath";
	}
	
	@Override
	protected void collectSvgAttributes(List<String> propertyNames, List<String> properties) {
		super.collectSvgAttributes(propertyNames, properties);
		// Geometry writes the 2D path, the 3D path and the level. The 3D height is one eighth of
		// the line width, so width 16 gives 2. The stands level is written only when stands are
		// drawn.
		if (hasSvgFlags(DefaultStyles.GEOMETRY)) {
			DefaultStyles.appendProperty(propertyNames, properties, "d", curve.toSvgPath());
			DefaultStyles.appendProperty(propertyNames, properties, "bidirectional", isBidirectional());
			
			DefaultStyles.appendProperty(propertyNames, properties, "3d-d", curve.toSvgPath3D());
			DefaultStyles.appendProperty(propertyNames, properties, "3d-z", getOutsideLevelZ());
			DefaultStyles.appendProperty(propertyNames, properties, "3d-type", getType());
			DefaultStyles.appendProperty(propertyNames, properties, "3d-z-height", getLineWidth() * 0.125);
			if (drawStands) {
				DefaultStyles.appendProperty(propertyNames, properties, "3d-stands-z", standsLevel);
			}
		}
		if (hasSvgFlags(DefaultStyles.LINE_WIDTH)) {
			DefaultStyles.appendProperty(propertyNames, properties, "stroke-width", getLineWidth());
			// Called for its side effect of filling dashLength and gapLength before they are
			// written. The gap comes first in the dash array.
			dashPeriod();
			DefaultStyles.appendProperty(propertyNames, properties, "stroke-dasharray",
					SVGUtils.svgNumberFormat(gapLength) + " " + SVGUtils.svgNumberFormat(dashLength));
		}
		if (hasSvgFlags(DefaultStyles.LINE_COLOR)) {
			DefaultStyles.appendProperty(propertyNames, properties, "stroke", lineColor);
		}
		if (hasSvgFlags(DefaultStyles.DIRECTION)) {
			DefaultStyles.appendProperty(propertyNames, properties, "direction", getDirection());
		}
		if (hasSvgFlags(DefaultStyles.OFFSET)) {
			// The phase within one dash period animates the 2D pattern, and the raw distance is
			// sent for 3D. lastOffset records what was written so that changes can be detected
			// later.
			double offset = phaseOffset();
			DefaultStyles.appendProperty(propertyNames, properties, "offset", offset);
			
			double d = travelledDistance();
			DefaultStyles.appendProperty(propertyNames, properties, "3d-offset", d);
			
			lastOffset = offset;
		}
	}
	
	/**
	 * Motion snapshot: offsetBase is in pixels, motionTime in seconds, motionSpeed in meters per
	 * second and motionAcceleration in meters per second squared. dashLength and gapLength are
	 * pixels, where zero for both means not yet computed.
	 */
	private double lastOffset = 0;
	private double offsetBase = 0;
	private double dashLength = 0;
	private double gapLength = 0;
	
	private double motionTime = 0;
	private double motionSpeed = 0;
	private double motionAcceleration = 0;

	/**
	 * {@code @MireMexInternalCodegenAPI}
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void updateDynamicProperties() {
		// Flags the offset only when the phase differs from the value last written to SVG.
		if (phaseOffset() != lastOffset) {
			addSvgFlags(DefaultStyles.OFFSET);
		}
		super.updateDynamicProperties();
	}
	
	private double dashPeriod() {
		// The dash period is computed once and again after a width change; a zero sum means it has not been computed yet. Types
		// not listed keep 1 and 1. For a roller, width 16 gives a dash of 2 and a gap of 2, so the
		// period is 4. For a cell type, the cell size and gap are converted from meters to pixels.
		// If both are zero, it is recomputed on every call.
		if (dashLength + gapLength == 0) {
			double lineWidth = getLineWidth();
			dashLength = 1;
			gapLength = 1;
			switch (getType()) {
			case CONVEYOR_TYPE_ROLLER:
				dashLength = lineWidth / 8;
				gapLength = lineWidth / 8;
				break;
			case CONVEYOR_TYPE_BELT:
				dashLength = 1;
				gapLength = 1;
				break;
			case CONVEYOR_TYPE_CELL:
				Scale scale = getSpace().getScale();
				dashLength = scale.toPixels(getCellSize(AgentConstants.METER), AgentConstants.METER);
				gapLength = scale.toPixels(getGap(AgentConstants.METER), AgentConstants.METER);
				break;
			}
		}
		
		return dashLength + gapLength;
	}
	
	private double phaseOffset() {
		// Java's % keeps the sign of the dividend, so backward travel gives a negative remainder.
		// Adding one period maps it into [0, period); a distance of -3 with period 4 becomes 1.
		double offset = travelledDistance() % dashPeriod();
		if (offset < 0) {
			offset = dashPeriod() + offset;
		}
		return offset;
	}
	
	private double travelledDistance() {
		// Adds the uniform-acceleration distance v*dt + a*dt*dt/2, converted from meters to
		// pixels, to the base. With v = 2, a = 0 and dt = 3, that adds 6 meters in pixels.
		double dt = getSpace().time(AgentConstants.SECOND) - motionTime;
		return offsetBase +
				getSpace().getScale().toPixels(motionSpeed * dt + motionAcceleration * dt * dt / 2, AgentConstants.METER);
	}
	
	private void snapshotMotion() {
		// Must run before the time and speed fields are overwritten, so the distance is measured
		// with the old motion values.
		offsetBase = travelledDistance();
		motionTime = getSpace().time(AgentConstants.SECOND);
		motionSpeed = getCurrentSpeed(AgentConstants.MPS);
		motionAcceleration = getCurrentAcceleration(AgentConstants.MPS_SQ);
		// A reversible conveyor running backward negates speed and acceleration, so the dash
		// pattern moves the opposite way.
		if (isBidirectional() && getDirection() == AgentConstants.CONVEYOR_BACKWARD) {
			motionSpeed = -motionSpeed;
			motionAcceleration = -motionAcceleration;
		}
	}
	
	// ===== User properties
	
	/**
	 * @return when {@code true}, this conveyor is interpreted as obstacle for the navigation purposes.
	 */
	public boolean isObstacle() {
		return obstacle;
	}
	
	public void setObstacle(boolean value) {
		// Whether the conveyor is an obstacle is fixed once the path is initialized.
		checkNotInitialized();
		this.obstacle = value;
	}
	
	@MireMexInternalAPI
	public void validate() {
		// a reversible conveyor must not have stations
		if (isBidirectional() && !getStations().isEmpty()) {
			formatError(Messages.REVERSIBLE_CONVEYOR_WITH_STATIONS, getName());
		}
	}
}
