package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A network of roads on a level: roads joined by intersections, the stop lines, parking lots and
 * bus stops at the sides of the roads, and the traffic lights controlling them. The network sets
 * the lane width, the driving side and the look of the roads for all its elements.
 */
public class RoadNetwork extends AbstractDrawableMarkupAggregator implements LevelMarkupAggregator {
	private static final long serialVersionUID = -6871245402683052766L;

	private transient Level level;

	private final List<AbstractRoadMarkup> elements = new ArrayList<>();
	private final List<TrafficLight<?>> trafficLights = new ArrayList<>();

	private RoadDrivingDirection drivingDirection = RoadDrivingDirection.ROAD_RIGHT_HAND;
	private final LengthParameter laneWidth = new LengthParameter(3.5, LengthUnits.METER);
	private Paint roadBackground = Color.darkGray;
	private Paint directionsDelimitingLine = Color.white;
	private RoadLineStyle directionsDelimitingLineStyle = RoadLineStyle.ROAD_LINE_DOUBLE;
	private Paint lanesDelimitingLine = Color.white;
	private RoadLineStyle lanesDelimitingLineStyle = RoadLineStyle.ROAD_LINE_DASHED;
	private boolean signalStateAnimationVisible = true;

	public RoadNetwork(Agent owner, String name) {
		super(owner, name, null);
	}

	@MireMexInternalCodegenAPI
	public RoadNetwork(Agent owner, String name, ShapeDrawMode drawMode, RoadDrivingDirection drivingDirection, double laneWidth,
			Paint roadBackground, Paint directionsDelimitingLine, RoadLineStyle directionsDelimitingLineStyle,
			Paint lanesDelimitingLine, RoadLineStyle lanesDelimitingLineStyle, AbstractRoadMarkup... elements) {
		super(owner, name, drawMode);
		this.drivingDirection = drivingDirection;
		this.laneWidth.setPixels(laneWidth);
		this.roadBackground = roadBackground;
		this.directionsDelimitingLine = directionsDelimitingLine;
		this.directionsDelimitingLineStyle = directionsDelimitingLineStyle;
		this.lanesDelimitingLine = lanesDelimitingLine;
		this.lanesDelimitingLineStyle = lanesDelimitingLineStyle;
		for (AbstractRoadMarkup e : elements) {
			add(e);
		}
	}

	// ---------------------------------------------------------------------
	// Elements

	/**
	 * Adds a road, intersection, stop line, parking lot or bus stop to this network.
	 */
	public void add(AbstractRoadMarkup element) {
		checkNotInitialized();
		elements.add(element);
	}

	/**
	 * Adds a traffic light controlling elements of this network.
	 */
	public void add(TrafficLight<?> trafficLight) {
		checkNotInitialized();
		trafficLights.add(trafficLight);
	}

	/** @return the roads of this network */
	public List<Road> getRoads() {
		return elementsOf(Road.class);
	}

	/** @return the intersections of this network */
	public List<Intersection> getIntersections() {
		return elementsOf(Intersection.class);
	}

	/** @return the stop lines of this network */
	public List<StopLine> getStopLines() {
		return elementsOf(StopLine.class);
	}

	/** @return the parking lots of this network */
	public List<ParkingLot> getParkingLots() {
		return elementsOf(ParkingLot.class);
	}

	/** @return the bus stops of this network */
	public List<BusStop> getBusStops() {
		return elementsOf(BusStop.class);
	}

	/** @return the traffic lights of this network */
	public List<TrafficLight<?>> getTrafficLights() {
		return Collections.unmodifiableList(trafficLights);
	}

	private <E> List<E> elementsOf(Class<E> type) {
		return elements.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------------
	// Properties

	/** @return the side of the road cars drive on */
	public RoadDrivingDirection getDrivingDirection() {
		return drivingDirection;
	}

	public void setDrivingDirection(RoadDrivingDirection drivingDirection) {
		checkNotInitialized();
		this.drivingDirection = drivingDirection;
	}

	/** @return the width of a lane, in pixels */
	public double getLaneWidth() {
		return laneWidth.getPixels(getOwner());
	}

	/**
	 * @param units the length units
	 * @return the width of a lane in the given units
	 */
	public double getLaneWidth(LengthUnits units) {
		return laneWidth.getValue(getOwner(), units);
	}

	public void setLaneWidth(double width, LengthUnits units) {
		checkNotInitialized();
		laneWidth.setValue(width, units);
	}

	/** @return whether the lane connectors and stop lines show the signals of the traffic lights */
	public boolean isSignalStateAnimationVisible() {
		return signalStateAnimationVisible;
	}

	public void setSignalStateAnimationVisible(boolean visible) {
		this.signalStateAnimationVisible = visible;
	}

	/** @return the style of the lines between the two directions of a road */
	public RoadLineStyle getDirectionsDelimitingLineStyle() {
		return directionsDelimitingLineStyle;
	}

	/** @return the style of the lines between the lanes of one direction */
	public RoadLineStyle getLanesDelimitingLineStyle() {
		return lanesDelimitingLineStyle;
	}

	/** @return the color of the lines between the directions, null if it is a texture */
	public Color getDirectionsDelimitingLineColor() {
		return directionsDelimitingLine instanceof Color ? (Color) directionsDelimitingLine : null;
	}

	/** @return the texture of the lines between the directions, null if it is a color */
	public Texture getDirectionsDelimitingLineTexture() {
		return directionsDelimitingLine instanceof Texture ? (Texture) directionsDelimitingLine : null;
	}

	/** @return the color of the lines between the lanes, null if it is a texture */
	public Color getLanesDelimitingLineColor() {
		return lanesDelimitingLine instanceof Color ? (Color) lanesDelimitingLine : null;
	}

	/** @return the texture of the lines between the lanes, null if it is a color */
	public Texture getLanesDelimitingLineTexture() {
		return lanesDelimitingLine instanceof Texture ? (Texture) lanesDelimitingLine : null;
	}

	/** @return the color of the road surface, null if it is a texture */
	public Color getRoadBackgroundColor() {
		return roadBackground instanceof Color ? (Color) roadBackground : null;
	}

	/** @return the texture of the road surface, null if it is a color */
	public Texture getRoadBackgroundTexture() {
		return roadBackground instanceof Texture ? (Texture) roadBackground : null;
	}

	// ---------------------------------------------------------------------
	// Level and lifecycle

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	@MireMexInternalAPI
	public void setLevel(Level level) {
		checkNotInitialized();
		this.level = level;
	}

	/** The elements of this network are shown only while its level is displayed too. */
	@Override
	boolean isDisplayed() {
		return super.isDisplayed() && (level == null || level.isDisplayed());
	}

	/**
	 * Initializes the elements and binds them to this network: roads first, so that the
	 * intersections and road side parts find them ready.
	 */
	@Override
	void validateOwner() {
		super.validateOwner();
		for (AbstractRoadMarkup e : orderedElements()) {
			if (e.getOwner() == null) {
				e.setOwner(getOwner());
			}
			e.initializeInternal();
			e.setRoadNetwork(this);
		}
		for (TrafficLight<?> light : trafficLights) {
			light.setRoadNetwork(this);
		}
	}

	private List<AbstractRoadMarkup> orderedElements() {
		List<AbstractRoadMarkup> result = new ArrayList<>(getRoads());
		result.addAll(getIntersections());
		for (AbstractRoadMarkup e : elements) {
			if (!(e instanceof AbstractRoadConnectableElement)) {
				result.add(e);
			}
		}
		return result;
	}

	@Override
	@MireMexInternalAPI
	public Stream<? extends AbstractMarkup> elementsInternal() {
		return orderedElements().stream();
	}

}
