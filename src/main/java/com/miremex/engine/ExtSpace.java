package com.miremex.engine;

/**
 * Extension of an agent that is a space for other agents: it holds and draws the agents located
 * in it and schedules the arrivals of the agents moving in it.
 */
@MireMexInternalAPI
public interface ExtSpace extends AgentExtension {

	/**
	 * Adds the agent to this space.
	 */
	void addAgent(Agent a);

	/**
	 * Removes the agent from this space.
	 */
	void removeAgent(Agent a);

	/**
	 * Registers a movement in this space so that its arrival is scheduled.
	 */
	void addMovingAgent(AgentMovement<?, ?> movement);

	/**
	 * Unregisters a movement; returns {@code true} if it was registered.
	 */
	boolean removeMovingAgent(AgentMovement<?, ?> movement);

	/**
	 * Makes this space a GIS space drawn on the given map.
	 */
	void setupSpace(AbstractShapeGISMap gisMap);

	/**
	 * The GIS map of this space, or {@code null} if it is not a GIS space.
	 */
	AbstractShapeGISMap getGISMap();
}
