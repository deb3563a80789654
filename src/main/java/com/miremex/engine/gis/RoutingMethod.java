package com.miremex.engine.gis;

/**
 * What a route provider minimizes.
 */
public enum RoutingMethod {
	/** the travel time */
	FASTEST,
	/** the length */
	SHORTEST
}
