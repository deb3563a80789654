package com.miremex.engine.markup;

/**
 * Direction in which a bridge of an overhead crane moves along its runway.
 */
public enum BridgeDirection {
	BRIDGE_DIRECTION_NONE,
	BRIDGE_DIRECTION_FORWARD,
	BRIDGE_DIRECTION_BACKWARD
}
