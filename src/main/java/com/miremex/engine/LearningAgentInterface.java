package com.miremex.engine;

/**
 * A trained learning agent: given an observation, it chooses an action.
 */
public interface LearningAgentInterface<O, A, C> {
    /**
     * @param observation the observation of the model
     * @param action an empty action object the agent may fill and return
     * @return the action to apply
     */
    A takeAction(O observation, A action);
}
