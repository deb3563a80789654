package com.miremex.engine;

import java.util.List;

/**
 * Extension of an agent that lives in an environment and a space: its connections to other
 * agents and the messages it sends and receives.
 */
@MireMexInternalAPI
public interface ExtAgentInteractive extends ExtAnimationParams {

	/**
	 * The kind of space the agent lives in.
	 */
	SpaceType getSpaceType();

	/**
	 * The agent representing the space the agent is located in, or {@code null}.
	 */
	Agent getSpace();

	/**
	 * Moves the agent into the space of the given agent ({@code null} for none).
	 */
	void setSpace(Agent space);

	/**
	 * The environment of the agent, or {@code null}.
	 */
	Agent getEnvironment();

	@MireMexInternalAPI
	void setEnvironment_xjal(Agent environment);

	@MireMexInternalAPI
	void restoreConnections_xjal(List<?> connections);

	/**
	 * The agents this agent is connected to.
	 */
	<T extends Agent> List<T> getConnections();

	/**
	 * Number of agents this agent is connected to.
	 */
	int getConnectionsNumber();

	/**
	 * The connected agent with the given index.
	 */
	Agent getConnectedAgent(int index);

	/**
	 * A random connected agent, or {@code null} if there is none.
	 */
	Agent getRandomConnectedAgent();

	/**
	 * Connects this agent with {@code a} (both ways); returns {@code true} if the connection is
	 * new.
	 */
	boolean connectTo(Agent a);

	@MireMexInternalAPI
	void addConnection_xjal(Agent a);

	@MireMexInternalAPI
	void removeConnection_xjal(Agent a);

	/**
	 * Returns {@code true} if this agent is connected with {@code a}.
	 */
	boolean isConnectedTo(Agent a);

	/**
	 * Disconnects this agent from {@code a}; returns {@code true} if they were connected.
	 */
	boolean disconnectFrom(Agent a);

	/**
	 * Disconnects this agent from every agent.
	 */
	void disconnectFromAll();

	/**
	 * Sends the message to {@code receiver}; it is received after the current event.
	 */
	void send(Object message, Agent receiver);

	/**
	 * Sends the message to the agents the delivery type names; received after the current event.
	 */
	void send(Object message, MessageDeliveryType type);

	/**
	 * Delivers the message to {@code receiver} at once.
	 */
	void deliver(Object message, Agent receiver);

	/**
	 * Delivers the message at once to the agents the delivery type names.
	 */
	void deliver(Object message, MessageDeliveryType type);

	/**
	 * Receives a message that comes from outside any agent.
	 */
	void receive(Object message);

	/**
	 * Text describing the agent's environment and connections.
	 */
	String agentInfo();

	/**
	 * Hands the connections over to the extension of the new space type and destroys this one.
	 */
	@MireMexInternalAPI
	void copyToAndDestroyOnSpaceTypeChange_xjal(ExtAgentInteractive newExt);
}
