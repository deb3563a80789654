package com.miremex.engine;

/**
 * An extension of an agent: a part of its behaviour (space, movement, connections, ...) kept in a
 * separate object. The extensions of an agent form a chain ordered by {@link #priority()};
 * {@code agent.ext(type)} finds the one that supports the requested interface, creating it with
 * the {@link AgentExtensionFactory} registered for that interface when there is none.
 *
 * @see AgentExtensionImpl
 */
@MireMexInternalAPI
public interface AgentExtension {

	/**
	 * The agent this extension belongs to.
	 */
	Agent getAgent();

	/**
	 * Returns {@code true} if this extension implements the given extension interface.
	 */
	@MireMexInternalAPI
	boolean supportsInterface_xjal(Class<?> extensionInterface);

	/**
	 * Called when the agent is destroyed.
	 */
	@MireMexInternalAPI
	void onDestroy();

	/**
	 * The next extension in the chain, or {@code null}.
	 */
	@MireMexInternalAPI
	AgentExtension next_xjal();

	/**
	 * Sets the next extension in the chain.
	 */
	@MireMexInternalAPI
	void setNext_xjal(AgentExtension next);

	/**
	 * Place of this extension in the chain: extensions with a higher priority come first.
	 */
	@MireMexInternalAPI
	int priority();

	/**
	 * Called when another extension is removed from the agent's chain.
	 */
	@MireMexInternalAPI
	void onExtensionRemoved(AgentExtension extension);
}
