package com.miremex.engine.routing;

/**
 * Kind of a movement of a route.
 */
public enum MovementType {
	/** movement along a path */
	PATH
}
