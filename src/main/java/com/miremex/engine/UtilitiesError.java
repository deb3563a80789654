package com.miremex.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Helpers for building and printing errors that never fail themselves.
 */
@MireMexInternalAPI
public final class UtilitiesError {

    private UtilitiesError() {
    }

    /**
     * Drops the top frame of the stack trace (the helper that created the error), so the trace
     * starts at the code that called the helper. Returns the same throwable.
     */
    public static <T extends Throwable> T dropLastFromStack(T t) {
        StackTraceElement[] stack = t.getStackTrace();
        if (stack.length > 1) {
            t.setStackTrace(Arrays.copyOfRange(stack, 1, stack.length));
        }
        return t;
    }

    /**
     * Formats like {@link String#format(String, Object...)}; on a bad format the format and the
     * arguments are joined instead of failing
     */
    public static String formatSafe(String format, Object... args) {
        if (format == null) {
            return args == null || args.length == 0 ? "null" : "null " + Arrays.toString(args);
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }

    /**
     * Returns the printed stack trace of the throwable
     */
    public static String toStringStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /**
     * Returns the text of the object, or its class and identity if toString() fails
     */
    public static String toStringSafe(Object object) {
        if (object == null) {
            return "null";
        }
        try {
            return String.valueOf(object);
        } catch (Throwable t) {
            return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
        }
    }

    /**
     * Returns the class of the object, or null for null
     */
    public static Class<?> getClassSafe(Object object) {
        return object == null ? null : object.getClass();
    }
}
