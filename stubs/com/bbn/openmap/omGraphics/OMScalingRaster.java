/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMScalingRaster (OpenMap is not served by
 * Maven Central).
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * An image stretched over the box between two latitude/longitude corners (degrees).
 */
public class OMScalingRaster extends OMGraphic {

	private final double ulLat, ulLon, lrLat, lrLon;
	private final BufferedImage image;
	private Rectangle2D bounds;

	public OMScalingRaster(double ulLat, double ulLon, double lrLat, double lrLon, BufferedImage image) {
		this.ulLat = ulLat;
		this.ulLon = ulLon;
		this.lrLat = lrLat;
		this.lrLon = lrLon;
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	@Override
	public boolean generate(Projection proj) {
		Point2D ul = proj.forward(ulLat, ulLon, new Point2D.Double());
		Point2D lr = proj.forward(lrLat, lrLon, new Point2D.Double());
		// the width comes from the longitude span, so a box ending at the date line stays whole
		double pxPerDegree = Math.abs(proj.forward(0, 1, new Point2D.Double()).getX() - proj.forward(0, 0, new Point2D.Double()).getX());
		double w = (lrLon - ulLon) * pxPerDegree;
		bounds = new Rectangle2D.Double(ul.getX(), ul.getY(), w, lr.getY() - ul.getY());
		shape = bounds;
		return true;
	}

	@Override
	public void render(Graphics2D g) {
		if (!visible || bounds == null || image == null) return;
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, (int) Math.floor(bounds.getX()), (int) Math.floor(bounds.getY()),
				(int) Math.ceil(bounds.getWidth()) + 1, (int) Math.ceil(bounds.getHeight()) + 1, null);
	}
}
