/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

import java.util.LinkedHashMap;
import java.util.Map;

/** A linear constraint on the variables: lower <= sum of coefficient * variable <= upper. */
public class COptQuestConstraint {
    private final Map<COptQuestVariable, Double> coefficients = new LinkedHashMap<>();
    private double lowerBound = Double.NEGATIVE_INFINITY;
    private double upperBound = Double.POSITIVE_INFINITY;

    /** Adds coefficient * variable to the left-hand side. */
    public void AddVariable(COptQuestVariable variable, double coefficient) {
        coefficients.merge(variable, coefficient, Double::sum);
    }

    public void SetLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void SetUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    /** The left-hand side for the given values of the variables. */
    double evaluate(Map<COptQuestVariable, Double> values) throws COptQuestException {
        double sum = 0;
        for (Map.Entry<COptQuestVariable, Double> e : coefficients.entrySet()) {
            sum += e.getValue() * values.getOrDefault(e.getKey(), 0.0);
        }
        return sum;
    }

    boolean isMet(Map<COptQuestVariable, Double> values) throws COptQuestException {
        double v = evaluate(values);
        return v >= lowerBound - 1e-9 && v <= upperBound + 1e-9;
    }
}
