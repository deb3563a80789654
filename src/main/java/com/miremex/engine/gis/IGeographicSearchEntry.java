package com.miremex.engine.gis;

/**
 * A result of a geographic search: a point, a region or several regions.
 */
public interface IGeographicSearchEntry {

	/**
	 * Returns the title (name) of the entry
	 */
	String getTitle();
}
