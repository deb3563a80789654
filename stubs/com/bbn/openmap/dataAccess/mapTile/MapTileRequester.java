/*
 * Stand-in for OpenMap's com.bbn.openmap.dataAccess.mapTile.MapTileRequester (OpenMap is not
 * served by Maven Central).
 */
package com.bbn.openmap.dataAccess.mapTile;

/**
 * Whoever asks for tiles, and may stop the loading partway.
 */
public interface MapTileRequester {

	/** Whether tile loading should go on. */
	boolean shouldContinue();
}
