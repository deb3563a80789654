/*
 * Serves 256-pixel map tiles as BufferedImages without blocking the caller. getImage answers at
 * once from an in-memory cache, a scaled-up ancestor tile, a built-in tile or a blank white tile,
 * while a worker pool loads the real tile in the background. Each worker first tries the MapDB
 * tile store, then downloads over HTTP, stores new bytes, decodes them and notifies listeners so
 * the caller can ask again. Three concurrent key sets track tiles being loaded, tiles shown only
 * as scaled ancestors, and tiles that failed; failed tiles are retried under one shared ten-second
 * cooldown.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LRUCache;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.SynchronizedList;
import com.miremex.engine.presentation.NetworkActivityMonitorService;
import com.miremex.engine.presentation.NetworkConnectionHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;
import org.mapdb.DB;
import org.mapdb.HTreeMap;

/**
 *
 * Load tiles in background and return results as regular Java Image
 * Save updated versions of tiles to the cache
 *
 *
 */
@MireMexInternalAPI
public class TileImageProvider implements TileImageSource {
    private static final long serialVersionUID = -6427470047671978808L;

    /**
     * Number of attempts to get valid connection
     */
    private static final int maxRetries = 5;

    /**
     * Accepted Content-Type values, compared by exact string equality in openValidConnection, so a
     * header that carries parameters after the type does not match.
     */
    private static final Collection<String> imageContentTypes = Arrays.asList(
            "image/jpeg",
            "image/png",
            "image/gif");

    /**
     * Sent as the User-Agent header on every tile request; built once from the running Java
     * version.
     */
    private static final String userAgent = String.format("Java/" + Runtime.version().toString());

    /**
     * Edge length in pixels of the blank and scaled tiles, and the base of the crop arithmetic in
     * getScaledParentImage.
     */
    private static final int tileSize = 256;

    /**
     * Shared by all instances and returned when nothing better exists; painted opaque white by
     * initBlankTile.
     */
    private static final BufferedImage blankTile = EngineUtilities.createImage(tileSize, tileSize, true);

    /**
     * Limit for zooming out
     */
    private static final int maxZoomOutLevels = 4;

    /**
     * Minimum gap between retry rounds for keys in failedKeys; one window for all failed tiles,
     * not one per tile.
     */
    private static final long retryCooldownMillis = 10000L;

    /**
     * Earliest time a failed tile may be retried; starts at construction time, so the first retry
     * is allowed once the clock moves past it, and each granted retry pushes it ten seconds ahead.
     */
    private AtomicLong nextRetryTime = new AtomicLong(System.currentTimeMillis());

    /**
     * Opened lazily by getTileCache; volatile so the double-checked locking there publishes a
     * fully set field to other threads.
     */
    private volatile HTreeMap<int[], byte[]> tileCache;
    /**
     * Decoded tiles keyed by tileKey strings, read by getImage callers and written by worker
     * threads, hence the synchronized wrapper; also holds scaled ancestor tiles flagged in
     * loadedKeys.
     */
    private final Map<String, BufferedImage> imageCache =
            Collections.synchronizedMap(new LRUCache<>(200, 1f, true));;

    private final BuiltInTileCache builtInCache;

    /**
     * Background loaders: one thread per processor minus one, but at least one, e.g. 8 processors
     * give 7 threads and 1 processor gives 1.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(Math.max(Runtime.getRuntime().availableProcessors() - 1, 1));


    private final ITileURLProvider tileURLProvider;

    private final SynchronizedList<IImageLoadedListener> imageLoadedListeners = new SynchronizedList<>();

    /**
     * Keys queued or running in the executor; prevents submitting the same tile twice and drives
     * isLoading.
     */
    private final Set<String> loadingKeys = ConcurrentHashMap.newKeySet();
    // keys whose cached image is a scaled parent tile, not the loaded one
    private final Set<String> loadedKeys = ConcurrentHashMap.newKeySet();
    /**
     * Keys whose last load gave no decodable image; retried only under the shared cooldown and
     * meanwhile shown from the built-in cache when it has them.
     */
    private final Set<String> failedKeys = ConcurrentHashMap.newKeySet();

    /**
     * The built-in tile cache is built from the same URL provider that drives downloads.
     */
    public TileImageProvider(ITileURLProvider tileURLProvider) {
        this.tileURLProvider = tileURLProvider;
        builtInCache = new BuiltInTileCache(tileURLProvider);
        initBlankTile();
    }

    @Override
    public final ITileURLProvider getTileURLProvider() {
        return tileURLProvider;
    }

    /**
     * Returns null for null input, for unreadable bytes and when no registered ImageIO reader
     * recognises the format, so callers treat every failure alike.
     */
    private BufferedImage decodeImage(byte[] data) {
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            try {
                return ImageIO.read(stream);
            } catch(IOException e) {
                // failed
            }
        }
        return null;
    }

    private void initBlankTile() {
        Graphics2D d = blankTile.createGraphics();
        try {
            d.setPaint(new Color(255, 255, 255, 255));
            d.fillRect(0, 0, tileSize, tileSize);
        } finally {
            d.dispose();
        }
    }

    /**
     * Drops tasks that have not started and forgets all in-flight keys so later getImage calls can
     * resubmit them; tasks already running still finish, store and publish their results.
     */
    public void cancelLoading() {
        executor.getQueue().clear();
        executor.purge();
        loadingKeys.clear();
    }

    /**
     * Get a tile from DB cache
     *
     * @return byte[] if tile is in cache, null otherwise
     */
    @Override
    public final byte[] getFromCache(int x, int y, int zoom) {
        int[] key = new int[]{x, y, zoom};

        byte[] cached = null;
        try {
            // Any failure, including one while opening the database on first use, is reported as a
            // cache miss so loadTile falls through to the network.
            cached = getTileCache().get(key);
        } catch (Throwable ex) {
            // we just failed to load a conventional cache
        }

        return cached;
    }

    @Override
    public BufferedImage getImage(int x, int y, int zoom) {
        final String cacheKey = tileKey(x, y, zoom);

        BufferedImage image = imageCache.get(cacheKey);

        // A scaled ancestor counts as missing, so it is shown but the real tile is still
        // requested.
        boolean needsLoading = image == null || loadedKeys.contains(cacheKey);

        if (needsLoading && !loadingKeys.contains(cacheKey)) {
            boolean canLoad = true;
            if (failedKeys.contains(cacheKey)) {
                long currentTimeMillis = System.currentTimeMillis();
                long retryAt = nextRetryTime.get();
                // compareAndSet lets only one caller win each cooldown window across all failed
                // keys; losers, and calls before the window opens, skip loading this time.
                canLoad = retryAt < currentTimeMillis
                        && nextRetryTime.compareAndSet(retryAt, currentTimeMillis + retryCooldownMillis);
            }
            // add returns false if another thread registered the key since the check above, which
            // keeps one task per key.
            if (canLoad && loadingKeys.add(cacheKey)) {
                executor.execute(() -> {
                    try {
                        loadTile(x, y, zoom, cacheKey);
                    } catch (Throwable ex) {
                        // ignored
                    } finally {
                        // Runs even when loadTile throws, so an error does not leave the key
                        // marked as loading.
                        loadingKeys.remove(cacheKey);
                    }
                });
            }
        }

        // With nothing cached, a cropped and enlarged ancestor is shown instead of a blank tile;
        // it is kept in imageCache and marked in loadedKeys so the real tile still replaces it
        // later.
        if (image == null) {
            // lower level image scaled
            image = getScaledParentImage(x, y, zoom);

            if (image != null) {
                // keep scaled image
                imageCache.put(cacheKey, image);

                loadedKeys.add(cacheKey);
                // Returning here skips the built-in check below, so a scaled ancestor wins over a
                // built-in tile.
                return image;
            }
        }

        // For a failed key, a decodable built-in tile replaces whatever was found, including a
        // cached image.
        if (failedKeys.contains(cacheKey)) {
            byte[] bytes = builtInCache.get(zoom, x, y);
            BufferedImage builtInImage = decodeImage(bytes);
            if (builtInImage != null) {
                image = builtInImage;
            }
        }

        if (image == null) {
            image = blankTile;
        }

        return image;
    }

    /**
     * Runs on a worker thread; bytes from the tile store are used as they are, and only freshly
     * downloaded, non-null bytes are written back.
     */
    private void loadTile(int x, int y, int zoom, String cacheKey) {
        byte[] fromCache = getFromCache(x, y, zoom);

        if (fromCache == null) {
            String tileURL = tileURLProvider.getTileURL(x, y, zoom);
            try {
                fromCache = loadImage(tileURL, GisConstants.TILE_CONNECT_TIMEOUT, GisConstants.TILE_READ_TIMEOUT);
            } catch (Exception ex) {
                handleException(ex);
            }

            if (fromCache != null) {
                storeInCache(x, y, zoom, fromCache);
            }
        }

        BufferedImage image = decodeImage(fromCache);

        if (image == null) {
            // Missing or undecodable data marks the key failed and leaves any earlier entry in
            // imageCache untouched.
            failedKeys.add(cacheKey);
        } else {
            // When a previously failed tile loads, every other failed key is cleared too, so their
            // next getImage call loads them without waiting for the cooldown.
            if(failedKeys.remove(cacheKey)) {
                failedKeys.clear();
            }
            imageCache.put(cacheKey, image);
            // Removing the scaled-ancestor flag stops getImage from requesting this tile again.
            loadedKeys.remove(cacheKey);
            loadingKeys.remove(cacheKey);
            // Listeners are called on the worker thread.
            notifyImageLoaded();
        }
    }

    @MireMexInternalAPI
    public boolean isLoading() {
        // True while any tile is queued or running.
        return !loadingKeys.isEmpty();
    }

    /**
     * Builds a tile by cropping the matching part of the nearest cached parent tile
     * (at most maxZoomOutLevels levels up) and scaling it to 256*256
     *
     * @return 256*256 tile or null if no parent tile is cached
     */
    private BufferedImage getScaledParentImage(final int x, final int y, final int zoom) {
        // Negative coordinates are not scaled and yield null.
        if (x < 0 || y < 0) {
            return null;
        }

        int w = tileSize;
        int start_x = 0;
        int start_y = 0;

        int iterations = 0;

        int level = zoom;
        // Search at most maxZoomOutLevels levels up, never below zoom 0: zoom 10 checks levels 9
        // to 6, zoom 3 checks 2 to 0, zoom 0 checks none.
        int last_level = zoom > maxZoomOutLevels ? zoom - maxZoomOutLevels : 0;

        BufferedImage image = null;
        do {
            iterations++;
            level--;

            if (level < last_level) {
                return null;
            }

            // Each level up halves the grid; bit (iterations - 1) of x says whether the child lies
            // in the right half of its parent, and adding tileSize before the shift builds the
            // offset. Example x=5, y=2, zoom=10: the first pass gives start_x=128, start_y=0,
            // w=128 inside tile 9/2/1; the second gives start_x=64, start_y=128, w=64 inside tile
            // 8/1/0.
            if ((x >> (iterations - 1)) % 2 == 1) {
                start_x += tileSize;
            }
            if ((y >> (iterations - 1)) % 2 == 1) {
                start_y += tileSize;
            }

            // size is not tileSize now
            start_x >>= 1;
            start_y >>= 1;
            w >>= 1;

            image = imageCache.get(tileKey(x >> iterations, y >> iterations, level));

        } while (image == null);

        // The w by w crop is stretched to tileSize with bilinear interpolation, e.g. 64 pixels
        // become 256.
        BufferedImage result = EngineUtilities.createImage(tileSize, tileSize, true);

        Graphics2D graphics = (Graphics2D) result.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        BufferedImage subimage = image.getSubimage(start_x, start_y, w, w);
        graphics.drawImage(subimage, 0, 0, tileSize, tileSize, null);
        graphics.dispose();
        return result;
    }



    /**
     * Format zoom/x/y, e.g. zoom 3, x 5, y 2 gives 3/5/2; used for imageCache and all three key
     * sets.
     */
    private String tileKey(int x, int y, int zoom) {
        return zoom + "/" + x + "/" + y;
    }

    private void storeInCache(int x, int y, int zoom, byte[] data) {
        int[] key = new int[]{x, y, zoom};

        try {
            // Writes only when the database accepts writes and the key is absent, committing after
            // each put; errors are swallowed and loadTile still decodes the bytes.
            if (!getDatabase().getEngine().isReadOnly() && !getTileCache().containsKey(key)) {
                getTileCache().put(key, data);
                getDatabase().commit();
            }
        } catch (Throwable ex) {
            // we just failed to save a conventional cache
        }
    }

    /**
     * Load image from URL
     * @param urlName image URL string
     * @return image bytes or null
     */
    @SneakyThrows
    public static byte[] loadImage(String urlName, int conn_timeout, int read_timeout) {
        // Null here means no connection with an OK image response was obtained.
        HttpURLConnection connection = openValidConnection(urlName, conn_timeout, read_timeout);
        if (connection == null) {
            return null;
        }

        try (InputStream in = connection.getInputStream();
             NetworkConnectionHandler ignored_handler = NetworkActivityMonitorService.createNetworkConnectionStatusMonitor()) {
            // The network monitor handler stays open only while the body is read; both resources
            // close on exit.
            return in.readAllBytes();
        } catch (IOException ex) {
            handleException(ex);
            return null;
        }
    }

    private static HttpURLConnection openValidConnection(String urlName, int conn_timeout, int read_timeout) {
        int nTry = 0;
        // Only an IOException leads to another attempt, up to maxRetries with 100 ms pauses; a
        // non-OK status or non-image content type ends the loop at once.
        while (nTry < maxRetries) {
            try {
                URL url = new URL(urlName);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(conn_timeout);
                connection.setReadTimeout(read_timeout);
                connection.setRequestProperty("User-Agent", userAgent);

                // getContentType sends the request, so timeouts and User-Agent must be set before
                // it.
                String contentType = connection.getContentType();
                boolean validResponse = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                boolean validContent = contentType != null && imageContentTypes.contains(contentType);

                if (validResponse && validContent) {
                    return connection;
                }
                connection.disconnect();
                break;
            } catch (IOException ex) {
                if(ex.getMessage() != null && ex.getMessage().contains("No PSK available")) {
                    // try to force TLS version to not use bugged PSK algorithm
                    System.setProperty("https.protocols", "TLSv1.2");
                }

                handleException(ex);
                nTry++;
                try {
                    // An interrupt, e.g. from shutdownNow in destroy, ends retrying with null.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // faster exit
                    return null;
                }
            }
        }
        return null;
    }

    private static void handleException(Exception ex) {
    }

    private void notifyImageLoaded() {
        imageLoadedListeners.forEach(IImageLoadedListener::imageLoaded);
    }

    public void addImageLoadedListener(IImageLoadedListener listener) {
        imageLoadedListeners.addSynchronized(listener);
    }

    public void removeImageLoadedListener(IImageLoadedListener listener) {
        imageLoadedListeners.removeSynchronized(listener);
    }

    private HTreeMap<int[], byte[]> getTileCache() {
        // Double-checked locking: the first caller opens the tile map named after the provider's
        // source name, and later calls read the volatile field without locking.
        if (tileCache == null) {
            synchronized (this) {
                if (tileCache == null) {
                    tileCache = MireMexMapDB.getTileCache(getDatabase(), getTileURLProvider().getSourceName());
                }
            }
        }
        return tileCache;
    }

    private DB getDatabase() {
        return MireMexMapDB.getDatabase();
    }

    @MireMexInternalAPI
    public void destroy() {
        if (!executor.isShutdown()) {
            // Interrupts running loaders and discards queued ones; a later submission from
            // getImage is then rejected by the executor with an exception.
            executor.shutdownNow();
        }
    }

}
