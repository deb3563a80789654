package com.miremex.engine.gis;

/**
 * The means of transport an online route provider routes for.
 */
public enum RouteProviderTransportType {
	CAR,
	BIKE,
	FOOT,
	RAIL
}
