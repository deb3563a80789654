/*
 * Represents a straight gate from (x, y) to (x+dx, y+dy) that acts as a port and can be paired
 * with one other MarkupPort. setPairedPort keeps the pairing two-way by calling back into the
 * partner. Endpoints and centroid are computed by recalculatePoints, either in doInitialize or on
 * a pairing change after initialization. When both partners are LevelGates, this gate's far end is
 * pulled in so neither gate is longer than the other. Hit testing and the bounding box use the raw
 * x, y, dx, dy rather than the trimmed points.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.List;

public class LevelGate extends AbstractLevelMarkup implements MarkupPort, Bounded {

	private static final long serialVersionUID = 773154564518175604L;

	/**
	 * Start point of the gate in pixel coordinates; recalculatePoints converts pixel lengths to
	 * meters through the space.
	 */
	protected double x, y;
	/**
	 * Offset from the start point to the end point; either component may be negative.
	 */
	protected double dx, dy;
	protected Color color = UtilitiesColor.markupDefaultMaterialHandling;
	
	protected MarkupPort  pairedPort;

	/**
	 * Null until doInitialize runs; right may sit closer to left than x+dx, y+dy after trimming to
	 * a paired gate.
	 */
	protected Point left;
	protected Point right;
	protected Point centroid;
	

	public LevelGate() {
		super();
	}
	
	public LevelGate(double x, double y, double dx, double dy) {
		super();
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
	}

	@MireMexInternalCodegenAPI
	public LevelGate(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double dx, double dy) {
		super(owner, drawMode, visible);
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
	}

	@Override
	void resetColorsToRed() {
		setColor(UtilitiesColor.red);
	}	

	public double getX() {
		return x;
	}

	public void setX(double x) {
		checkNotInitialized();
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		checkNotInitialized();
		this.y = y;
	}

	public double getDx() {
		return dx;
	}

	public void setDx(double dx) {
		checkNotInitialized();
		this.dx = dx;
	}

	public double getDy() {
		return dy;
	}

	public void setDy(double dy) {
		checkNotInitialized();
		this.dy = dy;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public Point getXYZ() {
		return new Point(x, y);
	}

	@Override
	public void setPairedPort(MarkupPort pairedPort) {
		// Stops the two-way callback: when A pairs with B, B calls back A.setPairedPort(B), which
		// returns here because A already points at B.
		if (this.pairedPort == pairedPort) {
			return;
		}
		
		// A warning is raised only when one existing partner is replaced by another, not when
		// pairing from null or clearing.
		if (this.pairedPort != null && pairedPort != null)
			warn(Messages.PORT_ALREADY_PAIRED, getFullName(), this.pairedPort.getFullName());
		
		if (this.pairedPort != null) {
			MarkupPort prevPairedPort = this.pairedPort;
			this.pairedPort = null; 
			// cleared first, so that the callback from the previous port returns early
			prevPairedPort.setPairedPort(null);
		}
		
		this.pairedPort = pairedPort;
		
		// Gives the new partner its back-link; that partner reaches the recalculation step in its
		// own call, so both gates are trimmed.
		if (this.pairedPort != null) {
			this.pairedPort.setPairedPort(this);
		}
		
		// Before initialization the points are left to doInitialize.
		if (initialized) {
			recalculatePoints();
		}
	}

	@Override
	public MarkupPort getPairedPort() {
		return pairedPort;
	}
	
	@Override
	public boolean contains(double x0, double y0) {
		// The tolerance is squared, so a point counts as on the gate within 1e-4 pixels of the
		// segment.
		return containsSq(x0, y0, 1e-8);
		
	}

	public boolean contains(double x0, double y0, double d) {
		return containsSq(x0, y0, Utilities.sqr(d));
	}
	
	/**
	 * d2 is a squared distance, compared with the squared point-to-segment distance so no square
	 * root is needed.
	 */
	public boolean containsSq(double x0, double y0, double d2) {
		checkInitialized();
		
		if (Utilities.getDistanceFromPointToSegmentSq(x, y, x+dx, y+dy, x0, y0) <= d2) {
			return true;
		}
		
		return false;
	}
	
	@Override
	void doInitialize() {
		super.doInitialize();
		recalculatePoints();
	}
	
	private void recalculatePoints() {
		left = new Point(x, y);
		right = new Point(x+dx, y+dy);
		
		// Only LevelGate partners take part in length matching; other port types leave the raw
		// endpoints.
		if(pairedPort instanceof LevelGate) {

			final LevelGate pairedLevelGate = (LevelGate)pairedPort;
			
			// if the lengths of the paired gates differ, shorten this gate to the shorter of the two lengths
			double pairedLength = pairedLevelGate.getXYZ().
					distance(new Point(pairedLevelGate.getX() + pairedLevelGate.getDx(), pairedLevelGate.getY() + pairedLevelGate.getDy()));
			
			// Both lengths are compared in meters because each gate converts through its own
			// space.
			pairedLength = pairedLevelGate.getSpace().toLengthUnits(pairedLength, LengthUnits.METER);
			
			double currentPixelLength = left.distance(right);
			double currentLength = getSpace().toLengthUnits(currentPixelLength, LengthUnits.METER);
			
			// Example: this gate is 10 m and the partner 6 m; the unit direction is kept and right
			// is placed 6 m worth of pixels from left.
			if (Math.abs(pairedLength - currentLength) > 1e-5) {
				// get direction
				double dx = (right.x - left.x) / currentPixelLength;
				double dy = (right.y - left.y) / currentPixelLength;
				
				// Taking the minimum means a gate is only ever shortened, never lengthened to
				// match a longer partner.
				currentLength = Math.min(currentLength, pairedLength);
				double px = getSpace().toPixels(currentLength, LengthUnits.METER);
				
				right.x = left.x + px * dx;
				right.y = left.y + px * dy;
			}
		}
		
		// Midpoint of the possibly trimmed endpoints.
		double cx = (left.x + right.x) * 0.5;
		double cy = (left.y + right.y) * 0.5;
		centroid = new Point(cx, cy);
	}

	@MireMexInternalAPI
	public Point getLeft() {
		return left;
	}
	
	@MireMexInternalAPI
	public Point getRight() {
		return right;
	}
	
	@MireMexInternalAPI
	public Point getCentroid() {
		return centroid;
	}

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		// dx or dy may be negative, so extremes are sorted; x=10, dx=-4 gives minX 6 and maxX 10.
		final double x1 = x;
		final double x2 = x + dx;
		final double y1 = y;
		final double y2 = y + dy;
		
		final double minX = Math.min(x1, x2);
		final double maxX = Math.max(x1, x2);
		
		final double minY = Math.min(y1, y2);
		final double maxY = Math.max(y1, y2);
		
		return new BoundingRectangle(minX, minY, maxX, maxY);
	}

	@Override
	protected String getSvgTagName() {
		return "MarkupTargetLine";
	}

	@Override
	protected void collectSvgAttributes(List<String> attrNames, List<String> attrValues) {
		super.collectSvgAttributes(attrNames, attrValues);
		
		if (hasSvgFlags(DefaultStyles.COLOR))	{
			DefaultStyles.addAttribute(attrNames, attrValues, "color", color);
		}

		if (hasSvgFlags(DefaultStyles.GEOMETRY)) {
			DefaultStyles.addPosition(attrNames, attrValues, getX(), getY());

			// The points are written relative to the position attribute, so the first is always
			// 0,0 and the second is the raw offset.
			final double x4 = 0, y4 = 0;
			final double x5 = dx, y5 = dy;
			final String points = SVGUtils.svgNumberFormat(x4) + "," + SVGUtils.svgNumberFormat(y4) + " " + SVGUtils.svgNumberFormat(x5) + "," + SVGUtils.svgNumberFormat(y5);
			DefaultStyles.addAttribute(attrNames, attrValues, "points", points);
		}
	}
}
