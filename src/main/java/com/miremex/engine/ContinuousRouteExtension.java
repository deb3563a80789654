/*
 * Network movement that takes its path data from a ContinuousShortestPathData. createPathData
 * passes through createShortestPathData, so both return the same kind of data.
 */
package com.miremex.engine;

import com.miremex.engine.markup.ContinuousShortestPathData;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.ShortestPathData;

class ContinuousRouteExtension extends NetworkMovement
{
	private static final long serialVersionUID = -7723075984882297034L;

	ContinuousRouteExtension(AgentMovement prevMove) {
		super(prevMove);
	}

	ContinuousRouteExtension(MovingExtension agent) {
		super(agent);
	}

	/**
	 * Builds a new ContinuousShortestPathData on every call. createPathData returns this same
	 * object.
	 */
	ShortestPathData<Node, Path> createShortestPathData() {
		return new ContinuousShortestPathData();
	}

	@Override IPathData createPathData() {
		return createShortestPathData();
	}
}
