package com.miremex.engine.markup;

/**
 * How an elevator serves calls.
 */
public enum ElevatorMovementMode {
	ELEVATOR_MOVEMENT_COLLECTIVE,
	ELEVATOR_MOVEMENT_FIFO
}
