package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.List;

/**
 * Road library side of a parking lot: the cars parked on its spaces.
 */
public interface ParkingLotDataSource {

	/** @return the number of free spaces */
	int nFree();

	/** @return the index of a free space chosen at random */
	int randomFreeSpaceIndex();

	/**
	 * @param index the index of the space
	 * @return the car on the space, or <code>null</code>
	 */
	Agent getCarOnSpace(int index);

	/** @return the number of parked cars */
	int nCars();

	/** @return the parked cars */
	List<Agent> getCars();

	/** @return the indexes of all free spaces */
	int[] getFreeSpaceIndexes();
}
