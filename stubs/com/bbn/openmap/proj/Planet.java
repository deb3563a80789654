/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.Planet (OpenMap is not served by Maven Central).
 * Only the constants the engine and the other stand-ins use.
 */
package com.bbn.openmap.proj;

/**
 * Constants of the earth and of the screen.
 */
public class Planet {

	/** WGS84 equatorial radius in meters */
	public static final double wgs84_earthEquatorialRadiusMeters_D = 6378137.0;

	/** Screen pixels per meter at 72 pixels per inch. */
	public static final int defaultPixelsPerMeter = (int) Math.round(72 / 0.0254);

	private Planet() {
	}
}
