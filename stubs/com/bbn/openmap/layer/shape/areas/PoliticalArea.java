/*
 * Stand-in for OpenMap's com.bbn.openmap.layer.shape.areas.PoliticalArea (OpenMap is not served by
 * Maven Central).
 */
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

/**
 * A named area of a shapefile layer: the graphics of all records that share its key.
 */
public class PoliticalArea {

	private final String name;
	private final String id;
	private final OMGraphicList geometry = new OMGraphicList();

	public PoliticalArea(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/** Adds a graphic of the area. */
	public void addGraphic(OMGraphic graphic) {
		geometry.add(graphic);
	}

	/** The name of the area. */
	public String getName() {
		return name;
	}

	/** The key of the area. */
	public String getID() {
		return id;
	}

	/** The graphics of the area. */
	public OMGraphicList getGeometry() {
		return geometry;
	}

	@Override
	public String toString() {
		return "PoliticalArea[" + name + "]";
	}
}
