package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Creation interface for {@link AgentExtension} implementations,
 * that can be registered using {@link AgentExtensionFactory#register(Class, AgentExtensionFactory)}.
 *
 * @param <T> extension interface type
 * @see AgentExtensionImpl
 */
public abstract class AgentExtensionFactory<T extends AgentExtension> {
    /**
     * Holds one factory per extension class, shared statically. Registration is synchronized.
     */
    private static final Map<Class<? extends AgentExtension>, AgentExtensionFactory<?>> factories = new HashMap<>();

    public static synchronized <T extends AgentExtension> void register(Class<T> extensionClass, AgentExtensionFactory<? extends T> factory) {
        if (extensionClass == null || factory == null) {
            throw new NullPointerException();
        }
        // A duplicate is reported before the new factory is stored, so the old one stays
        // in the map.
        AgentExtensionFactory<?> old = factories.get(extensionClass);
        if (old != null) {
            throw EngineUtilities.formatRuntimeError("Duplicate agent extension factory registration for class: %s, existing factory: %s (instance of %s)", new Object[]{extensionClass, old, old.getClass()});
        }
        factories.put(extensionClass, factory);
    }

    /**
     * The engine's own extensions, which register their factories when their classes are
     * initialized.
     */
    private static final Class<?>[] builtInExtensions = {
        RootModelAgentImpl.class, PresentationSpaceExtension.class,
        ContinuousAgentExtension.class, ContinuousEnvironment.class,
        DiscreteCellAgent.class, DiscreteSpaceEnvironment.class,
        GISAgentExtension.class, GISEnvironmentExt.class };

    private static boolean builtInRegistered;

    /**
     * Initializes the engine's own extension classes once, so that their factories are
     * registered before the first look-up.
     */
    private static synchronized void registerBuiltIn() {
        if (builtInRegistered) {
            return;
        }
        builtInRegistered = true;
        for (Class<?> c : builtInExtensions) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @MireMexInternalAPI
    public static synchronized <T extends AgentExtension> AgentExtensionFactory<? extends T> get(Class<T> extensionClass) {
        registerBuiltIn();
        @SuppressWarnings("unchecked")
        AgentExtensionFactory<? extends T> factory = (AgentExtensionFactory<? extends T>) factories.get(extensionClass);
        // Null when no factory was registered for this class.
        return factory;
    }

    /**
     * Creates a new instance for the given agent.
     */
    public abstract T create(Agent agent);
}
