/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.DrawingAttributes (OpenMap is not served by
 * Maven Central). Only the members the engine uses.
 */
package com.bbn.openmap.omGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.util.Properties;

/**
 * The paints, stroke and point settings applied to graphics, read from properties.
 */
public class DrawingAttributes {

	/** Shared default attributes. */
	public static final DrawingAttributes DEFAULT = new DrawingAttributes();

	protected Paint linePaint = Color.black;
	protected Paint selectPaint = Color.black;
	protected Paint fillPaint = new Color(0, 0, 0, 0);
	protected Paint mattingPaint = Color.black;
	protected TexturePaint fillPattern;
	protected Stroke stroke = new BasicStroke(1f);
	protected boolean matted;
	protected int pointRadius = 2;
	protected boolean pointOval;
	/** Whether a fill colour may be chosen for the graphic last set (no GUI here keeps it). */
	protected boolean enableFillPaintChoice = true;

	public DrawingAttributes() {
	}

	/** Whether a paint draws nothing (null or fully transparent colour). */
	public static boolean isClear(Paint paint) {
		return paint == null || (paint instanceof Color && ((Color) paint).getAlpha() == 0);
	}

	/** Reads the properties named without prefix. */
	public void setProperties(Properties props) {
		setProperties(null, props);
	}

	/**
	 * Reads lineColor, fillColor, selectColor, mattingColor (hex ARGB or RGB), lineWidth, matted,
	 * pointRadius and pointOval, each named prefix.name (or name without prefix).
	 */
	public void setProperties(String prefix, Properties props) {
		if (props == null) return;
		linePaint = parseColor(props.getProperty(key(prefix, "lineColor")), linePaint);
		fillPaint = parseColor(props.getProperty(key(prefix, "fillColor")), fillPaint);
		selectPaint = parseColor(props.getProperty(key(prefix, "selectColor")), selectPaint);
		mattingPaint = parseColor(props.getProperty(key(prefix, "mattingColor")), mattingPaint);
		String s = props.getProperty(key(prefix, "lineWidth"));
		if (s != null) {
			try {
				stroke = new BasicStroke(Float.parseFloat(s.trim()));
			} catch (NumberFormatException e) {
				// the previous stroke is kept
			}
		}
		s = props.getProperty(key(prefix, "matted"));
		if (s != null) matted = Boolean.parseBoolean(s.trim());
		s = props.getProperty(key(prefix, "pointRadius"));
		if (s != null) {
			try {
				pointRadius = Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				// the previous radius is kept
			}
		}
		s = props.getProperty(key(prefix, "pointOval"));
		if (s != null) pointOval = Boolean.parseBoolean(s.trim());
	}

	static String key(String prefix, String name) {
		return prefix == null || prefix.isEmpty() ? name : prefix + "." + name;
	}

	/** A colour from hex ARGB (8 digits or fewer, alpha first) or RGB (6 digits, opaque). */
	static Paint parseColor(String hex, Paint dflt) {
		if (hex == null) return dflt;
		hex = hex.trim();
		if (hex.startsWith("#")) hex = hex.substring(1);
		if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
		try {
			long v = Long.parseLong(hex, 16);
			if (hex.length() == 6) return new Color((int) v);
			return new Color((int) v, true);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Copies these settings into another DrawingAttributes. */
	public void setTo(DrawingAttributes target) {
		target.linePaint = linePaint;
		target.selectPaint = selectPaint;
		target.fillPaint = fillPaint;
		target.mattingPaint = mattingPaint;
		target.fillPattern = fillPattern;
		target.stroke = stroke;
		target.matted = matted;
		target.pointRadius = pointRadius;
		target.pointOval = pointOval;
		target.enableFillPaintChoice = enableFillPaintChoice;
	}

	/** Applies these settings to a graphic. */
	public void setTo(OMGraphic graphic) {
		setTo(graphic, false);
	}

	/** Applies these settings to a graphic (and to each graphic of a list). */
	public void setTo(OMGraphic graphic, boolean guiUpdate) {
		if (graphic == null) return;
		if (graphic instanceof OMGraphicList) {
			for (OMGraphic g : (OMGraphicList) graphic) {
				setTo(g, guiUpdate);
			}
			return;
		}
		setOMGraphicEdgeAttributes(graphic);
		graphic.setFillPaint(fillPaint);
		graphic.setTextureMask(fillPattern);
		graphic.setMatted(matted);
		graphic.setMattingPaint(mattingPaint);
		if (graphic instanceof OMPoint) {
			((OMPoint) graphic).setRadius(pointRadius);
			((OMPoint) graphic).setOval(pointOval);
		}
		if (guiUpdate) {
			resetGUI();
		}
	}

	/** Applies the line paint and stroke to a graphic. */
	public void setOMGraphicEdgeAttributes(OMGraphic graphic) {
		graphic.setLinePaint(linePaint);
		graphic.setStroke(stroke);
	}

	/**
	 * Brings an editor of these attributes up to date. The stand-in has no editor, so there is
	 * nothing to refresh.
	 */
	public void resetGUI() {
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Stroke getStroke() {
		return stroke;
	}
}
