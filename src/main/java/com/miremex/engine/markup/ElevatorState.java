package com.miremex.engine.markup;

/**
 * State of an elevator.
 */
public enum ElevatorState {
	ELEVATOR_IDLE,
	ELEVATOR_MOVING,
	ELEVATOR_DOORS_OPENING,
	ELEVATOR_DOORS_OPEN,
	ELEVATOR_DOORS_CLOSING
}
