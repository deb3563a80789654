/*
 * Movement extension for agents in GIS space, where the agent's X holds latitude and its Y holds
 * longitude. A static factory registers it for ExtAgentGIS. Straight distances come from the
 * space's GIS map in metres, and the unit overloads convert from there. Route distances come from
 * a route provider that is attached to the network route the first time it is needed. Move and
 * jump calls stop the current movement first. Move calls then start a path or straight movement
 * and rebind any network route with no node or path. Animation coordinates are found by projecting
 * latitude and longitude through the map to screen points.
 */
package com.miremex.engine;

import com.miremex.engine.gis.IGISRouteProvider;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.MapPresentationUtils;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.presentation.AgentAnimationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class GISAgentExtension extends MovingExtension implements ExtAgentGIS
{
	private static final long serialVersionUID = -1907413971104002697L;

	static {
		// Runs when the class is initialized. If the agent already has an interactive extension,
		// error is called with both space type names, and then a GIS extension is built anyway.
		AgentExtensionFactory.register(ExtAgentGIS.class, new AgentExtensionFactory() {
			public ExtAgentGIS newGISExtension(Agent agent) {
				ExtAgentInteractive ext =agent.tryExt(EXT_AGENT_INTERACTIVE);
				if (ext != null) {
					agent.error(Messages.SPACE_TYPE_CONFLICT, ext.getSpaceType().formatName(), SPACE_GIS.formatName());
				}
				return new GISAgentExtension(agent);
			}

			@Override public AgentExtension create(Agent agent) {
				return newGISExtension(agent);
			}
		});
	}

	/**
	 * Computed once for the class. supportsInterface_xjal only tests membership in this set.
	 */
	private static final Set<Class<?>> supportedInterfaces = getSupportedInterfaces_xjal(GISAgentExtension.class);

	@MireMexInternalAPI
	@Override public boolean supportsInterface_xjal(Class interfaceClass) {
		return supportedInterfaces.contains(interfaceClass);
	}

	public GISAgentExtension(Agent agent) {
		super(agent);
		initialize();
	}

	private void initialize() {
		// do nothing
	}

	@Override public SpaceType getSpaceType() {
		return SPACE_GIS;
	}


	/**
	 * Appends one line each for latitude, longitude, rotation, heading, speed and target. The
	 * target shows coordinates only while isMoving is true.
	 */
	@Override void appendInfo(StringBuilder sb) {
		sb.append(Messages.LATITUDE_LABEL).append(Utilities.formatLatitude(agent.getLatitude())).append(EngineUtilities.LINE_SEPARATOR);
		sb.append(Messages.LONGITUDE_LABEL).append(Utilities.formatLongitude(agent.getLongitude())).append(EngineUtilities.LINE_SEPARATOR);
		sb.append(Messages.ROTATION_LABEL).append(Utilities.format(agent.getRotation())).append(EngineUtilities.LINE_SEPARATOR);
		sb.append(Messages.HEADING_LABEL).append(Utilities.formatGeoHeading(getGISHeading())).append(EngineUtilities.LINE_SEPARATOR);
		sb.append(Messages.SPEED_LABEL).append(getSpeed()).append(Messages.SPEED_UNITS_LABEL).append(EngineUtilities.LINE_SEPARATOR);
		sb.append(Messages.TARGET_LABEL);
		if (isMoving()) {
			sb.append(SharedUtils.formatSafe(Messages.TARGET_LOCATION_FORMAT, Utilities.formatLatitude(getTargetLat()), Utilities.formatLongitude(getTargetLon())));
		} else {
			sb.append(Messages.NOT_MOVING_LABEL);
		}
		sb.append(EngineUtilities.LINE_SEPARATOR);
	}

	@Override public double getAnimationX() {
		return computeAnimationPoint().x;
	}

	@Override public double getAnimationY() {
		return computeAnimationPoint().y;
	}

	/**
	 * Converts the agent's point in place with convertForward, then maps it to screen coordinates.
	 * getAnimationX and getAnimationY each call this, so the projection runs once per coordinate.
	 */
	private Point computeAnimationPoint() {
		Point p = agent.getXYZ();
		final AbstractShapeGISMap map = requireGISMap();
		map.convertForward(p.x, p.y, p);
		return MapPresentationUtils.toScreenPoint(map, p);
	}

	/**
	 * Z is not projected through the map and is returned as the agent's own Z.
	 */
	@Override public double getAnimationZ() {
		return agent.getZ();
	}

	@Deprecated
	@Override public Position getAnimationPosition(Position dest) {
		Position p = agent.getPosition(dest);
		final AbstractShapeGISMap map = requireGISMap();
		map.convertForward(p.x, p.y, p);
		return MapPresentationUtils.toScreenPoint(map, p);
	}

	/**
	 * Settings come from the population's owner when the agent belongs to a population, and
	 * otherwise from the agent's own owner. With no settings the result is always 1.
	 */
	@Override public double getPresentationScaleOnOwnerSpace() {
		AgentList populationRef = agent.getPopulation();
		AgentAnimationSettings animationSettings;
		if (populationRef != null) {
			animationSettings = populationRef.getOwner().getAnimationSettingsOf(populationRef);
		} else {
			animationSettings = agent.getOwner().getAnimationSettingsOf(agent);
		}
		if (animationSettings != null) {
			final AbstractShapeGISMap map = requireGISMap();
			// With map scale 50000, scale is 0.00002. Above the fixed-size threshold the result is
			// 0, which hides the agent. Below the real-size threshold it is 1 /
			// pixelsPerUnit(METER) / getMPP. Between the two thresholds it falls through to 1.
			double scale = 1.0 / map.getMapScale();
			if (scale > animationSettings.getFixedSizeScaleValue()) {
				return 0.0; // do not show
			} else if (scale < animationSettings.getRealSizeScaleValue()) {
				// real size
				DistanceScale s = getAgent().getScale();
				return 1. / s.pixelsPerUnit(LengthUnits.METER) / map.getMPP();
			}
		}
		return 1.0;
	}

	/**
	 * Gets latitude of the agent
	 * @_category Geo location
	 * @return latitude in degrees
	 */
	@Override public double getLat() {
		// Latitude lives in the agent's X coordinate and longitude in Y, which is the order
		// jumpTo(lat, lon) uses with setXY.
		return agent.getX();
	}

	/**
	 * Gets longitude of the agent
	 * @_category Geo location
	 * @return longitude in degrees
	 */
	@Override public double getLon() {
		return agent.getY();
	}

	/**
	 * Heading is 0 while no movement exists. Otherwise the route movement is obtained and its
	 * getGISHeading result is returned.
	 */
	@Override public double getGISHeading() {
		// The map is looked up only as a precondition. The cast relies on the route movement being
		// a GISRouteCurve, which createRouteMovement and convertMovement in this class build.
		requireGISMap();
		if (movement == null) {
			return 0;
		} else {
			GISRouteCurve route = (GISRouteCurve) ensureRouteMovement();
			return route.getGISHeading();
		}
	}

	@Override public double distanceTo(Agent agent1) {
		// Both agents are read as latitude in X and longitude in Y, and the result is in metres,
		// as the unit overloads assume.
		return requireGISMap().getDistance(agent.getX(), agent.getY(), agent1.getX(), agent1.getY());
	}

	@Override public double distanceByRoute(Agent agent1) {
		// ensureRouteProvider attaches the map's route provider on first use, so this may change
		// networkRoute.
		return ensureRouteProvider().getDistance(agent.getX(), agent.getY(), agent1.getX(), agent1.getY());
	}

	@Override public double distanceTo(Agent agent1, LengthUnits units) {
		return LengthUnits.METER.convertTo(distanceTo(agent1), units);
	}

	@Override public double distanceTo(Point p) {
		return distanceTo(p.x, p.y);
	}

	@Override public double distanceTo(Point p, LengthUnits units) {
		return LengthUnits.METER.convertTo(distanceTo(p.x, p.y), units);
	}

	@Override public double distanceTo(double x, double y) {
		return requireGISMap().getDistance(agent.getX(), agent.getY(), x, y);
	}

	@Override public double distanceTo(double x, double y, LengthUnits units) {
		return LengthUnits.METER.convertTo(distanceTo(x, y), units);
	}

	/**
	 * Linear scan that skips the agent itself. The strict less-than keeps the first of equal
	 * distances. An empty set, or one holding only this agent, gives null. Every element is cast
	 * to Agent.
	 */
	@Override public Agent getNearestAgent(Iterable set) {
		Agent nearest = null;
		double nearestDistance = Double.POSITIVE_INFINITY;
		for (Object object : set) {
			Agent agent1 = (Agent)object;
			double distance = distanceTo(agent1);
			if (distance < nearestDistance && agent1 != agent) {
				nearest = agent1;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	@SuppressWarnings("unchecked")
	@Override public <T extends Agent> T getNearestAgentByRoute(Iterable<T> set) {
		T nearest = null;
		double nearestDistance = Double.POSITIVE_INFINITY;
		for (Object object : set) {
			Agent agent1 = (Agent)object;
			double distance = distanceByRoute(agent1);
			if (distance < nearestDistance && agent1 != agent) {
				nearest = (T) agent1;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	@Override public void moveToNearestAgent(Iterable set) {
		moveToNearestAgent(set, -1);
	}

	/**
	 * stop runs before the search, so the agent ends stopped even when no nearest agent is found.
	 * A time of -1 comes from the one-argument overload.
	 */
	@Override public void moveToNearestAgent(Iterable set, double time) {
		stop();
		Agent agent1 = getNearestAgent(set);
		if (agent1 != null) {
			moveToInTime(agent1.getX(), agent1.getY(), time);
		}
	}

	/**
	 * Inclusive range in metres that excludes the agent itself. The result is a new list in
	 * iteration order.
	 */
	@Override public List agentsInRange(Iterable set, double distance) {
		List list = new ArrayList();
		for (Object object : set) {
			Agent agent1 = (Agent)object;
			if (distanceTo(agent1) <= distance && agent1 != agent) {
				list.add(agent1);
			}
		}
		return list;
	}

	@Override public List agentsInRange(Iterable set, double distance, LengthUnits units) {
		// Converts the distance to metres before delegating; for example, 2 kilometres becomes
		// 2000.
		requireSpace();
		return agentsInRange(set, units.convertTo(distance, LengthUnits.METER));
	}

	@Override public void jumpTo(Point p) {
		this.jumpTo(p.x, p.y);
	}

	/**
	 * Stops any movement, then writes latitude into X and longitude into Y without animation.
	 */
	@Override public void jumpTo(double lat, double lon) {
		requireGISMap();
		stop();
		agent.setXY(lat, lon);
	}

	@Override public void moveTo(double lat, double lon) {
		moveToInTime(lat, lon, -1);
	}

	@Override public void moveToInTime(double x, double y, double time) {
		// A time of 0 becomes an immediate jump. moveTo passes -1 to mean that no time is given.
		if (time == 0) {
			jumpTo(x, y);
		} else {
			requireGISMap();
			stop();
			// As in moveToStraightInTime: a stopped agent given no time stays, and one that moves
			// leaves its network node.
			if(isStopped() && time<0)
				return;
			AgentMovement move = ensureMovement();
			// The new position's rotation is the spherical azimuth from the current point to the
			// target, wrapped by wrapAngleFromHalfPi.
			move.moveAlongPath(new Position(x, y, EngineUtilities.wrapAngleFromHalfPi(EngineUtilities.sphericalAzimuth(agent.getX(), agent.getY(), x, y))), time);
			if (networkRoute != null) {
				networkRoute.bind(networkRoute.getNetwork(), null, null);
			}
		}
	}

	@Override public void moveToStraight(Point point) {
		this.moveToStraightInTime(point, -1);
	}

	@Override public void moveToStraightInTime(Point pos, double time, TimeUnits units) {
		this.moveToStraightInTime(pos, getAgent().toModelTime(time, units));
	}

	@Override public void moveToStraightInTime(Point pos, double time) {
		// Same time handling as moveToInTime, but the movement goes straight to the point instead
		// of along a path.
		if (time == 0) {
			jumpTo(pos);
		} else {
			requireGISMap();
			stop();
			if(isStopped() && time<0)
				return;
			AgentMovement move = ensureMovement();
			move.moveToPoint(pos, time);
			// An existing network route is rebound to its network with no node or path after the
			// straight move is set.
			if (networkRoute != null) {
				networkRoute.bind(networkRoute.getNetwork(), null, null);
			}
		}
	}

	/**
	 * Uses only the first match from searchFirst. If the name is not found, the call does nothing.
	 */
	@Override public void moveTo(String name) {
		final AbstractShapeGISMap map = requireGISMap();
		GISPoint gp = map.searchFirst(name);
		if (gp != null) {
			moveTo(gp.getLatitude(), gp.getLongitude());
		}
	}

	@Override public void jumpTo(String name) {
		final AbstractShapeGISMap map = requireGISMap();
		GISPoint gp = map.searchFirst(name);
		if (gp != null) {
			jumpTo(gp.getLatitude(), gp.getLongitude());
		}
	}

	/**
	 * While moving this is the movement's latitude; otherwise it is the agent's current latitude.
	 */
	@Override public double getTargetX() {
		requireGISMap();
		if (isMoving()) {
			return movement.getX();
		}
		return agent.getX();
	}

	/**
	 * Longitude is normalized in both branches, so wrapped values stay within the map's range.
	 */
	@Override public double getTargetY() {
		requireGISMap();
		if (isMoving()) {
			return AbstractShapeGISMap.normalizeLongitude(movement.getY());
		}
		return AbstractShapeGISMap.normalizeLongitude(agent.getY());
	}

	@Override public double getTargetLon() {
		return getTargetY();
	}

	@Override public double getTargetLat() {
		return getTargetX();
	}

	/**
	 * Stops the agent and destroys its movement before the superclass cleanup runs.
	 */
	@Override
	@MireMexInternalAPI
	public void onDestroy() {
		stop();
		if (movement != null) {
			movement.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Throws when no environment is set, and otherwise returns that environment's GIS extension.
	 */
	ExtEnvironmentGIS requireEnvironment() {
		if (environment == null) {
			throw error(Messages.NO_ENVIRONMENT);
		}
		return environment.ext(EXT_ENVIRONMENT_GIS);
	}

	@Override
	public void updatePosition() {
		if (isMoving()) {
			movement.updatePosition();
		}
	}

	@Deprecated
	@Override public double getVelocity() {
		return getSpeed();
	}

	@Deprecated
	@Override public void setVelocity(double speed) {
		setSpeed(speed);
	}

	/**
	 * getDefaultSpeed divides by agent.second() and setMovementSpeed multiplies by it. If
	 * getCurrentSpeed returns what applySpeed stored, then with second() equal to 2, a speed of 5
	 * is stored as 10 and read back as 5.
	 */
	@Override double getDefaultSpeed() {
		return getCurrentSpeed() / agent.second();
	}

	@Override void setMovementSpeed(double speed) {
		applySpeed(speed * agent.second());
	}

	@Override boolean isAutomaticVerticalRotation() {
		return false;
	}

	@MireMexInternalAPI
	@Override public AbstractShapeGISMap getGISMap() {
		return requireGISMap();
	}

	/**
	 * Goes through requireSpace, then takes the space's GIS map. A null map passes a message
	 * naming the space to error.
	 */
	private AbstractShapeGISMap requireGISMap() {
		AbstractShapeGISMap map = requireSpace().getGISMap();
		if (map == null) {
			error("GIS space required (the space agent %s has no GIS map object)", getSpace());
		}
		return map;
	}

	/**
	 * Makes sure a network route exists, and on the first call gives it the map's route provider.
	 * Later calls reuse that provider, which must be an IGISRouteProvider for the cast.
	 */
	private IGISRouteProvider ensureRouteProvider() {
		ensureNetworkRoute();
		if (networkRoute.getRouteProvider() == null) {
			networkRoute.setRouteProvider(requireGISMap().getRouteProvider());
		}
		return (IGISRouteProvider) networkRoute.getRouteProvider();
	}

	/**
	 * Builds a route movement for this extension, or one carried over from an existing movement,
	 * both using the shared route provider.
	 */
	GISRouteCurve createRouteSearch() {
		return new GISRouteCurve(this, ensureRouteProvider());
	}

	GISRouteCurve createRouteSearch(AgentMovement move) {
		return new GISRouteCurve(move, ensureRouteProvider());
	}

	/**
	 * Both fresh and converted network movements are ShortestPathExtension instances.
	 */
	@Override NetworkMovement createNetworkMovement() {
		return new ShortestPathExtension(this);
	}

	@Override NetworkMovement convertToNetworkMovement(AgentMovement move) {
		return new ShortestPathExtension(move);
	}

	@Override ExtEnvironmentInteractive environmentInteractive() {
		return requireEnvironment();
	}

	@Override RoutedExtension convertMovement(AgentMovement move) {
		return createRouteSearch(move);
	}

	@Override RoutedExtension createRouteMovement() {
		return createRouteSearch();
	}

}
