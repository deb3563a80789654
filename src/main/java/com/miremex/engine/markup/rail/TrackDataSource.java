package com.miremex.engine.markup.rail;

import com.miremex.engine.Agent;

import java.util.List;

/**
 * Rail library side of a railway track: the trains and cars on it and its reservations.
 */
public interface TrackDataSource {

	/** Called after the track has been blocked or unblocked. */
	void onToggleBlock();

	/**
	 * Reserves the track for the given trains.
	 *
	 * @param trains the trains
	 */
	void reserveFor(Agent... trains);

	/** @return the trains the track is reserved for */
	List<Agent> getReservations();

	/**
	 * @param train a train
	 * @return <code>true</code> if the given train may enter the track
	 */
	boolean isAvailableFor(Agent train);

	/** Cancels the reservation of the track. */
	void cancelReservation();

	/** @return the trains on the track */
	List<Agent> getTrains();

	/** @return <code>true</code> if there are no cars on the track */
	boolean isEmpty();

	/** @return the number of cars on the track */
	int getNCars();

	/** @return the first car on the track, or <code>null</code> */
	Agent getFirstCar();

	/** @return the last car on the track, or <code>null</code> */
	Agent getLastCar();

	/**
	 * @param index the index of the car, from the start of the track
	 * @return the car with the given index
	 */
	Agent getCar(int index);

	/** @return the cars on the track */
	List<Agent> getCars();

	/**
	 * Returns the free length of the track.
	 *
	 * @param trackDefaultReservation whether the reservation of the track is taken into account
	 * @return the free length
	 */
	double getFreeSpace(boolean trackDefaultReservation);
}
