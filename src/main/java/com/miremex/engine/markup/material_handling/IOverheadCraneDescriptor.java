/*
 * Declares the calls an overhead crane's markup element forwards to the library. The library
 * supplies the implementation through the factory and must override setMarkup before it can be
 * linked. Most methods take an OverheadCraneBridge, so state, targets, positions, failure,
 * statistics and callbacks are asked and answered per bridge, while a few crane-wide methods take
 * no bridge. Speeds and accelerations are asked per agent and loaded flag, and lengths and times
 * come back in the units passed.
 */
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.BridgeDirection;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.CraneProgram;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.OverheadCraneBridgeState;
import com.miremex.engine.markup.OverheadCraneMovementMode;

import java.util.List;

/**
 * Library side of an overhead crane: the library that moves the agents hands in an implementation through
 * {@link IMaterialLibraryDescriptorFactory}; the markup element delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.OverheadCrane},
 * which documents them.
 */
public interface IOverheadCraneDescriptor<T extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(OverheadCrane<T> markup) {
		// Reached only when an implementation keeps this default, so linking such a descriptor to
		// its crane fails with UnsupportedOperationException.
		throw new UnsupportedOperationException("setMarkup");
	}

	/**
	 * Both lists are typed List<Agent>, not List<T>, so callers needing T must cast.
	 */
	List<Agent> getAgents();
	List<Agent> getAgentsInQueue();
	void onBridgeMovementFinished(OverheadCraneBridge bridge);
	void onTargetReached(OverheadCraneBridge bridge);
	void onBridgeStateChange(T agent, OverheadCraneBridge bridge, OverheadCraneBridgeState state);
	OverheadCraneBridgeState getState(OverheadCraneBridge bridge);
	Point getTargetPoint(OverheadCraneBridge bridge);
	Agent getAgent(OverheadCraneBridge bridge);
	double getPriority(OverheadCraneBridge bridge);
	BridgeDirection getDirection(OverheadCraneBridge bridge);
	/**
	 * The distance comes back as a plain double in the given LengthUnits.
	 */
	double getBridgeDistanceTo(OverheadCraneBridge bridge, Point target, LengthUnits units);
	List<OverheadCraneBridge> getBridgesOnRouteTo(OverheadCraneBridge bridge, Point target);
	/**
	 * Unlike its neighbours, this query takes a Crane<Agent> rather than a bridge.
	 */
	List<Agent> getQueue(Crane<Agent> crane);
	double getCurrentBridgeOffset(OverheadCraneBridge bridge, LengthUnits units);
	double getCurrentTrolleyOffset(OverheadCraneBridge bridge, LengthUnits units);
	double getCurrentHookOffset(OverheadCraneBridge bridge, LengthUnits units);
	void attachAgentAnimation(OverheadCraneBridge bridge, T agent);
	void detachAgentAnimation(OverheadCraneBridge bridge);
	Position getHookPosition(OverheadCraneBridge bridge);
	Position getBridgePosition(OverheadCraneBridge bridge);
	Position getTrolleyPosition(OverheadCraneBridge bridge);
	boolean canArriveAt(OverheadCraneBridge bridge, Point point);
	void onLoading(OverheadCraneBridge bridge, T agent);
	void onUnloading(OverheadCraneBridge bridge, T agent);
	void onRelease(OverheadCraneBridge bridge, T agent);
	void onSeize(OverheadCraneBridge bridge, T agent);
	void resetStats(OverheadCraneBridge bridge);
	double getUtilization(OverheadCraneBridge bridge);
	/**
	 * Failure and repair are per bridge here, unlike the IMaterialFallible methods, which take no
	 * argument.
	 */
	boolean isFailed(OverheadCraneBridge bridge);
	boolean isReady(OverheadCraneBridge bridge);
	void onFailed(OverheadCraneBridge bridge);
	void onRepaired(OverheadCraneBridge bridge);
	void fail(OverheadCraneBridge bridge);
	void repair(OverheadCraneBridge bridge);
	boolean isLoaded(OverheadCraneBridge bridge);
	/**
	 * This per-bridge form and the crane-wide overload without an argument both return Position,
	 * while getCurrentHookPosition returns a Point.
	 */
	Position getAbsoluteHookPosition(OverheadCraneBridge bridge);
	/**
	 * Besides the target, the move takes a priority and acceptUnloadedOnly; moveBridgeByProgram is
	 * the alternative that takes a CraneProgram instead.
	 */
	void moveBridge(OverheadCraneBridge bridge, Point target, double priority, boolean acceptUnloadedOnly);
	void moveBridgeByProgram(OverheadCraneBridge bridge, CraneProgram program);
	CraneProgram getBridgeProgram(OverheadCraneBridge bridge);
	/**
	 * In these per-bridge statistics, counts are int, and distances and times are doubles in the
	 * units passed.
	 */
	int numberOfAgentsHandled(OverheadCraneBridge bridge);
	int numberOfConflicts(OverheadCraneBridge bridge);
	double totalTravelledDistance(OverheadCraneBridge bridge, LengthUnits units);
	double totalTransportationDistance(OverheadCraneBridge bridge, LengthUnits units);
	double totalDistanceInConflict(OverheadCraneBridge bridge, LengthUnits units);
	double totalTravellingTime(OverheadCraneBridge bridge, TimeUnits units);
	double averageCycleTime(OverheadCraneBridge bridge, TimeUnits units);
	double timeInState(OverheadCraneBridge bridge, OverheadCraneBridgeState state, TimeUnits units);
	double totalTimeInConflicts(OverheadCraneBridge bridge, TimeUnits units);
	OverheadCraneMovementMode getMovementMode();
	Position getAbsoluteHookPosition();
	void setAccelerationEnabled(boolean flag);
	/**
	 * Each speed, acceleration and deceleration is computed from the agent and the isLoaded flag,
	 * so an implementation can give different values for loaded and unloaded moves.
	 */
	double trolleySpeed(T agent, boolean isLoaded, SpeedUnits units);
	double hoistSpeed(T agent, boolean isLoaded, SpeedUnits units);
	double bridgeSpeed(T agent, boolean isLoaded, SpeedUnits units);
	void setMovementMode(OverheadCraneMovementMode mode);
	double trolleyDeceleration(T agent, boolean isLoaded, AccelerationUnits units);
	double trolleyAcceleration(T agent, boolean isLoaded, AccelerationUnits units);
	double bridgeDeceleration(T agent, boolean isLoaded, AccelerationUnits units);
	double bridgeAcceleration(T agent, boolean isLoaded, AccelerationUnits units);
	/**
	 * Unlike the other length methods, this one takes a raw double with no LengthUnits argument.
	 */
	void validateInitialPosition(OverheadCraneBridge bridge, double initialValueMeter);
	double getStatisticsStartTime();
	double getUtilization();
	void resetStats();
	boolean isAccelerationEnabled();
	Point getCurrentHookPosition(OverheadCraneBridge bridge);
}
