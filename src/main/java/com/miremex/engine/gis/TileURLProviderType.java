/*
 * Names the selectable tile sources, each bound at class load to one shared URL provider; CUSTOM
 * holds null, so its getProvider returns null.
 */
package com.miremex.engine.gis;

import com.miremex.engine.internal.gis.GISTileURLProvider;
import com.miremex.engine.presentation.ShapeGISMap;

/**
 *
 * Types of tile URL providers
 *
 */
public enum TileURLProviderType {
    MIREMEX(new GISTileURLProvider()),
    CLASSIC(ShapeGISMap.CLASSIC),
    GERMANSTYLE(ShapeGISMap.GERMANSTYLE),
    TRANSPORT(ShapeGISMap.TRANSPORT),
    HUMANITARIAN(ShapeGISMap.HUMANITARIAN),
    CUSTOM(null);

    private ITileURLProvider provider;

    TileURLProviderType(ITileURLProvider provider) {
        this.provider = provider;
    }

    public ITileURLProvider getProvider() {
        return provider;
    }
}
