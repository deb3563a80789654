package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.ConstraintTypeEnum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A condition parsed as sum of coefficient * parameter, compared with a right-hand side.
 */
public class LinearConstraint {
    final Map<OptQuestVariable, Double> coefficients = new LinkedHashMap<>();
    final ConstraintTypeEnum type;
    double rightHandSide;

    LinearConstraint(ConstraintTypeEnum type, double rightHandSide) {
        this.type = type;
        this.rightHandSide = rightHandSide;
    }
}
