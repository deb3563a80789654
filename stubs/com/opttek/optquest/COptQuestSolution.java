/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One candidate: the values of the variables and, once evaluated, the objective and requirement
 * values. With replications, each replication of an iteration is a solution of its own, and the
 * iteration's result is the mean over its replications.
 */
public class COptQuestSolution {
    final Map<COptQuestVariable, Double> variableValues = new LinkedHashMap<>();
    final Map<COptQuestObjective, Double> objectiveValues = new LinkedHashMap<>();
    final Map<COptQuestRequirement, Double> requirementValues = new LinkedHashMap<>();
    int iteration;
    int replication = 1;
    boolean lastReplication = true;
    boolean evaluated;
    boolean feasible;

    public int GetIteration() {
        return iteration;
    }

    public int GetReplication() {
        return replication;
    }

    public boolean IsLastReplication() {
        return lastReplication;
    }

    public void SetVariableValue(COptQuestVariable variable, double value) throws COptQuestException {
        if (variable == null) {
            throw new COptQuestException("No variable");
        }
        variableValues.put(variable, value);
    }

    /** The value of the variable; NaN for a variable this solution does not hold. */
    public double GetVariableValue(COptQuestVariable variable) {
        return variableValues.getOrDefault(variable, Double.NaN);
    }

    public void SetObjectiveValue(COptQuestObjective objective, double value) {
        objectiveValues.put(objective, value);
    }

    public void SetRequirementValue(COptQuestRequirement requirement, double value) {
        requirementValues.put(requirement, value);
    }

    /** The value of the first objective. */
    public double GetObjectiveValue() throws COptQuestException {
        if (objectiveValues.isEmpty()) {
            throw new COptQuestException("The solution has no objective value");
        }
        return objectiveValues.values().iterator().next();
    }

    public boolean IsEvaluated() throws COptQuestException {
        return evaluated;
    }

    /** Whether the solution meets every constraint and requirement. */
    public boolean IsFeasible() throws COptQuestException {
        return feasible;
    }
}
