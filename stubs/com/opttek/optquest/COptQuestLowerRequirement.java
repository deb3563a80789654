/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

/** A requirement with a lower bound. */
public class COptQuestLowerRequirement extends COptQuestRequirement {
}
