/*
 * Declares what tile consumers need: a decoded image per tile coordinate, raw cached bytes, and
 * the URL provider behind them.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.awt.image.BufferedImage;
import java.io.Serializable;

@MireMexInternalAPI
interface TileImageSource extends Serializable {

    BufferedImage getImage(int x, int y, int zoom);

    byte[] getFromCache(int x, int y, int zoom);

    ITileURLProvider getTileURLProvider();
}
