package com.miremex.engine;

import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestSolution;

/**
 * Receives the solutions an {@link OptimizationBridge} gets from OptQuest.
 */
interface OptimizationCallback {
    /**
     * Evaluates the solution: runs the model on the engine and sets the objective value.
     */
    void evaluate(OptimizationBridge bridge, COptQuestSolution solution, Engine engine) throws COptQuestException;

    /**
     * Called after each evaluated solution.
     */
    void monitorStatus(OptimizationBridge bridge, COptQuestSolution solution, Engine engine) throws COptQuestException;
}
