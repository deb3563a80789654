package com.miremex.engine.markup;

/**
 * Drawing of an overhead crane in 3D animation.
 */
public enum OverheadCraneDrawingType {
	OVERHEAD_CRANE_BRIDGE,
	OVERHEAD_CRANE_GANTRY
}
