/*
 * Builds tile URLs by filling brace placeholders for zoom, x and y, then draws one random server
 * index per call for the rand placeholders; the source name is returned as given.
 */
package com.miremex.engine.gis;

import com.miremex.engine.Utilities;

import java.util.Random;

@Deprecated
public class TileURLProviderImpl implements ITileURLProvider {
    private static final long serialVersionUID = 6386643426722177282L;

    /**
     * Indexed by rand4N - 1 for {rand4L}; {rand3L} uses only indexes 0 to 2.
     */
    private static final String[] subdomains = new String[] {"a", "b", "c", "d"};

    private final Random random = new Random();
    private final String urlTemplate;
    private final String sourceName;

    public TileURLProviderImpl(String sourceName, String urlTemplate) {
        this.sourceName = sourceName;
        this.urlTemplate = urlTemplate;
    }

    @Override
    public String getTileURL(int x, int y, int zoom) {

        // Both {zoom} and {z} receive the zoom level; String.replace swaps every occurrence.
        String url = urlTemplate.replace("{zoom}", String.valueOf(zoom))
                .replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));

        // One draw feeds all four placeholder forms, so they agree within a URL. For example, 2
        // gives rand3N 1, rand4L "b" and rand3L "b", while 4 gives 0, "d" and "a".
        int rand4N = Utilities.uniform_discr(1, 4, random);

        return url.replace("{rand4N}", String.valueOf(rand4N))
                .replace("{rand3N}", String.valueOf(rand4N > 3 ? 0 : rand4N - 1))
                .replace("{rand4L}", subdomains[rand4N - 1])
                .replace("{rand3L}", subdomains[rand4N > 3 ? 0 : rand4N - 1]);

    }

    @Override
    public String getSourceName() {
        return sourceName;
    }

}
