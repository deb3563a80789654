package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.IPostConstraint;
import com.opttek.optquest.COptQuestRequirement;

/**
 * A requirement on a result of the model over an OptQuest requirement.
 */
public class OptQuestPostConstraint implements IPostConstraint {
    private COptQuestRequirement requirement;

    public COptQuestRequirement getOQRequirement() {
        return requirement;
    }

    public void setOQRequirement(COptQuestRequirement requirement) {
        this.requirement = requirement;
    }
}
