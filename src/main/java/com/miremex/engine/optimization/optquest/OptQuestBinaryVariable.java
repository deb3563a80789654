/*
 * Wraps an OptQuest binary variable and turns its numeric result back into a boolean.
 */
package com.miremex.engine.optimization.optquest;

import com.miremex.engine.optimization.IBinaryVariable;
import com.opttek.optquest.COptQuestBinaryVariable;

/**
 * A boolean parameter: 0 or 1 for OptQuest.
 */
public class OptQuestBinaryVariable extends OptQuestVariable implements IBinaryVariable {
    public OptQuestBinaryVariable() {
        super(new COptQuestBinaryVariable());
    }

    @Override
    public Object convertToObject(double value) {
        // Values of 0.5 or more read as true, so 0.7 gives true and 0.3 gives false.
        return value >= 0.5;
    }
}
