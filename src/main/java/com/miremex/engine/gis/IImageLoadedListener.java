package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.io.Serializable;

/**
 * Told when a tile image has been loaded.
 */
@MireMexInternalAPI
public interface IImageLoadedListener extends Serializable {

	void imageLoaded();
}
