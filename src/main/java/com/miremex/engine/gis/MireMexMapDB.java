/*
 * Opens one process-wide MapDB file database and hands out named maps inside it for use as GIS
 * caches. Tiles are keyed by int arrays, routes and distances by coordinate arrays, and Nominatim
 * search results sit in a tree map. The shared database is created lazily by the nested holder on
 * the first getDatabase call, in a folder from the CacheDirectory_xjal system property or a
 * relative cache folder. Each getter opens the named map if it exists and creates it otherwise.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.io.File;
import java.util.List;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.HTreeMap;
import org.mapdb.Hasher;
import org.mapdb.Serializer;

@MireMexInternalAPI
public class MireMexMapDB {
    static final boolean verbose = false;
    public static final String databaseFolder = "cache";
    public static final String databaseName = "giscache";
    public static final String nominatimSearchCache = "NominatimSearchCache";
    public static final String CACHE_PATH = "CacheDirectory_xjal";
    
    public static DB getDatabase() {
        return DatabaseHolder.database;
    }
    
    /**
     * Creates the directory tree if needed and opens the giscache file inside it, which is closed
     * automatically at JVM shutdown.
     */
    public static DB createDB(File rootDir) {
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        
        File dbFile = new File(rootDir, databaseName);
        try {
            return DBMaker.newFileDB(dbFile)
                            .closeOnJvmShutdown()
                            .encryptionEnable("ENCRYPTION_PASSWORD_PLACEHOLDER")
                            .make();
        } catch (Error e) {
            // fall back to read-only access if the database cannot be opened for writing
            return DBMaker.newFileDB(dbFile)
                            .closeOnJvmShutdown()
                            .encryptionEnable("ENCRYPTION_PASSWORD_PLACEHOLDER")
                            .readOnly()
                            .make();
        }
    }
    
    /**
     * The INT_ARRAY hasher hashes by array contents, so equal key arrays built in different calls
     * find the same entry; counterEnable keeps a size count.
     */
    public static HTreeMap<int[], byte[]> getTileCache(DB database, String id) {
        return database.createHashMap(id)
                        .hasher(Hasher.INT_ARRAY)
                        .keySerializer(Serializer.INT_ARRAY)
                        .valueSerializer(Serializer.BYTE_ARRAY)
                        .counterEnable()
                        .makeOrGet();
    }
    
    /**
     * A tree map whose values are stored outside the B-tree nodes, keyed by three flags, an
     * integer and a string.
     */
    public static BTreeMap<Fun.Tuple5<Boolean, Boolean, Boolean, Integer, String>, List<GISMarkupDescriptor>> getNominatimSearchCache(DB database) {
        return database.createTreeMap(nominatimSearchCache)
                        .valuesOutsideNodesEnable()
                        .keySerializer(
                                new BTreeKeySerializer.Tuple5KeySerializer(null, null, null, null, null, null, null,
                                        null, null))
                        .counterEnable()
                        .makeOrGet();
    }
    
    /**
     * Route and distance caches share one layout, so their ids must differ or both calls return
     * the same map.
     */
    public static HTreeMap<double[], double[]> getRouteCache(DB database, String id) {
        return database.createHashMap(id)
                        .hasher(Hasher.DOUBLE_ARRAY)
                        .keySerializer(Serializer.DOUBLE_ARRAY)
                        .valueSerializer(Serializer.DOUBLE_ARRAY)
                        .counterEnable()
                        .makeOrGet();
    }
    
    /**
     * The route providers store values here as {time in ms, distance}.
     */
    public static HTreeMap<double[], double[]> getDistanceCache(DB database, String id) {
        return database.createHashMap(id)
                        .hasher(Hasher.DOUBLE_ARRAY)
                        .keySerializer(Serializer.DOUBLE_ARRAY)
                        .valueSerializer(Serializer.DOUBLE_ARRAY)
                        .counterEnable()
                        .makeOrGet();
    }
    
    
    /**
     * JVM class initialization runs the static block once, on first access, and makes its result
     * visible to all threads.
     */
    private static class DatabaseHolder {
        
        private static final DB database;
        
        static {
            String caheBaseFolderName = System.getProperty(CACHE_PATH);
            if ((caheBaseFolderName != null) && !caheBaseFolderName.isEmpty()) {
                // Appends a separator so the cache folder is joined as a child, e.g. /tmp/x
                // becomes /tmp/x/cache.
                if (!caheBaseFolderName.endsWith(File.separator)) {
                    caheBaseFolderName += File.separator;
                }
            } else {
                // Without the property, the folder is cache, relative to the working directory.
                caheBaseFolderName = "";
            }
            
            database = createDB(new File(caheBaseFolderName + databaseFolder));
        }
    }
}
