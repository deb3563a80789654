/*
 * Wraps OptQuest's checked exceptions in RuntimeException while keeping the original as the cause.
 */
package com.miremex.engine.optimization.optquest;

import com.opttek.optquest.COptQuestException;

/**
 * Turns OptQuest's checked errors into run-time ones.
 */
public class OptQuestUtils {
    private OptQuestUtils() {
    }

    public static RuntimeException getRuntimeException(COptQuestException e) {
        // The message is the exception's own Description text.
        return getRuntimeException(e.Description(), e);
    }

    public static RuntimeException getRuntimeException(String message, COptQuestException e) {
        return new RuntimeException(message, e);
    }
}
