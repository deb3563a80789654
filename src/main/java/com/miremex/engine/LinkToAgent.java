package com.miremex.engine;

/**
 * A link from the owner agent to at most one other agent.
 *
 * @param <T> type of the connected agent
 * @param <A> type of the owner agent
 * @miremex.engine.category Agents And Space
 */
public interface LinkToAgent<T extends Agent, A extends Agent> extends AbstractLinkToAgent<T, A> {

	/**
	 * The connected agent, or {@code null} if there is none.
	 */
	T getConnectedAgent();
}
