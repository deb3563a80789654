/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.Length (OpenMap is not served by Maven Central).
 * Only the unit and conversions the engine uses.
 */
package com.bbn.openmap.proj;

/**
 * A unit of length on the earth, converting between lengths and central angles (radians) on the
 * sphere of the WGS84 equatorial radius.
 */
public class Length {

	/** Meters. */
	public static final Length METER = new Length("meter", 1.0);

	private final String name;
	/** meters in one unit */
	private final double meters;

	private Length(String name, double meters) {
		this.name = name;
		this.meters = meters;
	}

	/** The central angle in radians of a length in this unit. */
	public double toRadians(double length) {
		return length * meters / Planet.wgs84_earthEquatorialRadiusMeters_D;
	}

	/** The length in this unit of a central angle in radians. */
	public double fromRadians(double radians) {
		return radians * Planet.wgs84_earthEquatorialRadiusMeters_D / meters;
	}

	@Override
	public String toString() {
		return name;
	}
}
