/*
 * Stand-in for OpenMap's com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform
 * (OpenMap is not served by Maven Central). Written from the tile numbering of the web Mercator
 * tile scheme (x from longitude -180 eastwards, y from latitude 85.05 southwards).
 */
package com.bbn.openmap.dataAccess.mapTile;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;

/**
 * Converts between latitude/longitude and tile coordinates.
 */
public class OSMMapTileCoordinateTransform {

	/**
	 * Fractional tile coordinates (x, y) of a point given as x = longitude, y = latitude.
	 */
	public Point2D latLonToTileUV(Point2D lonLat, int zoom) {
		double n = Math.pow(2, zoom);
		double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lonLat.getY())));
		double u = (lonLat.getX() + 180) / 360 * n;
		double v = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;
		return new Point2D.Double(u, v);
	}

	/** The point at fractional tile coordinates (x, y). */
	public LatLonPoint tileUVToLatLon(Point2D uv, int zoom) {
		double n = Math.pow(2, zoom);
		double lon = uv.getX() / n * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * uv.getY() / n))));
		return new LatLonPoint.Double(lat, lon);
	}

	/**
	 * Tile bounds {x1, y1, x2, y2} of the view from ul to lr (each x = longitude, y = latitude):
	 * the tile of the upper-left corner, and the lower-right limits as exclusive bounds.
	 */
	public int[] getTileBoundsForProjection(Point2D ul, Point2D lr, int level) {
		Point2D uvul = latLonToTileUV(ul, level);
		Point2D uvlr = latLonToTileUV(lr, level);
		return new int[] { (int) Math.floor(uvul.getX()), (int) Math.floor(uvul.getY()),
				(int) Math.ceil(uvlr.getX()), (int) Math.ceil(uvlr.getY()) };
	}
}
