package com.miremex.engine.markup;

/**
 * Drawing of the girders of an overhead crane in 3D animation.
 */
public enum OverheadCraneGirderDrawingType {
	OVERHEAD_CRANE_GIRDER_SINGLE,
	OVERHEAD_CRANE_GIRDER_DOUBLE,
	OVERHEAD_CRANE_GIRDER_DOUBLE_TIE
}
