/*
 * Stand-in for GeoTools' org.geotools.referencing.crs.DefaultGeographicCRS (GeoTools is not served
 * by Maven Central). Only what the engine's shapefile conversion needs.
 */
package org.geotools.referencing.crs;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A geographic reference system: longitude and latitude in degrees on a datum.
 */
public class DefaultGeographicCRS implements CoordinateReferenceSystem {

	/** Longitude and latitude in degrees on the WGS84 datum. */
	public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS("WGS84", "WGS_1984");

	private final String name;
	private final String datum;

	public DefaultGeographicCRS(String name, String datum) {
		this.name = name;
		this.datum = datum;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The datum name. */
	public String getDatum() {
		return datum;
	}

	/** Whether the datum is WGS84 (the spellings used in .prj files are accepted). */
	public boolean isWGS84() {
		String d = datum == null ? "" : datum.toUpperCase().replace("_", "").replace(" ", "").replace("-", "");
		return d.contains("WGS1984") || d.contains("WGS84");
	}

	/** Geographic systems on WGS84 are equal whatever their names. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof DefaultGeographicCRS)) return false;
		DefaultGeographicCRS o = (DefaultGeographicCRS) obj;
		return isWGS84() ? o.isWGS84() : String.valueOf(datum).equalsIgnoreCase(String.valueOf(o.datum));
	}

	@Override
	public int hashCode() {
		return isWGS84() ? 84 : String.valueOf(datum).toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return "GEOGCS[" + name + ", " + datum + "]";
	}
}
