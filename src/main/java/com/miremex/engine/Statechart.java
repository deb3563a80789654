package com.miremex.engine;

import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A statechart of an agent: it keeps the active simple state and the transitions going out of the
 * active states. The transitions ({@link TransitionTimeout}, {@link TransitionRate},
 * {@link TransitionCondition}, {@link TransitionMessage}) activate themselves here when started
 * and deactivate themselves when they fire or are cancelled; the action of a fired transition
 * exits the active state ({@link #exitState}) and enters the next one ({@link #enterState}).
 *
 * @param <T> the enum of the states
 */
public class Statechart<T extends Enum<T> & IStatechartState<?, T>> implements Serializable {

    private static final long serialVersionUID = -3460893728432567412L;

    @MireMexCustomSerialization
    private transient Agent agent;

    private T activeState;

    private final List<Transition> activeTransitions = new ArrayList<>();

    /**
     * Creates a statechart of the agent
     */
    public Statechart(Agent agent) {
        this.agent = agent;
        agent.addStatechart_xjal(this);
    }

    public Agent getAgent() {
        return agent;
    }

    /**
     * Returns the name of the statechart in its agent
     */
    public String getName() {
        return agent.getNameOf(this);
    }

    /**
     * Returns the active simple state, or null before the statechart is entered
     */
    public T getActiveSimpleState() {
        return activeState;
    }

    /**
     * Returns true if the given state (simple or composite) is active
     */
    public boolean isStateActive(T state) {
        return activeState != null && activeState.isInside(state);
    }

    /**
     * Makes the given simple state active (the transitions going out of it are started by the
     * caller)
     */
    @MireMexInternalCodegenAPI
    public void enterState(T state) {
        activeState = state;
        UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_STATECHARTS,
                () -> LogEntryFactory.statechartEnterStateLogEntry(agent, this, state));
    }

    /**
     * Leaves the active state: the transitions going out of it are cancelled; the fired transition
     * (may be null) is logged
     */
    @MireMexInternalCodegenAPI
    public void exitState(Transition firedTransition) {
        T state = activeState;
        for (Transition t : new ArrayList<>(activeTransitions)) {
            if (t != firedTransition) {
                t.cancel();
            }
        }
        activeTransitions.clear();
        if (state != null) {
            UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_STATECHARTS,
                    () -> LogEntryFactory.statechartExitStateLogEntry(agent, this, state));
            if (firedTransition != null) {
                UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_STATECHARTS,
                        () -> LogEntryFactory.statechartTransitionLogEntry(agent, this, firedTransition, state));
            }
        }
        activeState = null;
    }

    /**
     * Marks the transition as active (going out of an active state)
     */
    @MireMexInternalAPI
    public void activateTransition(Transition transition) {
        if (!activeTransitions.contains(transition)) {
            activeTransitions.add(transition);
        }
    }

    /**
     * Marks the transition as no longer active
     */
    @MireMexInternalAPI
    public void deactivateTransition(Transition transition) {
        activeTransitions.remove(transition);
    }

    /**
     * Returns true if the transition is active in this statechart
     */
    public boolean isTransitionActive(Transition transition) {
        return activeTransitions.contains(transition);
    }

    /**
     * Returns the active transitions
     */
    public List<Transition> getActiveTransitions() {
        return Collections.unmodifiableList(activeTransitions);
    }

    /**
     * Offers the message to the active message transitions; returns true if one took it
     */
    boolean receiveMessage(Object message) {
        for (Transition t : new ArrayList<>(activeTransitions)) {
            if (t instanceof TransitionMessage && ((TransitionMessage) t).acceptMessage(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the agent is destroyed: the active transitions are cancelled
     */
    @MireMexInternalAPI
    public void onDestroy() {
        for (Transition t : new ArrayList<>(activeTransitions)) {
            t.cancel();
        }
        activeTransitions.clear();
    }

    @Override
    public String toString() {
        return activeState == null ? "" : activeState.name();
    }
}
