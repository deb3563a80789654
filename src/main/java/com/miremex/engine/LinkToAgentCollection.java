package com.miremex.engine;

import java.util.List;

/**
 * Links from the owner agent to any number of other agents.
 *
 * @param <T> type of the connected agents
 * @param <A> type of the owner agent
 * @miremex.engine.category Agents And Space
 */
public interface LinkToAgentCollection<T extends Agent, A extends Agent> extends AbstractLinkToAgent<T, A> {

	/**
	 * Number of connected agents.
	 */
	int size();

	/**
	 * Number of connected agents; the same as {@link #size()}.
	 */
	int getConnectionsNumber();

	/**
	 * The connected agents.
	 */
	List<T> getConnections();

	/**
	 * The connected agent with the given index.
	 */
	T getConnectedAgent(int index);

	/**
	 * A random connected agent, or {@code null} if there is none.
	 */
	T getRandomConnectedAgent();

	/**
	 * Sends the message to every connected agent.
	 */
	void sendToAllConnected(Object msg);

	/**
	 * Sends the message to one random connected agent.
	 */
	void sendToRandomConnected(Object msg);

	/**
	 * Delivers the message at once to every connected agent.
	 */
	void deliverToAllConnected(Object msg);

	/**
	 * Delivers the message at once to one random connected agent.
	 */
	void deliverToRandomConnected(Object msg);
}
