package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;

import java.util.List;

/**
 * Road library side of a road: the cars on its lanes in each direction.
 */
public interface RoadDataSource {

	/**
	 * Returns the average speed of the cars going in the given direction from the given offset.
	 *
	 * @param forward the direction
	 * @param from the offset along the road
	 * @param speedUnits the units of the result
	 * @return the average speed
	 */
	double averageSpeed(boolean forward, double from, SpeedUnits speedUnits);

	/**
	 * @param forward the direction
	 * @return the number of cars going in the given direction
	 */
	int nCars(boolean forward);

	/**
	 * Returns the number of cars queuing on the given lanes before the given offset (a stop line).
	 *
	 * @param forward the direction
	 * @param laneFrom the first lane index
	 * @param laneTo the last lane index
	 * @param offset the offset along the road
	 * @return the queue size
	 */
	int queueSize(boolean forward, int laneFrom, int laneTo, double offset);

	/**
	 * @param forward the direction
	 * @param laneIndex the lane index
	 * @return the number of cars on the lane
	 */
	int nCars(boolean forward, int laneIndex);

	/**
	 * @param forward the direction
	 * @return the cars going in the given direction
	 */
	List<Agent> getCars(boolean forward);
}
