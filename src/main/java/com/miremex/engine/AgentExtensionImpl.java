package com.miremex.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for extension implementation providing several convenience methods.
 */
@MireMexInternalAPI
public abstract class AgentExtensionImpl implements AgentExtension, Serializable {
    private static final long serialVersionUID = -8968321929398744951L;

    /**
     * Extended agent
     */
    @MireMexCustomSerialization
    transient Agent agent;

    /**
     * Pointer to the next extension in the chain
     */
    AgentExtension nextExtension;

    /**
     * Constructor
     */
    public AgentExtensionImpl(Agent agent) {
        this.agent = agent;
    }

    @Override
    public Agent getAgent() {
        return agent;
    }

    @MireMexInternalAPI
    @Override
    public boolean supportsInterface_xjal(Class<?> i) {
        // The supported-type set is computed once per concrete extension class and then reused for
        // every instance of that class.
        Set<Class<?>> interfaces = interfaceCache.get(getClass());
        if (interfaces == null) {
            interfaces = getSupportedInterfaces_xjal(getClass());
            interfaceCache.put(getClass(), interfaces);
        }
        return interfaces.contains(i);
    }

    /**
     * Static and shared by all instances, keyed by the runtime class of the extension.
     */
    private static final Map<Class<? extends AgentExtension>, Set<Class<?>>> interfaceCache = new HashMap<>();

    /**
     * Returns the given type and all its super classes and interfaces
     * which in turn are subtypes of AgentExtension.
     */
    @MireMexInternalAPI
    public static Set<Class<?>> getSupportedInterfaces_xjal(Class<? extends AgentExtension> type) {
        HashSet<Class<?>> interfaces = new HashSet<>();
        collectInterfaces(interfaces, type);
        return interfaces;
    }

    private static void collectInterfaces(Set<Class<?>> interfaces, Class<?> type) {
        // Recursion stops at types outside the AgentExtension hierarchy. Object, Serializable and
        // other unrelated interfaces therefore never enter the set.
        if (!AgentExtension.class.isAssignableFrom(type)) {
            return;
        }
        interfaces.add(type);
        Class<?> sup = type.getSuperclass();
        if (sup != null) {
            collectInterfaces(interfaces, sup);
        }
        // Superinterfaces reached by several paths are visited again. The set absorbs the repeats,
        // and the recursion ends because the type graph is finite.
        for (Class<?> i : type.getInterfaces()) {
            collectInterfaces(interfaces, i);
        }
    }

    /**
     * Creates an error object for later raising it.
     */
    public RuntimeException error(String msg) {
        // The error is returned, not thrown, so the caller must throw it. The agent field must be
        // set, which is not done by default serialization.
        return this.agent.error(msg);
    }

    /**
     * Creates an error object from format string for later raising it.
     */
    public RuntimeException error(String format, Object... args) {
        return this.agent.error(format, args);
    }

    /**
     * Called when the agent on which this extension is located is destroyed.
     * Default implementation is no-op.
     */
    @Override
    @MireMexInternalAPI
    public void onDestroy() {
    }

    /**
     * Returns a reference to the next extension in the extension chain.
     */
    @Override
    @MireMexInternalAPI
    public final AgentExtension next_xjal() {
        return this.nextExtension;
    }

    /**
     * Assigns the next extension in the extension chain.
     */
    @Override
    @MireMexInternalAPI
    public final void setNext_xjal(AgentExtension next) {
        this.nextExtension = next;
    }

    /**
     * Default priority. See {@link AgentExtension#priority()}.
     */
    @Override
    @MireMexInternalAPI
    public int priority() {
        // Subclasses override this to change where the extension sits in the chain.
        return 300;
    }

    /**
     * Default implementation is no-op.
     * See {@link AgentExtension#onExtensionRemoved(AgentExtension)}.
     */
    @Override
    @MireMexInternalAPI
    public void onExtensionRemoved(AgentExtension extension) {
    }
}
