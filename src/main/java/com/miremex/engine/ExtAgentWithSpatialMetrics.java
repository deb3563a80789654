package com.miremex.engine;

import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;

import java.util.List;

/**
 * Extension of an agent that has a location in a space with distances (continuous or GIS) and
 * can move in it: jumps, movement at a speed to points, nodes and networks, distances and
 * neighbours.
 */
@MireMexInternalAPI
public interface ExtAgentWithSpatialMetrics extends ExtAgentInteractive {

	/** Returns {@code true} while the agent is moving */
	boolean isMoving();

	/** Model time left until arrival, 0 if the agent is not moving */
	double timeToArrival();

	/** Time left until arrival in the given units, 0 if the agent is not moving */
	double timeToArrival(TimeUnits units);

	/** Stops the agent where it is */
	void stop();

	/**
	 * Advances the agent's stored position to where its current movement has brought it.
	 */
	void updatePosition();

	void setAutomaticHorizontalRotation(boolean enabled);

	boolean isAutomaticHorizontalRotation();

	/** The level the agent is on, or {@code null} */
	Level getLevel();

	void setLevel(Level level);

	/** The network the agent is bound to, or {@code null} */
	INetwork getNetwork();

	/** Binds the agent to the network (or unbinds it with {@code null}) */
	void setNetwork(INetwork network);

	@MireMexInternalAPI
	void setNetworkInternal(INetwork network, INode node, Position position);

	/** The network node the agent is in, or {@code null} */
	INode getNetworkNode();

	/** Places the agent in the node, at the given point (a random point of the node if null) */
	void setNetworkNode(INode node, Point position);

	/** Places the agent at a random point of the node */
	void setNetworkNode(INode node);

	/** Jumps to (x, y), keeping z */
	void jumpTo(double x, double y);

	/** Jumps to the point (with its rotations if it is a {@link Position}) */
	void jumpTo(Point destination);

	/** Jumps into the node, at the given point (a random point of the node if null) */
	void jumpTo(INode node, Point point);

	/** Moves to (x, y) at the agent's speed */
	void moveTo(double x, double y);

	/** Moves to (x, y) arriving in the given model time */
	void moveToInTime(double x, double y, double time);

	void moveToInTime(double x, double y, double time, TimeUnits timeUnits);

	/** Moves to the point at the agent's speed */
	void moveTo(Point point);

	void moveToInTime(Point point, double time);

	void moveToInTime(Point point, double time, TimeUnits timeUnits);

	/** Moves into the node, to the given point (a random point of the node if null) */
	void moveTo(INode node, Point point);

	void moveToInTime(INode node, Point point, double time);

	void moveToInTime(INode node, Point point, double time, TimeUnits timeUnits);

	/** Moves straight to the point, ignoring networks */
	void moveToStraight(Point destination);

	void moveToStraightInTime(Point destination, double time);

	void moveToStraightInTime(Point destination, double time, TimeUnits timeUnits);

	/** Sets the callback told about the end of the next movement */
	void setArrivalCallback(ArrivalCallback callback);

	/** Speed in the model's default units */
	double getSpeed();

	void setSpeed(double speed);

	double getSpeed(SpeedUnits units);

	void setSpeed(double speed, SpeedUnits units);

	/** @deprecated use {@link #getSpeed()} */
	@Deprecated
	double getVelocity();

	/** @deprecated use {@link #setSpeed(double)} */
	@Deprecated
	void setVelocity(double velocity);

	IRouteProvider getRouteProvider();

	void setRouteProvider(IRouteProvider routeProvider);

	/** x of the destination while moving, otherwise of the agent */
	double getTargetX();

	/** y of the destination while moving, otherwise of the agent */
	double getTargetY();

	/** Distance to the other agent */
	double distanceTo(Agent other);

	double distanceTo(Agent other, LengthUnits units);

	/** Distance to the point */
	double distanceTo(Point p);

	double distanceTo(Point p, LengthUnits units);

	/** Distance to (x, y) */
	double distanceTo(double x, double y);

	double distanceTo(double x, double y, LengthUnits units);

	/** The agent of the collection nearest to this one (not this one), or {@code null} */
	Agent getNearestAgent(Iterable collection);

	/** The agents of the collection within the distance (this one excluded) */
	List agentsInRange(Iterable collection, double distance);

	List agentsInRange(Iterable collection, double distance, LengthUnits units);

	/** Moves to the nearest agent of the collection at the agent's speed */
	void moveToNearestAgent(Iterable collection);

	void moveToNearestAgent(Iterable collection, double time);
}
