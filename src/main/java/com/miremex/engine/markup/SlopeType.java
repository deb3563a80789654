package com.miremex.engine.markup;

/**
 * How a slope is given: by a line with the rise along it, or by angles.
 */
public enum SlopeType {
	SLOPE_TYPE_LINE, SLOPE_TYPE_ANGLE
}
