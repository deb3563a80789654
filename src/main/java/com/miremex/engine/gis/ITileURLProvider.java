package com.miremex.engine.gis;

import java.io.Serializable;

/**
 * Gives the address of each map tile of a tile source.
 */
public interface ITileURLProvider extends Serializable {

	/**
	 * Returns the URL of the tile
	 * @param x tile column
	 * @param y tile row
	 * @param zoom zoom level
	 */
	String getTileURL(int x, int y, int zoom);

	/**
	 * Returns the name of the tile source, which also names its tile cache
	 */
	String getSourceName();
}
