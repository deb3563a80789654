package com.miremex.engine.gis;

import java.awt.Paint;

/**
 * A result of a geographic search: a point, a region or several regions.
 */
public interface IGeographicSearchEntry {

	/**
	 * Returns the title (name) of the entry
	 */
	String getTitle();

	/**
	 * Sets the fill of the entry's shapes: a java.awt.Color or a com.miremex.engine.presentation.Texture
	 */
	void setFillColor(Paint fillPaint);
}
