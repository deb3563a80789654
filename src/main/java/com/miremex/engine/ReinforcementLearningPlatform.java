package com.miremex.engine;

/**
 * The platform that trains a learning agent on a model. It is handed in by the program that
 * trains: ExperimentReinforcementLearning creates it from the class named in its properties
 * resource, through a public constructor taking one String.
 */
public interface ReinforcementLearningPlatform<ROOT extends Agent, O, A, C> {
    /**
     * Runs the training, creating models and stepping them through the given model interface.
     */
    void run(ExperimentReinforcementLearning<ROOT, O, A, C> model);
}
