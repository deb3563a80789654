package com.miremex.engine.markup;

/**
 * Switches the phases of a {@link TrafficLight} in model time. Handed in by the library that runs
 * the cars.
 */
public interface TrafficLightDelegate {

	/**
	 * Starts switching phases after the given delay.
	 *
	 * @param startDelay the delay in model time units
	 */
	void turnOn(double startDelay);

	/** Stops switching phases. */
	void turnOff();

	/** @return the index of the current phase */
	int getCurrentPhaseIndex();

	/** Switches to the next phase at once. */
	void switchToNextPhase();

	/** @return the time elapsed in the current phase, in model time units */
	double getCurrentPhaseElapsedTime();
}
