package com.miremex.engine.analysis;

/**
 * The marker drawn at the points of a plotted data set.
 */
public enum PointStyle {
	POINT_NONE,
	POINT_SQUARE,
	POINT_CIRCLE,
	POINT_TRIANGLE
}
