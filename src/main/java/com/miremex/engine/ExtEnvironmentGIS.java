package com.miremex.engine;

/**
 * Extension of an environment whose space is a GIS map.
 */
@MireMexInternalAPI
public interface ExtEnvironmentGIS extends ExtEnvironmentInteractive, ExtEnvironmentWithMetrics {

	/** Makes the map the space of the environment; allowed only while it has no agents */
	void setupSpace(AbstractShapeGISMap map);

	/** The map of the space */
	AbstractShapeGISMap getGISMap();
}
