package com.miremex.engine.markup;

/**
 * Direction in which a conveyor moves agents, relative to the direction of its path.
 */
public enum ConveyorDirection {
	CONVEYOR_FORWARD,
	CONVEYOR_BACKWARD;

	/**
	 * Returns the opposite direction.
	 *
	 * @return the opposite direction
	 */
	public ConveyorDirection reverse() {
		return this == CONVEYOR_FORWARD ? CONVEYOR_BACKWARD : CONVEYOR_FORWARD;
	}
}
