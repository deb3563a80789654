/*
 * Marks a stop line across a range of lanes on one side of a road, carrying road signs and a
 * traffic-light signal. Lane range and signs are set before initialization. doInitialize checks
 * the lanes and freezes the signs, then postInitialize computes one segment across the lanes for
 * 2D and one segment along the road for 3D. Signal changes go to a single registered listener.
 * updateDynamicProperties recolours the line from the signal and marks STATE so
 * collectSvgAttributes writes the new stroke. Queue and speed queries pass to the road at this
 * line's offset.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.descriptors.IDescriptorFactory;
import com.miremex.engine.markup.road.descriptors.IStopLineDescriptor;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StopLine<T extends Agent> extends AbstractRoadSidePart implements ISignalable, IStopLineDescriptor<T> {

	private static final long serialVersionUID = -3723653727144668658L;
	/**
	 * Keyed by each sign's runtime class, so adding a second sign of the same class replaces the
	 * first; doInitialize swaps this map for an unmodifiable or empty one.
	 */
	private Map<Class<? extends RoadSignType>, RoadSignType> signs;
	private TrafficLightSignal signal;
	/**
	 * The one observer told about signal changes; set through registerListener and kept out of
	 * default serialization.
	 */
	@MireMexCustomSerialization
    private transient SignalChangeListener signalListener;
	/**
	 * Inclusive lane range on the chosen side; checkLanes requires 0 <= from <= to < lane count of
	 * that side.
	 */
	private int laneIndexFrom;
	private int laneIndexTo;
	/**
	 * Both lists are built in postInitialize, each with at most one segment, since createLine
	 * results are added only when not null.
	 */
	private List<MarkupSegment> lineSegments;
	private List<MarkupSegment> lineSegments3D;
	/**
	 * Receives onCarPassed callbacks; every constructor falls back to a factory-made descriptor,
	 * so it is not null.
	 */
	private IStopLineDescriptor<T> descriptor;
    /**
     * Current stroke colour, white until updateDynamicProperties switches it to the signal colour.
     */
    private Color lineColor;
	/**
	 * Uses the lane count of the side the line sits on. Example: with 3 lanes, from=0,to=2 passes,
	 * while from=2,to=1 or to=3 is reported as non-existing lanes.
	 */
	private void checkLanes() {
		int lanesCount;
		lanesCount = this.onForwardSide ? this.road.getForwardLanesCount() : this.road.getBackwardLanesCount();
		if (this.laneIndexFrom < 0 || this.laneIndexTo < this.laneIndexFrom || this.laneIndexTo >= lanesCount) {
			error("Not existing lanes specified");
		}
	}
	public StopLine() {
		this.signs = new HashMap<>();
		this.signal = TrafficLightSignal.SIGNAL_NONE;
		this.descriptor = IDescriptorFactory.create(IStopLineDescriptor.class);
        lineColor = Color.white;
	}
	/**
	 * Unlike the codegen constructor, this one always uses a factory-made descriptor.
	 */
	@Deprecated
	public StopLine(Road road, ShapeDrawMode drawMode, boolean layoutVisible, boolean onForwardSide, double offset, int laneIndexFrom, int laneIndexTo, RoadSignType... signs) {
		super(road, drawMode, layoutVisible, onForwardSide, offset);
		this.signs = new HashMap<>();
		this.signal = TrafficLightSignal.SIGNAL_NONE;
		this.descriptor = IDescriptorFactory.create(IStopLineDescriptor.class);
		this.laneIndexFrom = laneIndexFrom;
		this.laneIndexTo = laneIndexTo;
		if (signs != null) {
			for (RoadSignType sign : signs) {
				addSign(sign);
			}
		}
        lineColor = Color.white;
	}
	/**
	 * A null signs array adds nothing, but a null element is rejected by addSign; a null
	 * descriptor is replaced by one from IDescriptorFactory.
	 */
	@MireMexInternalCodegenAPI
	public StopLine(Road road, IStopLineDescriptor<T> descriptor, ShapeDrawMode drawMode, boolean layoutVisible, boolean onForwardSide, double offset, int laneIndexFrom, int laneIndexTo, RoadSignType... signs) {
		super(road, drawMode, layoutVisible, onForwardSide, offset);
		this.signs = new HashMap<>();
		this.signal = TrafficLightSignal.SIGNAL_NONE;
		this.descriptor = descriptor != null ? descriptor : IDescriptorFactory.create(IStopLineDescriptor.class);
		this.laneIndexFrom = laneIndexFrom;
		this.laneIndexTo = laneIndexTo;
		if (signs != null) {
			for (RoadSignType sign : signs) {
				addSign(sign);
			}
		}
        lineColor = Color.white;
	}
	/**
	 * Allowed only before initialization, because doInitialize makes the map unmodifiable.
	 */
	private void addSign(RoadSignType sign) {
        checkNotInitialized();
		if (sign == null) {
			throw EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, new Object[]{"roadSign"});
		}
		// only one sign of each type is kept
		this.signs.put(sign.getClass(), sign);
	}
	private boolean hasSign(Class<? extends RoadSignType> signClass) {
		return this.signs.containsKey(signClass);
	}
	/**
	 * The cast matches because addSign stores each sign under its own getClass() key.
	 */
	private <T extends RoadSignType> T getSign(Class<T> signClass) {
		return (T) this.signs.get(signClass);
	}
	public void addSpeedLimitSign(double speed, SpeedUnits units) {
		addSign(RoadSignType.newSpeedLimit(speed, units));
	}
	public boolean isSpeedLimitSign() {
		return this.hasSign(RoadSignTypeClasses.speedLimitSignClass);
	}
	/**
	 * Without a speed-limit sign the result is positive infinity, meaning no limit.
	 */
	public double getSpeedLimit(SpeedUnits units) {
		RoadSignTypeClasses.SpeedLimitSign sign;
		sign = this.getSign(RoadSignTypeClasses.speedLimitSignClass);
		return sign != null ? sign.getSpeed(units) : Double.POSITIVE_INFINITY;
	}
	public void addYieldSign() {
		addSign(RoadSignType.newYield());
	}
	public boolean isYieldSign() {
		return this.hasSign(RoadSignTypeClasses.plainSignClass);
	}
	public void addEndOfSpeedLimitSign() {
		addSign(RoadSignType.newEndOfSpeedLimit());
	}
	public boolean isEndOfSpeedLimitSign() {
		return this.hasSign(RoadSignTypeClasses.defaultSignClass);
	}
	public double averageSpeed(SpeedUnits units) {
		return this.road.averageSpeed(this.onForwardSide, this.offset, units);
	}
	public double averageSpeed() {
		return this.road.averageSpeed(this.onForwardSide, this.offset);
	}
	/**
	 * Counts queued cars over the whole covered lane range at this line's offset.
	 */
	public int queueSize() {
		return this.road.queueSize(this.onForwardSide, this.laneIndexFrom, this.laneIndexTo, this.offset);
	}
	/**
	 * A lane outside from..to is reported, and the road is then asked about that single lane.
	 */
	public int queueSize(int laneIndex) {
		if (laneIndex > this.laneIndexTo || laneIndex < this.laneIndexFrom ) {
			error("laneIndex is out of bounds");
		}
		return this.road.queueSize(this.onForwardSide, laneIndex, laneIndex, this.offset);
	}
	@Override
	@MireMexInternalCodegenAPI
	public void onCarPassed(T car, int laneIndex) {
		this.descriptor.onCarPassed(car, laneIndex);
	}
	@Override
	void doInitialize() {
		super.doInitialize();
		this.checkLanes();
        // Freezing after validation keeps the signs fixed once initialized; an empty map becomes
        // the shared emptyMap.
        this.signs = this.signs.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(this.signs);
	}
	@Override
	@MireMexInternalAPI
	public void postInitialize() {
		super.postInitialize();
		CircularCurve curve;
		boolean leftHand;
		boolean toLeft;
		double curveOffset;
		Position position;
		double angle;
		double cos;
		double sin;
		double laneWidth;
		int lanesCount;
		double halfMedian;
		double nearDistance;
		double farDistance;
		double center;
		// Joins the road's segments into one curve so the stop line's offset can be turned into a
		// position and heading.
		curve = new CircularCurveImpl();
		for (int segmentIndex = 0; segmentIndex < this.road.getSegmentCount(); segmentIndex++) {
			curve.addSegment(this.road.getSegment(segmentIndex));
		}
		curve.initialize();
		double length = curve.length();
		leftHand = this.roadNetwork.getDrivingDirection() == RoadDrivingDirection.ROAD_LEFT_HAND;
		// the side of the road the lanes lie on depends on direction and driving side
		toLeft = this.onForwardSide ^ leftHand;
		curveOffset = MarkupSegmentOps.lengthAlong(curve, this.getOffset());
		position = curve.getPositionAtOffset(curveOffset, new Position());
		// Perpendicular to the road heading: +π/2 for the forward side on right-hand roads,
		// flipped for the backward side and flipped again for left-hand driving.
		angle = position.rotation + (toLeft ? Math.PI / 2 : -Math.PI / 2);
		cos = Math.cos(angle);
		sin = Math.sin(angle);
		laneWidth = this.road.getRoadNetwork().getLaneWidth();
		lanesCount = this.onForwardSide ? this.road.getForwardLanesCount() : this.road.getBackwardLanesCount();
		halfMedian = MarkupSegmentOps.medianWidth(this.road) / 2.;
		// Lane i spans halfMedian + w*(n-i-1) to halfMedian + w*(n-i) from the centre, so index 0
		// is outermost. Example: n=3, w=3.5, no median, lanes 0..1 give near 3.5 and far 10.5, a
		// 7-unit line over two lanes.
		nearDistance = halfMedian + laneWidth * (lanesCount - this.getLaneIndexTo() - 1);
		farDistance = halfMedian + laneWidth * (lanesCount - this.getLaneIndexFrom());
		Point generatedPoint = new Point(position.x + nearDistance * cos, position.y + nearDistance * sin, position.z);
		Point generatedPoint2 = new Point(position.x + farDistance * cos, position.y + farDistance * sin, position.z);
		this.lineSegments = new ArrayList<>(1);
		MarkupSegmentOps.addIfNotNull(this.lineSegments, MarkupSegmentOps.createLine(generatedPoint, generatedPoint2));
		// Same 3x lane-width-factor value as the SVG stroke width, used here as the 3D line's
		// length along the road.
		float drawRad = (float)(3 * MarkupSegmentOps.laneWidthFactor(this.roadNetwork));
		center = (nearDistance + farDistance) / 2;
		// 3D line runs along the road, shifted sideways to the middle of the covered lanes
		Point soloPoint = new Point(center * cos, center * sin, 0);
		// Endpoints are clamped to [0, length] so a line near either road end still samples the
		// curve within its range.
		Point p0 = curve.getPositionAtOffset(Math.max(0, curveOffset - drawRad / 2), null);
		Point p1 = curve.getPositionAtOffset(Math.min(length, curveOffset + drawRad / 2), null);
		p0.add(soloPoint);
		p1.add(soloPoint);
		this.lineSegments3D = new ArrayList<>(1);
		MarkupSegmentOps.addIfNotNull(this.lineSegments3D, MarkupSegmentOps.createLine(p0, p1));
	}
	public int getLaneIndexFrom() {
		return this.laneIndexFrom;
	}
	/**
	 * Lane setters work only before initialization, since checkLanes and postInitialize derive
	 * geometry from these values.
	 */
	public void setLaneIndexFrom(int laneIndexFrom) {
        checkNotInitialized();
		this.laneIndexFrom = laneIndexFrom;
	}
	public int getLaneIndexTo() {
		return this.laneIndexTo;
	}
	public void setLaneIndexTo(int laneIndexTo) {
        checkNotInitialized();
		this.laneIndexTo = laneIndexTo;
	}
	@Override
	public void setSignal(TrafficLightSignal signal) {
		this.signal = signal;
		if (this.signalListener != null) {
			this.signalListener.onSignalChanged(this);
		}
	}
	@Override
	public TrafficLightSignal getSignal() {
		return this.signal;
	}
	@Override
	@MireMexInternalAPI
	public void registerListener(SignalChangeListener listener) {
		// A second non-null listener is reported; passing null clears the slot, after which a new
		// listener may be set.
		if (this.signalListener != null && listener != null) {
			error("Listener is already registered. There may be only one listener. Reset it to null before changing.");
		}
		this.signalListener = listener;
	}
	@Override
	@MireMexInternalLibraryAPI
	public double getLength() {
		return 0;
	}
	@Override
	protected String getSvgTagName() {
		return "MarkupStopLine";
	}
	@Override
	protected void collectSvgAttributes(List<String> keys, List<String> values) {
		super.collectSvgAttributes(keys, values);
		// The segment lists written here come from postInitialize.
		if (this.hasSvgFlags(DefaultStyles.GEOMETRY)) {
			DefaultStyles.addAttribute(keys, values, "stroke-width", SVGUtils.svgNumberFormat(3.0 * MarkupSegmentOps.laneWidthFactor(this.roadNetwork)));
			DefaultStyles.addAttribute(keys, values, "d", MarkupSegmentOps.toSvgPath(this.lineSegments));
			DefaultStyles.addAttribute(keys, values, "3d-d", MarkupSegmentOps.toSegmentsString(this.lineSegments3D));
			DefaultStyles.addAttribute(keys, values, "3d-line-width", SVGUtils.svgNumberFormat(getLaneWidthPixels()));
		}
		if (this.hasSvgFlags(DefaultStyles.STATE)) {
            DefaultStyles.addAttribute(keys, values, "stroke", lineColor);
		}
	}
	@Override
	@MireMexInternalCodegenAPI
	public void updateDynamicProperties() {
        // With signal animation hidden the line stays white. An unchanged colour returns early, so
        // super.updateDynamicProperties is skipped for that call.
        Color colorToSet = roadNetwork.isSignalStateAnimationVisible() ?
                getSignal().getColor() :
                Color.white;
        if (colorToSet.equals(lineColor)) {
			return;
		}
        lineColor = colorToSet;
		addSvgFlags(DefaultStyles.STATE);
		super.updateDynamicProperties();
	}
    /**
     * Total width of the covered lanes, (to - from + 1) times the network lane width; lanes 1..2
     * at width 3.5 give 7.
     */
    private float getLaneWidthPixels() {
        float laneWidth = (float) road.getRoadNetwork().getLaneWidth();
        return (getLaneIndexTo() + 1 - getLaneIndexFrom()) * laneWidth;
    }
}
