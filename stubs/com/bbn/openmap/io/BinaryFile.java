/*
 * Stand-in for OpenMap's com.bbn.openmap.io.BinaryFile (OpenMap is not served by Maven Central).
 */
package com.bbn.openmap.io;

import java.io.File;

/**
 * Access to data files.
 */
public class BinaryFile {

	private BinaryFile() {
	}

	/** Whether a readable file exists at the path, or as a resource on the class path. */
	public static boolean exists(String name) {
		if (name == null) return false;
		File f = new File(name);
		if (f.isFile() && f.canRead()) return true;
		return BinaryFile.class.getClassLoader().getResource(name) != null;
	}
}
