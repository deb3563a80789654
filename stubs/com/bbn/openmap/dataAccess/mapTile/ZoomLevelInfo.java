/*
 * Stand-in for OpenMap's com.bbn.openmap.dataAccess.mapTile.ZoomLevelInfo (OpenMap is not served
 * by Maven Central).
 */
package com.bbn.openmap.dataAccess.mapTile;

/**
 * The tile zoom level chosen for a projection.
 */
public class ZoomLevelInfo {

	private final int zoomLevel;

	public ZoomLevelInfo(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	/** Zoom level: the world is 2^level tiles wide. */
	public int getZoomLevel() {
		return zoomLevel;
	}
}
