package com.miremex.engine;

import com.miremex.engine.markup.Attractor;

/**
 * Extension of an agent located in continuous 2D/3D space.
 */
@MireMexInternalAPI
public interface ExtAgentContinuous extends ExtAgentWithSpatialMetrics, AgentConstants {

	/** Places the agent in the node that owns the attractor, at the attractor */
	void setNetworkNode(Attractor attractor);

	/** Jumps to (x, y, z) */
	void jumpTo(double x, double y, double z);

	/** Moves to (x, y, z) at the agent's speed */
	void moveTo(double x, double y, double z);

	/** Moves to (x, y, z) along the path */
	void moveTo(double x, double y, double z, Path3D path);

	/** Moves to (x, y) along the path, keeping z */
	void moveTo(double x, double y, Path2D path);

	/** Moves to the point along the path */
	void moveTo(Point destination, Path3D path);

	/** Moves to the attractor */
	void moveTo(Attractor attractor);

	void moveToInTime(double x, double y, double z, double time);

	void moveToInTime(double x, double y, double z, double time, TimeUnits timeUnits);

	void moveToInTime(double x, double y, double z, Path3D path, double time);

	void moveToInTime(double x, double y, double z, Path3D path, double time, TimeUnits timeUnits);

	void moveToInTime(double x, double y, Path2D path, double time);

	void moveToInTime(double x, double y, Path2D path, double time, TimeUnits timeUnits);

	void moveToInTime(Point destination, Path3D path, double time);

	void moveToInTime(Point destination, Path3D path, double time, TimeUnits timeUnits);

	void moveToInTime(Attractor attractor, double time);

	void moveToInTime(Attractor attractor, double time, TimeUnits timeUnits);

	/** Moves straight to (x, y, z), ignoring networks */
	void moveToStraight(double x, double y, double z);

	void moveToStraightInTime(double x, double y, double z, double time);

	void moveToStraightInTime(double x, double y, double z, double time, TimeUnits timeUnits);

	void setAutomaticVerticalRotation(boolean enabled);

	boolean isAutomaticVerticalRotation();

	/** z of the destination while moving, otherwise of the agent */
	double getTargetZ();

	/** Distance to (x, y, z) */
	double distanceTo(double x, double y, double z);

	double distanceTo(double x, double y, double z, LengthUnits units);

	/** Squared distance to the other agent */
	double distanceToSq(Agent other);

	/** Squared distance to (x, y) */
	double distanceToSq(double x, double y);

	/** Squared distance to (x, y, z) */
	double distanceToSq(double x, double y, double z);
}
