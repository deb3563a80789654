/*
 * Stand-in for GeoTools' org.geotools.data.FileDataStoreFinder (GeoTools is not served by Maven
 * Central). Only shapefiles are supported.
 */
package org.geotools.data;

import java.io.File;
import java.io.IOException;

/**
 * Finds the data store for a file.
 */
public final class FileDataStoreFinder {

	private FileDataStoreFinder() {
	}

	/** The data store of a shapefile (.shp), or null for a file of another kind. */
	public static FileDataStore getDataStore(File file) throws IOException {
		if (file == null || !file.getName().toLowerCase().endsWith(".shp")) return null;
		return new FileDataStore(file);
	}
}
