/*
 * Stand-in for OpenMap's com.bbn.openmap.Environment (OpenMap is not served by Maven Central).
 */
package com.bbn.openmap;

import java.util.Properties;

/**
 * The library's global settings, taken from the system properties by init().
 */
public class Environment {

	private static volatile Properties properties;

	private Environment() {
	}

	/** The settings, or null before init(). */
	public static Properties getProperties() {
		return properties;
	}

	/** Sets up the settings from a copy of the system properties. */
	public static synchronized void init() {
		if (properties == null) {
			Properties p = new Properties();
			p.putAll(System.getProperties());
			properties = p;
		}
	}
}
