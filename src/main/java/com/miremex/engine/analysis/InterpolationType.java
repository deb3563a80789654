package com.miremex.engine.analysis;

/**
 * How the points of a plotted data set are connected.
 */
public enum InterpolationType {
	/** Straight lines. */
	INTERPOLATION_LINEAR,
	/** Steps: horizontal at the previous value, then vertical. */
	INTERPOLATION_STEP
}
