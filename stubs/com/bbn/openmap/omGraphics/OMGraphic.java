/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMGraphic (OpenMap is not served by Maven
 * Central). Only the members the engine and the other stand-ins use.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A graphic in geographic coordinates. generate(Projection) computes its screen shape, and
 * render(Graphics2D) paints that shape with the graphic's paints and stroke.
 */
public abstract class OMGraphic {

	/** Straight lines on the screen. */
	public static final int LINETYPE_STRAIGHT = 1;
	/** Lines straight in latitude/longitude. */
	public static final int LINETYPE_RHUMB = 2;
	/** Great-circle lines. */
	public static final int LINETYPE_GREATCIRCLE = 3;

	protected Paint linePaint = Color.black;
	protected Paint fillPaint = null;
	protected Paint mattingPaint = Color.black;
	protected TexturePaint textureMask;
	protected Stroke stroke = new BasicStroke(1f);
	protected boolean matted;
	protected boolean visible = true;
	protected boolean selected;
	protected int lineType = LINETYPE_STRAIGHT;
	protected Object appObject;
	protected Map<String, Object> attributes;
	/** Screen shape from the last generate, or null */
	protected Shape shape;

	/**
	 * Computes the screen shape for the projection; false when the graphic has none in it.
	 */
	public abstract boolean generate(Projection proj);

	/** Paints the generated shape (nothing when invisible or not generated). */
	public void render(Graphics2D g) {
		if (!visible || shape == null) return;
		if (fillPaint != null && !DrawingAttributes.isClear(fillPaint)) {
			g.setPaint(fillPaint);
			g.fill(shape);
			if (textureMask != null) {
				g.setPaint(textureMask);
				g.fill(shape);
			}
		}
		if (matted && mattingPaint != null && stroke instanceof BasicStroke) {
			g.setPaint(mattingPaint);
			g.setStroke(new BasicStroke(((BasicStroke) stroke).getLineWidth() + 2f));
			g.draw(shape);
		}
		if (linePaint != null && !DrawingAttributes.isClear(linePaint)) {
			g.setPaint(selected ? Color.yellow : linePaint);
			g.setStroke(stroke);
			g.draw(shape);
		}
	}

	/** The screen shape from the last generate, or null. */
	public Shape getShape() {
		return shape;
	}

	public void putAttribute(String key, Object value) {
		if (attributes == null) attributes = new LinkedHashMap<>();
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes == null ? null : attributes.get(key);
	}

	/** The attributes by key (null when none was ever put). */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Object getAppObject() {
		return appObject;
	}

	public void setAppObject(Object appObject) {
		this.appObject = appObject;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setLinePaint(Paint linePaint) {
		this.linePaint = linePaint;
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	public void setFillPaint(Paint fillPaint) {
		this.fillPaint = fillPaint;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public void setTextureMask(TexturePaint textureMask) {
		this.textureMask = textureMask;
	}

	public void setMatted(boolean matted) {
		this.matted = matted;
	}

	public void setMattingPaint(Paint mattingPaint) {
		this.mattingPaint = mattingPaint;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}

	public Stroke getStroke() {
		return stroke;
	}

	/** One of the LINETYPE_ constants. */
	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public int getLineType() {
		return lineType;
	}
}
