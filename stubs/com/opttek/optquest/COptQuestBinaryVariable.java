/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

/** A variable that is 0 or 1. */
public class COptQuestBinaryVariable extends COptQuestVariable {
    public COptQuestBinaryVariable() {
        super(0, 1, 1);
    }
}
