/*
 * Extension for a model's top-level agent that holds a default population, a map of custom
 * objects, and destroy listeners. A static initializer registers a factory that reports an error
 * unless the agent is its own root and then builds the extension. On destroy, listeners are
 * notified first, then each default-population agent is destroyed, then the parent cleanup runs.
 */
package com.miremex.engine;

import com.miremex.engine.internal.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An agent extension for a top-level agent in a model, implementing
 * {@link ExtRootModelAgent}.
 */
class RootModelAgentImpl extends AgentExtensionImpl implements ExtRootModelAgent {

	private static final long serialVersionUID = -7868262704362325394L;

	static {
		// Registration runs once, when this class is initialized.
		AgentExtensionFactory.register(ExtRootModelAgent.class, new AgentExtensionFactory() {
			public ExtRootModelAgent createRootModelAgent(Agent agent) {
				if (agent.getRootAgent() != agent) {
					agent.error(Messages.notRootAgent);
				}
				return new RootModelAgentImpl(agent);
			}

			@Override
			public AgentExtension create(Agent agent) {
				return createRootModelAgent(agent);
			}
		});
	}

	/**
	 * Computed once for the class and shared by all instances.
	 */
	private static final Set<Class<?>> supportedInterfaces = getSupportedInterfaces_xjal(RootModelAgentImpl.class);

	@MireMexInternalAPI
	@Override
	public boolean supportsInterface_xjal(Class<?> extensionInterface) {
		return supportedInterfaces.contains(extensionInterface);
	}
	
	private NoEnvironmentAgentSet defaultPopulation;
	private Map<Object, Object> customObjects = new HashMap<>();
	
	/**
	 * A LinkedHashSet notifies listeners in the order they were added and ignores duplicate
	 * additions.
	 */
	private final Collection<AgentDestroyListener> destroyListeners =
			new LinkedHashSet<>();
	public RootModelAgentImpl(Agent agent) {
		super(agent);
		defaultPopulation = new NoEnvironmentAgentSet(agent);
	}

	/*
	 * Agent extension implementation
	 */

	@Override
	public AgentList<Agent> getDefaultPopulation() {
		return defaultPopulation;
	}

	@Override @SuppressWarnings("unchecked")
	public <T> T getCustomObject(Object requestor) {
		if (requestor == null) error(Messages.nullArgument, "requestor");  //$NON-NLS-1$
		return (T) customObjects.get(requestor);
	}

	@Override 
	public <T> T setCustomObject(Object key, T value) {
		// A null value removes the key; in both branches the previous value for that key is
		// returned.
		return value != null ? 
				(T)customObjects.put(key, value) : 
				(T)customObjects.remove(key);
	}

	@MireMexInternalAPI
	@Override
	public void addDestroyListener(AgentDestroyListener listener) {
		destroyListeners.add(listener);
	}

	@MireMexInternalAPI
	@Override
	public void removeDestroyListener(AgentDestroyListener listener) {
		destroyListeners.remove(listener);
	}

	@MireMexInternalAPI
	@Override
	public void onDestroy() {
		for (AgentDestroyListener listener : 
			destroyListeners.toArray(new AgentDestroyListener[destroyListeners.size()])) {
			listener.onDestroy(getAgent());
		}
		destroyListeners.clear();
		for (Agent a : defaultPopulation) {
			a.onDestroy();
		}
		super.onDestroy();
	}
	
	@MireMexInternalAPI
	@Override
	public int priority() {
		return 400;
	}
}
