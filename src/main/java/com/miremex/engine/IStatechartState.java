package com.miremex.engine;

/**
 * A state of a statechart. The states of a statechart are the constants of an enum that
 * implements this interface.
 *
 * @param <A> the agent type the statechart belongs to
 * @param <T> the enum of the states
 */
public interface IStatechartState<A, T> {
    /**
     * Returns the position of the state in its enum
     */
    int ordinal();

    /**
     * Returns the name of the state
     */
    String name();

    /**
     * Returns the composite state that contains this one, or null for a top-level state
     */
    default T getContainerState() {
        return null;
    }

    /**
     * Returns true if this state is the given one or lies inside it
     */
    default boolean isInside(T state) {
        for (Object s = this; s != null; s = ((IStatechartState<?, ?>) s).getContainerState()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }
}
