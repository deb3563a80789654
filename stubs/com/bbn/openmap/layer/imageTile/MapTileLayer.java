/*
 * Stand-in for OpenMap's com.bbn.openmap.layer.imageTile.MapTileLayer (OpenMap is not served by
 * Maven Central). Only the members the engine uses.
 */
package com.bbn.openmap.layer.imageTile;

import com.bbn.openmap.dataAccess.mapTile.ServerMapTileFactory;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

/**
 * A map layer of raster tiles made by a tile factory.
 */
public class MapTileLayer {

	private ServerMapTileFactory tileFactory;
	private Projection projection;
	private OMGraphicList list;

	public void setTileFactory(ServerMapTileFactory tileFactory) {
		this.tileFactory = tileFactory;
	}

	public ServerMapTileFactory getTileFactory() {
		return tileFactory;
	}

	public void setProjection(Projection projection) {
		this.projection = projection;
	}

	public Projection getProjection() {
		return projection;
	}

	/** The tiles covering the projection (none without a factory or projection). */
	public OMGraphicList prepare() {
		if (tileFactory == null || projection == null) return new OMGraphicList();
		return tileFactory.getTiles(projection);
	}

	public void setList(OMGraphicList list) {
		this.list = list;
	}

	public OMGraphicList getList() {
		return list;
	}
}
