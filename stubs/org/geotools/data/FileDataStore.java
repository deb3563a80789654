/*
 * Stand-in for GeoTools' org.geotools.data.FileDataStore (GeoTools is not served by Maven
 * Central): a shapefile store, read with the shapefile reader shared with the OpenMap stand-in.
 */
package org.geotools.data;

import com.bbn.openmap.layer.shape.ShapeFileData;
import org.geotools.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The features of one shapefile, with the reference system of its .prj file when present.
 */
public class FileDataStore {

	private final File file;
	private ShapeFileData data;
	private CoordinateReferenceSystem crs;

	FileDataStore(File file) throws IOException {
		this.file = file;
		this.data = ShapeFileData.read(file.getPath());
		File prj = new File(ShapeFileData.sibling(file.getPath(), ".prj"));
		if (!prj.isFile()) prj = new File(ShapeFileData.sibling(file.getPath(), ".PRJ"));
		if (prj.isFile()) {
			try {
				crs = CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1));
			} catch (Exception e) {
				throw new IOException("Cannot read the reference system of " + prj + ": " + e.getMessage(), e);
			}
		}
	}

	/** The source of the features. */
	public FeatureSource getFeatureSource() throws IOException {
		if (data == null) throw new IOException("Data store of " + file + " is disposed");
		return new FeatureSource(data, crs);
	}

	/** Releases the data. */
	public void dispose() {
		data = null;
	}
}
