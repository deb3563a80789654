/*
 * Stand-in for OpenMap's com.bbn.openmap.dataAccess.mapTile.ServerMapTileFactory (OpenMap is not
 * served by Maven Central). Only the members the engine uses and what they need.
 */
package com.bbn.openmap.dataAccess.mapTile;

import com.bbn.openmap.image.BufferedImageHelper;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMScalingRaster;
import com.bbn.openmap.proj.Planet;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Makes the tile graphics covering a projection. The tile images come from a server whose URL
 * pattern is rootDir, with {zoom} (or {z}), {x}, {y} and {rand4N} (1 to 4) replaced; subclasses
 * may get them elsewhere by overriding {@link #getTiles(int, int, int, int, ZoomLevelInfo, Projection, OMGraphicList)}.
 */
public class ServerMapTileFactory {

	/** Size of a tile in pixels. */
	public static final int TILE_SIZE = 256;
	/** Highest zoom level asked for. */
	public static final int MAX_ZOOM_LEVEL = 20;

	protected static final Logger mapTileLogger = Logger.getLogger("MapTileFactory");

	protected boolean verbose;
	protected String rootDir;
	protected MapTileRequester mapTileRequester;
	protected OSMMapTileCoordinateTransform mtcTransform = new OSMMapTileCoordinateTransform();

	public ServerMapTileFactory() {
	}

	public void setMtcTransform(OSMMapTileCoordinateTransform mtcTransform) {
		this.mtcTransform = mtcTransform;
	}

	public OSMMapTileCoordinateTransform getMtcTransform() {
		return mtcTransform;
	}

	public void setMapTileRequester(MapTileRequester requester) {
		this.mapTileRequester = requester;
	}

	/**
	 * The zoom level whose tiles are nearest in size to the projection's scale: the world is
	 * 2^level tiles wide.
	 */
	public ZoomLevelInfo getZoomLevelInfo(Projection proj) {
		double worldPixels = 2 * Math.PI * Planet.wgs84_earthEquatorialRadiusMeters_D * Planet.defaultPixelsPerMeter / proj.getScale();
		int level = (int) Math.round(Math.log(worldPixels / TILE_SIZE) / Math.log(2));
		return new ZoomLevelInfo(Math.max(0, Math.min(MAX_ZOOM_LEVEL, level)));
	}

	/** The tile graphics covering the projection, generated for it. */
	public OMGraphicList getTiles(Projection proj) {
		OMGraphicList list = new OMGraphicList();
		if (proj == null) return list;
		ZoomLevelInfo zoomInfo = getZoomLevelInfo(proj);
		Point2D ul = proj.inverse(0, 0);
		Point2D lr = proj.inverse(proj.getWidth(), proj.getHeight());
		// the right edge is taken east of the left one, so a view across the date line stays in order
		double pxPerDegree = Math.abs(proj.forward(0, 1, new Point2D.Double()).getX() - proj.forward(0, 0, new Point2D.Double()).getX());
		lr.setLocation(ul.getX() + proj.getWidth() / pxPerDegree, lr.getY());
		int[] b = mtcTransform.getTileBoundsForProjection(ul, lr, zoomInfo.getZoomLevel());
		getTiles(b[0], b[2], b[3], b[1], zoomInfo, proj, list);
		return list;
	}

	/**
	 * Adds to list the tiles with x from x1 to x2 and y from y1 to y2 (upper bounds exclusive),
	 * fetched from the rootDir URL pattern.
	 */
	protected void getTiles(int x1, int x2, int y2, int y1, ZoomLevelInfo zoomInfo, Projection proj, OMGraphicList list) {
		int level = zoomInfo.getZoomLevel();
		for (int x = Math.min(x1, x2); x < Math.max(x1, x2); x++) {
			for (int y = Math.min(y1, y2); y < Math.max(y1, y2); y++) {
				if (mapTileRequester != null && !mapTileRequester.shouldContinue()) return;
				try {
					String url = rootDir.replace("{zoom}", String.valueOf(level)).replace("{z}", String.valueOf(level))
							.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y))
							.replace("{rand4N}", String.valueOf(ThreadLocalRandom.current().nextInt(1, 5)));
					BufferedImage image = ImageIO.read(new URL(url));
					OMGraphic tile = createOMGraphicFromBufferedImage(image, x, y, level, proj);
					if (tile != null) {
						tile.generate(proj);
						list.add(tile);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				} catch (Exception e) {
					if (verbose) mapTileLogger.log(Level.FINE, "tile " + level + "/" + x + "/" + y + " not loaded", e);
				}
			}
		}
	}

	/**
	 * The graphic showing the tile image over the tile's area, or null without an image.
	 */
	protected OMGraphic createOMGraphicFromBufferedImage(BufferedImage image, int x, int y, int zoom, Projection proj) throws InterruptedException {
		if (image == null) return null;
		BufferedImage tileImage = preprocessImage(image, x, y);
		LatLonPoint ul = mtcTransform.tileUVToLatLon(new Point2D.Double(x, y), zoom);
		LatLonPoint lr = mtcTransform.tileUVToLatLon(new Point2D.Double(x + 1, y + 1), zoom);
		// tile longitudes are kept increasing, so the last tile ends at 180 rather than -180
		double lrLon = x + 1 == (1 << zoom) ? 180 : lr.getLongitude();
		return new OMScalingRaster(ul.getLatitude(), ul.getLongitude(), lr.getLatitude(), lrLon, tileImage);
	}

	/** The image as a BufferedImage of tile size. */
	protected BufferedImage preprocessImage(Image image, int ulX, int ulY) throws InterruptedException {
		return BufferedImageHelper.getBufferedImage(image, 0, 0, TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
	}
}
