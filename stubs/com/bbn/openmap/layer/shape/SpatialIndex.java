/*
 * Stand-in for OpenMap's com.bbn.openmap.layer.shape.SpatialIndex (OpenMap is not served by Maven
 * Central). Only the members the engine and the other stand-ins use.
 */
package com.bbn.openmap.layer.shape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The records of a shapefile with their bounding boxes, searched by box.
 */
public class SpatialIndex {

	private volatile ShapeFileData data;

	private SpatialIndex(ShapeFileData data) {
		this.data = data;
	}

	/** Reads the shapefile at the path and indexes its records. */
	public static SpatialIndex locateAndSetShapeData(String shapeFilePath) throws IOException {
		return new SpatialIndex(ShapeFileData.read(shapeFilePath));
	}

	/** The shapefile's data, or null after close. */
	public ShapeFileData getShapeData() {
		return data;
	}

	/** All records (none after close). */
	public List<ShapeFileData.Record> getRecords() {
		ShapeFileData d = data;
		return d == null ? Collections.emptyList() : d.getRecords();
	}

	/** The records whose boxes meet the box (xmin, ymin, xmax, ymax) in longitude/latitude. */
	public List<ShapeFileData.Record> locateRecords(double xmin, double ymin, double xmax, double ymax) {
		List<ShapeFileData.Record> result = new ArrayList<>();
		for (ShapeFileData.Record r : getRecords()) {
			if (r.shapeType != ShapeFileData.NULL && r.intersects(xmin, ymin, xmax, ymax)) result.add(r);
		}
		return result;
	}

	/**
	 * Releases the data. The whole file is read into memory at once, so no file stays open; with
	 * done the records are dropped as well.
	 */
	public void close(boolean done) {
		if (done) data = null;
	}
}
