/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

/** A continuous decision variable between its lower and upper bound. */
public class COptQuestVariable {
    private String name;
    private double lowerBound;
    private double upperBound;
    private double stepSize;

    public COptQuestVariable() {
    }

    COptQuestVariable(double lowerBound, double upperBound, double stepSize) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.stepSize = stepSize;
    }

    public String GetName() {
        return name;
    }

    public void SetName(String name) {
        this.name = name;
    }

    public double GetLowerBound() {
        return lowerBound;
    }

    public void SetLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public double GetUpperBound() {
        return upperBound;
    }

    public void SetUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    /** The step between allowed values; 0 for a continuous variable. */
    public double GetStepSize() {
        return stepSize;
    }

    public void SetStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    /** Puts a value within the bounds and, for a stepped variable, on the nearest step. */
    double snap(double value) {
        value = Math.max(lowerBound, Math.min(upperBound, value));
        if (stepSize > 0) {
            value = lowerBound + Math.round((value - lowerBound) / stepSize) * stepSize;
            if (value > upperBound) {
                value -= stepSize;
            }
        }
        return value;
    }
}
