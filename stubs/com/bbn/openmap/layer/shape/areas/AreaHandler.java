/*
 * Stand-in for OpenMap's com.bbn.openmap.layer.shape.areas.AreaHandler (OpenMap is not served by
 * Maven Central). Only the members the engine uses.
 */
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.dataAccess.shape.DbfTableModel;
import com.bbn.openmap.dataAccess.shape.EsriPolygon;
import com.bbn.openmap.dataAccess.shape.EsriPolyline;
import com.bbn.openmap.io.BinaryFile;
import com.bbn.openmap.layer.shape.ShapeFileData;
import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.proj.Projection;

import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Makes the graphics of a shapefile's records and groups them into political areas by the key
 * column of the attribute table. Properties (each prefix.name, or name without prefix): dbfFile
 * (the attribute table; without it the .dbf beside the shapefile is used), keyIndex (key column),
 * nameIndex (name column), both from 0.
 */
public class AreaHandler {

	/** Attribute under which each graphic carries the key of its record. */
	public static final String INFORMATION_LINE_ATTRIBUTE = "Information Line";

	protected final SpatialIndex spatialIndex;
	protected DrawingAttributes drawingAttributes;
	/** areas by upper-cased key */
	protected Hashtable politicalAreas;
	protected String originalPrefix;
	protected Properties originalProperties;
	/** the graphics grouped into areas, kept by the handler's users */
	protected OMGraphicList omgraphics;
	/** the attribute table given by the dbfFile property, or null */
	protected DbfTableModel dbfModel;
	/** the attribute table found beside the shapefile when no dbfFile is given (empty when none) */
	protected DbfTableModel infoFile;
	protected int keyIndex;
	protected int nameIndex;

	private OMGraphicList allGraphics;

	public AreaHandler(SpatialIndex spatialIndex, DrawingAttributes drawingAttributes) {
		this.spatialIndex = spatialIndex;
		this.drawingAttributes = drawingAttributes != null ? drawingAttributes : new DrawingAttributes();
	}

	/** Keeps the properties and initializes from them. */
	public void setProperties(String prefix, Properties props) {
		originalPrefix = prefix;
		originalProperties = props;
		initialize(prefix, props);
	}

	/** Reads the columns and the attribute table, and starts an empty table of areas. */
	public void initialize(String prefix, Properties props) {
		politicalAreas = new Hashtable();
		Properties p = props != null ? props : new Properties();
		keyIndex = intProperty(p, prefix, "keyIndex", 0);
		nameIndex = intProperty(p, prefix, "nameIndex", keyIndex);
		String dbfFile = p.getProperty(key(prefix, "dbfFile"));
		dbfModel = null;
		infoFile = null;
		if (dbfFile != null) {
			dbfModel = readTable(dbfFile);
		}
		if (dbfModel == null) {
			String shapeFile = p.getProperty(key(prefix, "shapeFile"));
			if (shapeFile == null && spatialIndex != null && spatialIndex.getShapeData() != null) {
				shapeFile = spatialIndex.getShapeData().getPath();
			}
			DbfTableModel beside = shapeFile == null ? null : readTable(ShapeFileData.sibling(shapeFile, ".dbf"));
			infoFile = beside != null ? beside : DbfTableModel.empty();
		}
		allGraphics = null;
	}

	private static DbfTableModel readTable(String path) {
		if (!BinaryFile.exists(path)) return null;
		try {
			return DbfTableModel.read(path);
		} catch (Exception e) {
			System.err.println("AreaHandler: cannot read " + path + ": " + e);
			return null;
		}
	}

	private static String key(String prefix, String name) {
		return prefix == null || prefix.isEmpty() ? name : prefix + "." + name;
	}

	private static int intProperty(Properties p, String prefix, String name, int dflt) {
		String s = p.getProperty(key(prefix, name));
		if (s == null) return dflt;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private DbfTableModel table() {
		return dbfModel != null ? dbfModel : infoFile;
	}

	/** The value of a column for a record number (from 1) as text, or null. */
	private String columnValue(int index, int column) {
		DbfTableModel t = table();
		Object v = t == null ? null : t.getValueAt(index - 1, column);
		return v == null ? null : v.toString();
	}

	/** The name (nameIndex column) of a record number (from 1), or null. */
	public String getName(int index) {
		return columnValue(index, nameIndex);
	}

	/**
	 * The graphics of all records, in record order, styled with the drawing attributes. Each
	 * carries its record number (from 1) as app object and SHAPE_INDEX_ATTRIBUTE, and its key as
	 * the "Information Line" attribute.
	 */
	public synchronized OMGraphicList getGraphics() {
		if (allGraphics == null) {
			OMGraphicList list = new OMGraphicList();
			if (spatialIndex != null) {
				for (ShapeFileData.Record r : spatialIndex.getRecords()) {
					OMGraphic g = toGraphic(r);
					if (g == null) continue;
					g.setAppObject(r.number);
					g.putAttribute(DbfTableModel.SHAPE_INDEX_ATTRIBUTE, r.number);
					g.putAttribute(INFORMATION_LINE_ATTRIBUTE, columnValue(r.number, keyIndex));
					drawingAttributes.setTo(g);
					list.add(g);
				}
			}
			allGraphics = list;
		}
		OMGraphicList copy = new OMGraphicList();
		for (OMGraphic g : allGraphics) copy.add(g);
		return copy;
	}

	private static OMGraphic toGraphic(ShapeFileData.Record r) {
		switch (r.shapeType) {
		case ShapeFileData.POINT:
			return new OMPoint(r.parts[0][1], r.parts[0][0]);
		case ShapeFileData.MULTIPOINT: {
			OMGraphicList points = new OMGraphicList();
			double[] p = r.parts[0];
			for (int i = 0; i + 1 < p.length; i += 2) points.add(new OMPoint(p[i + 1], p[i]));
			return points;
		}
		case ShapeFileData.POLYLINE:
			return new EsriPolyline(toLatLon(r.parts));
		case ShapeFileData.POLYGON:
			return new EsriPolygon(toLatLon(r.parts));
		default:
			return null;
		}
	}

	private static double[][] toLatLon(double[][] parts) {
		double[][] result = new double[parts.length][];
		for (int i = 0; i < parts.length; i++) {
			double[] xy = parts[i];
			double[] ll = new double[xy.length];
			for (int k = 0; k + 1 < xy.length; k += 2) {
				ll[k] = xy[k + 1];
				ll[k + 1] = xy[k];
			}
			result[i] = ll;
		}
		return result;
	}

	/**
	 * The graphics that meet the box between (lat1, lon1) and (lat2, lon2) in degrees: polygons
	 * that overlap it, lines and points whose boxes meet it. The projection is not needed for the
	 * test and may be null.
	 */
	public OMGraphicList getGraphics(double lat1, double lon1, double lat2, double lon2, Projection proj) {
		double south = Math.min(lat1, lat2), north = Math.max(lat1, lat2);
		double west = Math.min(lon1, lon2), east = Math.max(lon1, lon2);
		// a degenerate box is widened a little so that area tests still work
		double eps = 1e-9;
		Rectangle2D box = new Rectangle2D.Double(west - eps, south - eps, east - west + 2 * eps, north - south + 2 * eps);
		OMGraphicList result = new OMGraphicList();
		for (OMGraphic g : getGraphics()) {
			if (meets(g, box)) result.add(g);
		}
		return result;
	}

	private static boolean meets(OMGraphic g, Rectangle2D box) {
		if (g instanceof OMPoint) {
			return box.contains(((OMPoint) g).getLon(), ((OMPoint) g).getLat());
		}
		if (g instanceof OMGraphicList) {
			for (OMGraphic c : (OMGraphicList) g) {
				if (meets(c, box)) return true;
			}
			return false;
		}
		if (g instanceof OMPoly) {
			OMPoly poly = (OMPoly) g;
			Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
			for (double[] ll : poly.getParts()) {
				for (int k = 0; k + 1 < ll.length; k += 2) {
					if (k == 0) path.moveTo(ll[k + 1], ll[k]);
					else path.lineTo(ll[k + 1], ll[k]);
				}
				if (poly.isPolygon()) path.closePath();
			}
			return poly.isPolygon() ? path.intersects(box) : path.getBounds2D().intersects(box);
		}
		return false;
	}

	/** The area with the key (case ignored), or null. */
	public PoliticalArea findPoliticalArea(String key) {
		if (politicalAreas == null || key == null) return null;
		if (politicalAreas.isEmpty()) {
			determinePoliticalAreas(getGraphics(), politicalAreas);
		}
		return (PoliticalArea) politicalAreas.get(key.toUpperCase().intern());
	}

	/**
	 * Groups the graphics by their "Information Line" key (upper-cased) into areas, added to the
	 * table, which is returned.
	 */
	public Hashtable determinePoliticalAreas(OMGraphicList graphics, Hashtable areas) {
		if (graphics == null) return areas;
		for (OMGraphic g : graphics) {
			Map<String, Object> attributes = g.getAttributes();
			String key = String.valueOf(attributes == null ? null : attributes.get(INFORMATION_LINE_ATTRIBUTE));
			String id = key.toUpperCase().intern();
			PoliticalArea area = (PoliticalArea) areas.get(id);
			if (area == null) {
				area = new PoliticalArea(key, id);
				areas.put(id, area);
			}
			area.addGraphic(g);
		}
		return areas;
	}
}
