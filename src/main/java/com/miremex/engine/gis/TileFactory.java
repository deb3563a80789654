/*
 * Supplies map tiles to OpenMap by asking a TileImageProvider for each tile image instead of
 * loading tiles from the factory's own server. The constructor installs an OSM tile coordinate
 * transform that clamps the view corners to world coordinates and the tile bounds to the zoom
 * level's grid. getTiles walks the tile range, turns each image into a graphic through
 * getTileFromProvider and adds it to the list, stopping early when the requester asks it to.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform;
import com.bbn.openmap.dataAccess.mapTile.ServerMapTileFactory;
import com.bbn.openmap.dataAccess.mapTile.ZoomLevelInfo;
import com.bbn.openmap.image.BufferedImageHelper;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMTextLabeler;
import com.bbn.openmap.proj.Projection;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;

/**
 *  Class <code>TileFactory</code> for getting image tiles from tile server
 *
 */
@MireMexInternalAPI
public class TileFactory extends ServerMapTileFactory {

	private final TileImageProvider imageProvider;

	public TileFactory(TileImageProvider imageProvider) {
		super();
		this.imageProvider = imageProvider;

		verbose = true;
		
		rootDir = "http://otile{rand4N}.mqcdn.com/tiles/1.0.0/osm/{zoom}/{x}/{y}.jpg";

		setMtcTransform(new OSMMapTileCoordinateTransform() {
			@Override
			public int[] getTileBoundsForProjection(Point2D ul, Point2D lr, int level) {
				
				// Corners outside the world, for example longitude 200, are first moved to its
				// edge (180) so that the transform gets valid coordinates.
				clampToWorld(ul);
				clampToWorld(lr);
				
				int[] b = super.getTileBoundsForProjection(ul, lr, level);
				
				// At zoom level 3 the grid is 2^3 = 8 tiles wide, so bounds are limited to 0..8,
				// where 8 is the exclusive end used by the loops in getTiles.
				int max = (int)Math.pow(2.0, level);
				
				for(int i = 0; i < b.length; i++){
					if(b[i] < 0){
						b[i] = 0;
					} else if (max < b[i]){
						b[i] = max;
					}
				}
				
				return b;
			}
		});
	}


	private void clampToWorld(Point2D p){
		double 
		lon = p.getX(),
		lat = p.getY();
		
		if(lon < -180)
			lon = -180;
		else if(lon > 180)
			lon = 180;
		
		if(lat < -90)
			lat = -90;
		else if(lat > 90)
			lat = 90;
		
		p.setLocation(lon, lat);
	}

	
	protected void getTiles(int x1, int x2, int y2, int y1, ZoomLevelInfo zoomInfo, Projection proj, OMGraphicList omgl) {
		int level = zoomInfo.getZoomLevel();

		// The corners may arrive in either order, so min and max set the range, and the upper ends
		// are exclusive.
		int ul_x_tileid = Math.min(x1, x2);
		int lr_x_tileid = Math.max(x1, x2);

		// Pay attention, the ul has been translated into tile space,
		// but the lr point might be bigger, so currently a virtual
		// coordinate. So, y1 > y2 needs to be checked to figure out
		// which is more up than the other.
		int ul_y_tileid = Math.min(y1, y2);
		int lr_y_tileid = Math.max(y1, y2);

		for (int x = ul_x_tileid; x < lr_x_tileid; x++) {
			for (int y = ul_y_tileid; y < lr_y_tileid; y++) {

				// Checked before every tile so that a cancelled request stops loading at once.
				if (mapTileRequester != null && !mapTileRequester.shouldContinue()) {
					return;
				}

				OMGraphic tile = getTileFromProvider(x, y, level, proj);

				if (tile != null) {
					// At FINE logging each tile gets a label with its level and x/y and is drawn
					// selected.
					if (mapTileLogger.isLoggable(Level.FINE)) {
						tile
						.putAttribute("Label", new OMTextLabeler("Tile: "
								+ level + "|" + x + "|" + y, 1));
						tile.setSelected(true);
					}

					tile.generate(proj);
					omgl.add(tile);
				}

			}
		}
	}

	public OMGraphic getTileFromProvider(int x, int y, int level, Projection p) {
		// An InterruptedException while converting the image is printed and null is returned, so
		// getTiles skips that tile.
		BufferedImage image = imageProvider.getImage(x, y, level);
		try {
			return createOMGraphicFromBufferedImage(image, x, y, level, p);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}


	protected BufferedImage preprocessImage(Image image, int ulX, int ulY) throws InterruptedException {
		// Every image is converted to a 256 by 256 ARGB buffer taken from its top-left corner; ulX
		// and ulY are not used.
		return BufferedImageHelper.getBufferedImage(image, /*x*/0, /*y*/0, /*width*/256, /*height*/256, /*type*/BufferedImage.TYPE_INT_ARGB);
	}

	public TileImageProvider getTileImageProvider() {
		return this.imageProvider;
	}

}
