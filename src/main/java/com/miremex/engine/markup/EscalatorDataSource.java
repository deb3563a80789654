package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.List;

/**
 * Pedestrian library side of an escalator: moves the pedestrians on it.
 */
public interface EscalatorDataSource {

	/** Starts the escalator. */
	void turnOn();

	/** Stops the escalator. */
	void turnOff();

	/** Blocks the escalator: no pedestrian may enter it. */
	void block();

	/** Unblocks the escalator. */
	void unblock();

	/**
	 * @param movementDirection the new movement direction
	 */
	void setMovementDirection(EscalatorMovementDirection movementDirection);

	/**
	 * @param speed the new speed, in meters per second
	 */
	void setSpeed(double speed);

	/** @return the pedestrians on the escalator */
	List<? extends Agent> getPeds();
}
