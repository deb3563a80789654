/*
 * Stand-in for OpenMap's com.bbn.openmap.layer.shape.areas.AreaShapeLayer (OpenMap is not served
 * by Maven Central). Only the members the engine uses.
 */
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

import java.awt.geom.Point2D;
import java.util.Properties;

/**
 * A map layer showing the records of a shapefile, grouped into political areas by an
 * {@link AreaHandler}. Properties (each prefix.name, or name without prefix): shapeFile, the
 * drawing attributes (lineColor, fillColor, ...), minScale and maxScale, and those of the handler.
 */
public class AreaShapeLayer {

	protected DrawingAttributes drawingAttributes = new DrawingAttributes();
	protected AreaHandler areas;
	protected SpatialIndex spatialIndex;
	protected float minScale = 0f;
	protected float maxScale = Float.MAX_VALUE;
	private Projection projection;
	private OMGraphicList list;

	public void setSpatialIndex(SpatialIndex spatialIndex) {
		this.spatialIndex = spatialIndex;
	}

	public SpatialIndex getSpatialIndex() {
		return spatialIndex;
	}

	/** Reads the properties named without prefix. */
	public void setProperties(Properties props) {
		setProperties(null, props);
	}

	/** Reads the shapefile (unless an index is set), the drawing attributes and the scale range. */
	public void setProperties(String prefix, Properties props) {
		String shapeFile = props.getProperty(key(prefix, "shapeFile"));
		if (spatialIndex == null && shapeFile != null) {
			try {
				spatialIndex = SpatialIndex.locateAndSetShapeData(shapeFile);
			} catch (Exception e) {
				System.err.println("AreaShapeLayer: cannot read " + shapeFile + ": " + e);
			}
		}
		drawingAttributes.setProperties(prefix, props);
		minScale = floatProperty(props, key(prefix, "minScale"), minScale);
		maxScale = floatProperty(props, key(prefix, "maxScale"), maxScale);
		areas = new AreaHandler(spatialIndex, drawingAttributes);
		areas.setProperties(prefix, props);
	}

	private static String key(String prefix, String name) {
		return prefix == null || prefix.isEmpty() ? name : prefix + "." + name;
	}

	private static float floatProperty(Properties p, String key, float dflt) {
		String s = p.getProperty(key);
		if (s == null) return dflt;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** The handler of the areas. */
	public AreaHandler getAreas() {
		return areas;
	}

	/** The smallest scale number the layer is shown at. */
	public float getMinScale() {
		return minScale;
	}

	/** The largest scale number the layer is shown at. */
	public float getMaxScale() {
		return maxScale;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setProjection(Projection projection) {
		this.projection = projection;
	}

	/**
	 * The graphics in view of the projection, generated for it (an empty list without
	 * projection or handler).
	 */
	public OMGraphicList prepare() {
		Projection proj = projection;
		if (proj == null || areas == null) return new OMGraphicList();
		Point2D ul = proj.inverse(0, 0);
		Point2D lr = proj.inverse(proj.getWidth(), proj.getHeight());
		double west = ul.getX(), east = lr.getX();
		// a view across the date line or wider than the world is searched in full longitude
		if (east <= west || Math.abs(proj.forward(0, proj.getCenter().getX() + 180, new Point2D.Double()).getX() - proj.getWidth() / 2.0) < proj.getWidth() / 2.0) {
			west = -180;
			east = 180;
		}
		OMGraphicList result = areas.getGraphics(lr.getY(), west, ul.getY(), east, proj);
		result.generate(proj);
		return result;
	}

	public void setList(OMGraphicList list) {
		this.list = list;
	}

	public OMGraphicList getList() {
		return list;
	}
}
