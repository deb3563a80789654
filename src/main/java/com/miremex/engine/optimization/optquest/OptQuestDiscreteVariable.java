/*
 * Wraps an OptQuest discrete variable whose grid is set by a lower bound, an upper bound and a
 * step.
 */
package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.IDiscreteVariable;
import com.opttek.optquest.COptQuestDiscreteVariable;

/**
 * A parameter that takes the values of a grid between its bounds.
 */
public class OptQuestDiscreteVariable extends OptQuestVariable implements IDiscreteVariable {
    public OptQuestDiscreteVariable() {
        super(new COptQuestDiscreteVariable());
    }

    @Override
    public void setBounds(double lowerBound, double upperBound, double step) {
        getOQVariable().SetLowerBound(lowerBound);
        getOQVariable().SetUpperBound(upperBound);
        // With bounds 0 and 10 and step 2, the grid is 0, 2, 4, 6, 8, 10.
        getOQVariable().SetStepSize(step);
    }
}
