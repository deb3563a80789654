package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.IPreConstraint;

/**
 * A constraint on the parameters: an OptQuest linear constraint, or a string constraint where the
 * condition is not linear.
 */
public class OptQuestPreConstraint implements IPreConstraint {
    private Object constraint;

    public Object getOQConstraint() {
        return constraint;
    }

    public void setConstraint(Object constraint) {
        this.constraint = constraint;
    }
}
