package com.miremex.engine;

/**
 * Extension of the top-level agent of a model.
 */
@MireMexInternalAPI
public interface ExtRootModelAgent extends AgentExtension {

	/** The population of agents created without an environment */
	AgentList<Agent> getDefaultPopulation();

	/** The object stored under the key, or {@code null} */
	<T> T getCustomObject(Object key);

	/** Stores the object under the key ({@code null} removes it); returns the previous one */
	<T> T setCustomObject(Object key, T value);

	/** Adds a listener told when the root agent is destroyed */
	void addDestroyListener(AgentDestroyListener listener);

	void removeDestroyListener(AgentDestroyListener listener);
}
