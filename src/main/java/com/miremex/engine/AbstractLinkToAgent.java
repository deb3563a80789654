package com.miremex.engine;

import java.io.Serializable;

/**
 * One end of the links of an agent (the owner, type {@code A}) to other agents (type
 * {@code T}). Connecting, disconnecting and messages go through the owner's connections.
 *
 * @param <T> type of the connected agents
 * @param <A> type of the owner agent
 * @miremex.engine.category Agents And Space
 */
public interface AbstractLinkToAgent<T extends Agent, A extends Agent> extends Serializable {

	/**
	 * The agent this link end belongs to.
	 */
	A getOwner();

	/**
	 * Connects the owner to agent {@code a}; returns {@code true} if the connection is new.
	 */
	boolean connectTo(T a);

	/**
	 * Returns {@code true} if the owner is connected to agent {@code a}.
	 */
	boolean isConnectedTo(Agent a);

	/**
	 * Disconnects the owner from agent {@code a}; returns {@code true} if they were connected.
	 */
	boolean disconnectFrom(Agent a);

	/**
	 * Disconnects the owner from every agent.
	 */
	void disconnectFromAll();

	/**
	 * Sends the message to agent {@code dst} (received after the current event).
	 */
	void send(Object msg, T dst);

	/**
	 * Delivers the message to agent {@code dst} at once.
	 */
	void deliver(Object msg, T dst);

	/**
	 * Settings of how this link end is drawn.
	 */
	LinkToAgentAnimationSettings getLinkToAgentMyAnimationSettings();

	/**
	 * Records the connection to {@code a} at this end.
	 */
	@MireMexInternalAPI
	void doConnect_xjal(T a);

	/**
	 * Removes the connection to {@code a} at this end.
	 */
	@MireMexInternalAPI
	void doDisconnect_xjal(T a);

	/**
	 * The link end of agent {@code agent} that pairs with this one in a bidirectional link, or
	 * {@code null} if the link is one-way.
	 */
	@MireMexInternalCodegenAPI
	AbstractLinkToAgent<A, T> getBidirectionalPeer_xjal(T agent);

	/**
	 * Called at this end when a message comes along the link from {@code sender}.
	 */
	@MireMexInternalCodegenAPI
	void onReceive(Object msg, Agent sender);

	/**
	 * Whether messages coming along the link are passed on to the owner agent.
	 */
	@MireMexInternalCodegenAPI
	boolean isDeliverToAgent_xjal();

	/**
	 * Called when the owner agent is destroyed.
	 */
	@MireMexInternalCodegenAPI
	void onDestroy();
}
