package com.miremex.engine;

/**
 * Extension of an agent located on a GIS map; x is the latitude and y the longitude.
 */
@MireMexInternalAPI
public interface ExtAgentGIS extends ExtAgentWithSpatialMetrics {

	/** Latitude of the agent, degrees */
	double getLat();

	/** Longitude of the agent, degrees */
	double getLon();

	/** Heading of the agent on the map */
	double getGISHeading();

	/** Distance to the other agent along the route the route provider builds */
	double distanceByRoute(Agent other);

	/** The agent of the set nearest to this one by route */
	<T extends Agent> T getNearestAgentByRoute(Iterable<T> set);

	/** Moves to the first place the map finds by that name */
	void moveTo(String name);

	/** Jumps to the first place the map finds by that name */
	void jumpTo(String name);

	/** Latitude of the destination while moving, otherwise of the agent */
	double getTargetLat();

	/** Longitude of the destination while moving, otherwise of the agent */
	double getTargetLon();

	/** The GIS map of the agent's space */
	AbstractShapeGISMap getGISMap();
}
