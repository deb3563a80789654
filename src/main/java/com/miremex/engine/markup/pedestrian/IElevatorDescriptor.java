package com.miremex.engine.markup.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Elevator;
import com.miremex.engine.markup.ElevatorDirection;
import com.miremex.engine.markup.ElevatorDoor;
import com.miremex.engine.markup.ElevatorMovementMode;
import com.miremex.engine.markup.ElevatorState;
import com.miremex.engine.markup.Level;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Library side of an elevator: the library that moves the pedestrians hands in an implementation
 * through {@link IPedestrianLibraryDescriptorFactory}; the elevator delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.Elevator},
 * which documents them.
 */
public interface IElevatorDescriptor<A extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(Elevator<A> markup) {
		throw new UnsupportedOperationException("setMarkup");
	}

	/**
	 * Gives the descriptor the agent that owns the elevator.
	 *
	 * @param owner the owner agent
	 */
	default void setOwner(Agent owner) {
		throw new UnsupportedOperationException("setOwner");
	}

	double getCabinZ();
	int getCapacity();
	Level[] accessibleLevels();
	void addAccessibleLevels(Level... accessibleLevels);
	ElevatorMovementMode getMovementMode();
	double getSpeed();
	double getSpeed(SpeedUnits units);
	double getTimePerLevel();
	double getTimePerLevel(TimeUnits units);
	double minStayTime();
	double minStayTime(TimeUnits units);
	boolean isAllLevels();
	void setCapacity(int capacity);
	void setMovementMode(ElevatorMovementMode movementMode);
	void setSpeed(double speed);
	void setSpeed(double speed, SpeedUnits units);
	void setTimePerLevel(double timePerLevel);
	void setTimePerLevel(double timePerLevel, TimeUnits units);
	void setAllLevels(boolean allLevels);
	ElevatorState getState();
	Set<A> getPeds();
	ElevatorDirection getCurrentDirection();
	Level getCurrentLevel();
	List<? extends Elevator.Call<A>> getCalls();
	List<Level> getRoute();
	Set<A> getWaitingPeds(Level level);
	Set<A> getWaitingPeds();
	void disableDoor(Level level, ElevatorDoor door);
	void enableDoor(Level level, ElevatorDoor door);
	boolean isDoorEnabled(Level level, ElevatorDoor door);
	void fail();
	void repair();
	boolean isFailed();
	void onArrival(Level level, List<A> boardingPeds);
	void onDeparture(Level level);
	void onFailed();
	void onRepaired();
	void resetStats();
	double timeInState(ElevatorState elevatorState, TimeUnits timeUnits);
	double timeInState(ElevatorState elevatorState);
	double utilization();
	double totalTravelTime(TimeUnits timeUnits);
	double totalTravelTime();
	double meanWaitingTime(TimeUnits timeUnits);
	double meanWaitingTime();
	double meanWaitingTime(Level level, TimeUnits timeUnits);
	double meanWaitingTime(Level level);
	int nPickedUpPeds(Level level);
	int nDroppedOffPeds(Level level);
	int nTransportedPeds();
	void setManualMode(boolean manualMode);
	boolean isManualMode();
	void moveTo(Level targetLevel, boolean simulateTimeRequirement);
	void moveTo(Level targetLevel);
	void pickUpPeds(Collection<? extends Agent> peds);
	void dropOffPeds(Collection<? extends Agent> peds);
	Level getTargetLevel();
	void deleteCallsOnLevel(Level level);
	void onStateChanged(ElevatorState newState);
	Level getPedTargetLevel(Agent ped);
	Level getNearestLevel();
}
