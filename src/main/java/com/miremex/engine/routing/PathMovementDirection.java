package com.miremex.engine.routing;

/**
 * Direction of a movement along a path: from its first point to its last (forward) or back.
 */
public enum PathMovementDirection {
	FORWARD, BACKWARD
}
