/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

/** A requirement on a result of the model: the value must lie between the bounds. */
public class COptQuestRequirement {
    private double lowerBound = Double.NEGATIVE_INFINITY;
    private double upperBound = Double.POSITIVE_INFINITY;

    public void SetLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void SetUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    boolean isMet(double value) {
        return value >= lowerBound && value <= upperBound;
    }
}
