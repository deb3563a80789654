/*
 * Stand-in for OpenMap's com.bbn.openmap.MoreMath (OpenMap is not served by Maven Central).
 */
package com.bbn.openmap;

/**
 * Math functions the JDK lacks.
 */
public class MoreMath {

	private MoreMath() {
	}

	/** Inverse hyperbolic sine. */
	public static double asinh(double x) {
		return x < 0 ? -asinh(-x) : Math.log(x + Math.sqrt(x * x + 1));
	}
}
