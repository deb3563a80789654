package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;

import java.util.Random;

@MireMexInternalAPI
public class TileURLProvider implements ITileURLProvider {
    private static final long serialVersionUID = 8348627357809386303L;

    private final Random random = new Random();
    private final String[] urls;

    /**
     * @param urls  tile URL templates, one of them is picked at random for each tile.
     *              The first element also serves as the source name. A template may contain "[zoom]", "[x]" and "[y]" for tile values
     */
    public TileURLProvider(String... urls) {
        // Needs at least one template, since getSourceName reads urls[0].
        this.urls = urls;
    }

    @Override
    public String getTileURL(int x, int y, int zoom) {
        // A fresh random pick for each tile spreads requests over all templates.
        return GisConstants.serverAddress(applyParameters(
                Utilities.randomFrom(urls, random),
                                x, y, zoom
        ), GisConstants.TILE_SERVER_PROPERTY);
    }

    @Override
    public String getSourceName() {
        return urls[0];
    }

    /**
     * Square-bracket placeholders. Every occurrence of each one is replaced.
     */
    public static String applyParameters(String s, int x, int y, int zoom) {
        return s
                .replace("[zoom]", Integer.toString(zoom))
                .replace("[x]", Integer.toString(x))
                .replace("[y]", Integer.toString(y));
    }
}
