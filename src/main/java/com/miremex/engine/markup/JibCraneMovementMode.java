package com.miremex.engine.markup;

/**
 * How the jib, trolley and hook of a jib crane move: one after another or at the same time.
 */
public enum JibCraneMovementMode {
	JIB_CRANE_MOVEMENT_SEQUENTIAL,
	JIB_CRANE_MOVEMENT_CONCURRENT
}
