/*
 * Stand-in for OpenMap's com.bbn.openmap.util.Debug (OpenMap is not served by Maven Central).
 */
package com.bbn.openmap.util;

/**
 * Debug output switched on per token: the system property "debug.TOKEN" set to true turns a token
 * on.
 */
public class Debug {

	private Debug() {
	}

	/** Whether debugging output for the token is on. */
	public static boolean debugging(String token) {
		return Boolean.getBoolean("debug." + token);
	}

	/** Prints an error message. */
	public static void error(String message) {
		System.err.println(message);
	}

	/** Prints a debugging message. */
	public static void output(String message) {
		System.out.println(message);
	}

	/** Prints the message when debugging for the token is on. */
	public static void message(String token, String message) {
		if (debugging(token)) output(message);
	}
}
