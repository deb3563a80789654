/*
 * Wraps an OptQuest continuous variable whose range is set by its two bounds.
 */
package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.IContinuousVariable;
import com.opttek.optquest.COptQuestVariable;

/**
 * A parameter that takes any value between its bounds.
 */
public class OptQuestContinuousVariable extends OptQuestVariable implements IContinuousVariable {
    public OptQuestContinuousVariable() {
        super(new COptQuestVariable());
    }

    /**
     * The bounds go straight to the wrapped variable, and the value comes back as the inherited
     * plain double.
     */
    @Override
    public void setBounds(double lowerBound, double upperBound) {
        getOQVariable().SetLowerBound(lowerBound);
        getOQVariable().SetUpperBound(upperBound);
    }
}
