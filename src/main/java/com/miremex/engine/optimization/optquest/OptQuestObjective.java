package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.IObjective;
import com.opttek.optquest.COptQuestObjective;

/**
 * The objective of the optimization over an OptQuest objective.
 */
public class OptQuestObjective implements IObjective {
    private final COptQuestObjective objective = new COptQuestObjective();

    public COptQuestObjective getOptQuestObjective() {
        return objective;
    }

    @Override
    public void setMinimize(boolean minimize) {
        if (minimize) {
            objective.SetMinimize();
        } else {
            objective.SetMaximize();
        }
    }

    /**
     * Replications stop once the objective's confidence interval at the given level (in percent)
     * is no wider than the given interval on either side of the mean.
     *
     * @param type the kind of interval; 1 is the only kind, an absolute half width
     */
    public void setReplicationConfidence(int type, int level, double interval) {
        objective.SetReplicationConfidence(level, interval);
    }
}
