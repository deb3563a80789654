package com.miremex.engine.markup;

/**
 * Drawing of a jib crane in 3D animation.
 */
public enum JibCraneDrawingType {
	JIB_CRANE_PILLAR,
	JIB_CRANE_WALL
}
