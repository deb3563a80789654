/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

/** A variable that takes the values lower, lower + step, ... up to the upper bound. */
public class COptQuestDiscreteVariable extends COptQuestVariable {
    public COptQuestDiscreteVariable() {
        SetStepSize(1);
    }
}
