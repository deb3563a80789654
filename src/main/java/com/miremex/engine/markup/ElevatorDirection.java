package com.miremex.engine.markup;

/**
 * Direction in which an elevator cabin moves.
 */
public enum ElevatorDirection {
	ELEVATOR_DIRECTION_NONE,
	ELEVATOR_DIRECTION_UP,
	ELEVATOR_DIRECTION_DOWN
}
