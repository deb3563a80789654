/*
 * Part of the stand-ins for OpenMap (com.bbn.openmap) and GeoTools (org.geotools), which Maven
 * Central does not serve: the one ESRI shapefile (.shp) reader both use. Written from the
 * published shapefile format.
 */
package com.bbn.openmap.layer.shape;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The records of a shapefile read into memory: for each record its shape type, bounding box and
 * parts, each part an array of interleaved x (longitude), y (latitude).
 */
public class ShapeFileData {

	public static final int NULL = 0;
	public static final int POINT = 1;
	public static final int POLYLINE = 3;
	public static final int POLYGON = 5;
	public static final int MULTIPOINT = 8;

	/**
	 * One record of the file.
	 */
	public static class Record {
		/** record number, from 1 */
		public final int number;
		/** base shape type (NULL, POINT, POLYLINE, POLYGON or MULTIPOINT); Z and M variants are mapped to their base */
		public final int shapeType;
		/** xmin, ymin, xmax, ymax */
		public final double[] bounds;
		/** parts, each interleaved x, y; a point or multipoint has one part with its points */
		public final double[][] parts;

		Record(int number, int shapeType, double[] bounds, double[][] parts) {
			this.number = number;
			this.shapeType = shapeType;
			this.bounds = bounds;
			this.parts = parts;
		}

		/** Whether the bounding box meets the box (xmin, ymin, xmax, ymax). */
		public boolean intersects(double xmin, double ymin, double xmax, double ymax) {
			return bounds[0] <= xmax && bounds[2] >= xmin && bounds[1] <= ymax && bounds[3] >= ymin;
		}
	}

	private final String path;
	private final int shapeType;
	private final double[] bounds;
	private final List<Record> records;

	private ShapeFileData(String path, int shapeType, double[] bounds, List<Record> records) {
		this.path = path;
		this.shapeType = shapeType;
		this.bounds = bounds;
		this.records = records;
	}

	/** Reads a .shp file. */
	public static ShapeFileData read(String shpPath) throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(shpPath)));
		if (buf.limit() < 100) throw new IOException("Not a shape file (too short): " + shpPath);
		buf.order(ByteOrder.BIG_ENDIAN);
		if (buf.getInt(0) != 9994) throw new IOException("Not a shape file (file code): " + shpPath);
		int fileLength = Math.min(buf.limit(), buf.getInt(24) * 2);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		int fileType = baseType(buf.getInt(32));
		double[] bounds = { buf.getDouble(36), buf.getDouble(44), buf.getDouble(52), buf.getDouble(60) };
		List<Record> records = new ArrayList<>();
		int pos = 100;
		while (pos + 8 <= fileLength) {
			buf.order(ByteOrder.BIG_ENDIAN);
			int number = buf.getInt(pos);
			int contentLength = buf.getInt(pos + 4) * 2;
			int start = pos + 8;
			pos = start + contentLength;
			if (contentLength < 4 || pos > fileLength) break;
			buf.order(ByteOrder.LITTLE_ENDIAN);
			records.add(readRecord(buf, start, number));
		}
		return new ShapeFileData(shpPath, fileType, bounds, records);
	}

	private static int baseType(int type) {
		switch (type) {
		case 1: case 11: case 21: return POINT;
		case 3: case 13: case 23: return POLYLINE;
		case 5: case 15: case 25: return POLYGON;
		case 8: case 18: case 28: return MULTIPOINT;
		default: return NULL;
		}
	}

	private static Record readRecord(ByteBuffer buf, int p, int number) {
		int type = baseType(buf.getInt(p));
		p += 4;
		switch (type) {
		case POINT: {
			double x = buf.getDouble(p), y = buf.getDouble(p + 8);
			return new Record(number, type, new double[] { x, y, x, y }, new double[][] { { x, y } });
		}
		case MULTIPOINT: {
			double[] b = { buf.getDouble(p), buf.getDouble(p + 8), buf.getDouble(p + 16), buf.getDouble(p + 24) };
			int n = buf.getInt(p + 32);
			double[] pts = new double[2 * n];
			int q = p + 36;
			for (int i = 0; i < 2 * n; i++) pts[i] = buf.getDouble(q + 8 * i);
			return new Record(number, type, b, new double[][] { pts });
		}
		case POLYLINE:
		case POLYGON: {
			double[] b = { buf.getDouble(p), buf.getDouble(p + 8), buf.getDouble(p + 16), buf.getDouble(p + 24) };
			int numParts = buf.getInt(p + 32);
			int numPoints = buf.getInt(p + 36);
			int[] starts = new int[numParts];
			for (int i = 0; i < numParts; i++) starts[i] = buf.getInt(p + 40 + 4 * i);
			int q = p + 40 + 4 * numParts;
			double[][] parts = new double[numParts][];
			for (int i = 0; i < numParts; i++) {
				int from = starts[i];
				int to = i + 1 < numParts ? starts[i + 1] : numPoints;
				double[] part = new double[2 * (to - from)];
				for (int k = 0; k < part.length; k++) part[k] = buf.getDouble(q + 16 * from + 8 * k);
				parts[i] = part;
			}
			return new Record(number, type, b, parts);
		}
		default:
			return new Record(number, NULL, new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN }, new double[0][]);
		}
	}

	/** Path of the .shp file. */
	public String getPath() {
		return path;
	}

	/** Base shape type of the file. */
	public int getShapeType() {
		return shapeType;
	}

	/** xmin, ymin, xmax, ymax of the file. */
	public double[] getBounds() {
		return bounds.clone();
	}

	/** The records in file order. */
	public List<Record> getRecords() {
		return Collections.unmodifiableList(records);
	}

	/** The path of a file next to the .shp with another extension (".dbf", ".prj"), same case as the .shp's extension. */
	public static String sibling(String shpPath, String extension) {
		int dot = shpPath.lastIndexOf('.');
		String base = dot < 0 ? shpPath : shpPath.substring(0, dot);
		boolean upper = dot >= 0 && Character.isUpperCase(shpPath.charAt(shpPath.length() - 1));
		return base + (upper ? extension.toUpperCase() : extension);
	}
}
