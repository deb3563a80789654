package com.miremex.engine;

/**
 * A model as a reinforcement-learning platform sees it: it creates a model, applies a
 * configuration and actions, reads observations and tells when an episode is over.
 */
public interface ReinforcementLearningModel<ROOT extends Agent, O, A, C> {
    ROOT createModel();

    O createObservation();

    A createAction();

    C createConfiguration();

    void applyConfiguration(ROOT rootModel, C configuration);

    boolean checkEpisodeStopCondition(ROOT rootModel);

    void getObservation(ROOT rootModel, O observation);

    void applyAction(ROOT rootModel, A action);
}
