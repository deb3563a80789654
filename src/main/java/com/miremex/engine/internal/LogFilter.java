package com.miremex.engine.internal;

import java.io.PrintStream;

public class LogFilter {
    /**
     * Installs a filtering {@link System#err} stream, that filters out all lines beginning with {@code "SLF4J:"} or {@code "log4j:"}.
     * <p>
     * If there is a SecurityManager, its checkPermission method will be called with RuntimePermission("setErr") permission to see if it's ok to reassign the "standard" error stream.
     */
    public static void install() {
        if (isInstalled()) return;
        try {
            System.setErr(new FilteringPrintStream(System.err));
        } catch (SecurityException ignore) {
            // no way to hide unwanted log messages
        }
    }

    /**
     * Restores original {@link System#err} stream, removing the log-filtering proxy.
     * <p>
     * If there is a SecurityManager, its checkPermission method will be called with RuntimePermission("setErr") permission to see if it's ok to reassign the "standard" error stream.
     */
    public static void uninstall() {
        if (!isInstalled()) return;
        try {
            System.setErr(((FilteringPrintStream) System.err).getDelegate());
        } catch (SecurityException ignore) {
        }
    }

    /**
     * Check whether the {@link System#err} is currently filtered.
     */
    public static boolean isInstalled() {
        return System.err instanceof FilteringPrintStream;
    }

    private static class FilteringPrintStream extends ForwardingPrintStream {

        public FilteringPrintStream(PrintStream delegate) {
            super(delegate);
        }

        @Override
        public void println(String s) {
            if (s == null || (!s.startsWith("SLF4J:")
                    && !s.startsWith("log4j:"))) {
                super.println(s);
            }
        }
    }
}
