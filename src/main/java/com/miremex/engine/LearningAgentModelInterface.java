package com.miremex.engine;

/**
 * Lets a running model ask the learning agent for an action and apply it.
 */
public interface LearningAgentModelInterface<ROOT extends Agent> {
    void takeActionForModel(ROOT model);
}
