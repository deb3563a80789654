package com.miremex.engine.markup;

/**
 * How the bridge, trolley and hook of an overhead crane move: one after another or at the same time.
 */
public enum OverheadCraneMovementMode {
	OVERHEAD_CRANE_MOVEMENT_SEQUENTIAL,
	OVERHEAD_CRANE_MOVEMENT_CONCURRENT
}
