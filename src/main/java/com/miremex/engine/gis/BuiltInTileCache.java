/*
 * Loads map tiles once from a serialized file in the built-in tile cache folder, named after the
 * URL provider's source name, and serves them from memory by zoom and tile indices.
 * Deserialization accepts only HashMap, LinkedHashMap, String and byte[]. Any other class, a
 * missing file or a read error leaves the cache empty.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexRuntimePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@MireMexInternalAPI
public class BuiltInTileCache {
    private static final long serialVersionUID = -8080156896774773208L;
    private transient Map<String, byte[]> tileCache;
    private final ITileURLProvider urlProvider;

    public BuiltInTileCache(ITileURLProvider urlProvider) {
        this.urlProvider = urlProvider;
        loadCache(urlProvider);
    }
    
    /**
     * Keys have the form zoom_x_y, e.g. zoom 3, x 4, y 2 looks up "3_4_2"; an absent tile gives
     * null.
     */
    public byte[] get(int zoom, int x, int y) {
        return tileCache.get(zoom + "_" + x + "_" + y);
    }

    /**
     * Reloads from disk and ignores the stream it is given.
     */
    private void restoreCache(ObjectInputStream oin) throws IOException, ClassNotFoundException {
        loadCache(this.urlProvider);
    }

    private void loadCache(ITileURLProvider urlProvider) {
        tileCache = new HashMap<>();
        String basePath = MireMexRuntimePreferences.getBuiltInTileCachePath();
        // A separator is inserted only if the base path does not already end with one.
        String name = basePath + (basePath.endsWith(File.separator) ? "" : File.separator) + urlProvider.getSourceName();
        try {
            File file = new File(name);
            if (file.exists()) {
                try (ObjectInputStream oin = new ObjectInputStream(new FileInputStream(file)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isTileCacheClass(desc.getName())) {
                            // InvalidClassException is an IOException, so the catch below swallows
                            // it and the cache stays empty.
                            throw new InvalidClassException(desc.getName(), "Unexpected class in tile cache");
                        }
                        return super.resolveClass(desc);
                    }
                }) {
                    // The map is filled only after readObject completes, so a failure partway
                    // leaves it empty.
                    tileCache.putAll((Map<String, byte[]>) oin.readObject());
                }
            }
        } catch (IOException e) {

        } catch (ClassNotFoundException e) {
            // Only the message is kept; the cause is not chained.
            throw new RuntimeException(e.getLocalizedMessage());
        } catch (AccessControlException e) {
            // do nothing
        }
    }

    private static boolean isTileCacheClass(String className) {
        return HashMap.class.getName().equals(className)
                || LinkedHashMap.class.getName().equals(className)
                || String.class.getName().equals(className)
                || byte[].class.getName().equals(className);
    }
}
