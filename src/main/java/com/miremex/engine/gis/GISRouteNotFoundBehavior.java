package com.miremex.engine.gis;

/**
 * What a route provider does when no route is found between the requested points.
 */
public enum GISRouteNotFoundBehavior {
	/** A straight line (great-circle segments) between the points is used instead */
	STRAIGHT_LINE,
	/** An error is thrown */
	THROW_ERROR
}
