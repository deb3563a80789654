/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

/** Error reported by the optimizer. */
public class COptQuestException extends Exception {
    private static final long serialVersionUID = 1L;

    public COptQuestException(String description) {
        super(description);
    }

    /** The description of the error. */
    public String Description() {
        return getMessage();
    }
}
