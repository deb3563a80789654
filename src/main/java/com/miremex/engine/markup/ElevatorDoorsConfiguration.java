package com.miremex.engine.markup;

/**
 * Which doors an elevator cabin has.
 */
public enum ElevatorDoorsConfiguration {
	FRONT,
	BACK,
	FRONT_AND_BACK
}
