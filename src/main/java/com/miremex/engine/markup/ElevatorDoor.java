package com.miremex.engine.markup;

/**
 * A door of an elevator cabin.
 */
public enum ElevatorDoor {
	FRONT,
	BACK
}
