package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

/**
 * The presentation of an agent added to a {@link ShapeAgentGroup_xjal}: the agent is drawn at its
 * own location, in both 2D and 3D.
 */
@MireMexInternalAPI
public class AgentEmbeddedObjectPresentation extends ShapeEmbeddedObjectPresentation {

	private static final long serialVersionUID = 2878390411720658171L;

	/**
	 * @param presentable the agent that holds the group
	 * @param agent the agent presented
	 */
	public AgentEmbeddedObjectPresentation(Agent presentable, Agent agent) {
		super(presentable, ShapeDrawMode.SHAPE_DRAW_2D3D, true, 0, 0, 0, 0, false, false, agent);
	}
}
