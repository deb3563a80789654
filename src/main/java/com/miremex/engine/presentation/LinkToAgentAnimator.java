package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.LinkToAgent;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.MireMexInternalAPI;

/**
 * Draws the links of agents to other agents.
 */
@MireMexInternalAPI
public interface LinkToAgentAnimator
{
  /**
   * Draws (or hides) the link of the agent.
   * @param current the agent that has the link
   * @param link the link
   * @param isEntering whether the link is seen from the agent it enters
   * @param draw whether the link is drawn
   */
  void drawLink(Agent current, LinkToAgent<? extends Agent, ? extends Agent> link, boolean isEntering, boolean draw);

  /**
   * Draws (or hides) the links of a link collection of the agent.
   */
  void drawLink(Agent current, LinkToAgentCollection<? extends Agent, ? extends Agent> links, boolean isEntering, boolean draw);
}
