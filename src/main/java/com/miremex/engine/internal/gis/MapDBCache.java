package com.miremex.engine.internal.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.DoubleArrayCache;

import java.util.Map;
import java.util.function.Supplier;

import org.mapdb.DB;

/**
 * A cache kept in a map of the engine's MapDB database. The database and the map are opened on
 * first use; when they cannot be opened or read, the cache holds nothing and the callers compute
 * their values again.
 *
 * @param <K> key type
 * @param <V> value type
 */
@MireMexInternalAPI
public class MapDBCache<K, V> implements DoubleArrayCache<K, V> {

	private final Supplier<DB> database;
	private final Supplier<? extends Map<K, V>> map;

	/**
	 * @param database gives the database
	 * @param map gives the map of the database that holds the cache
	 */
	public MapDBCache(Supplier<DB> database, Supplier<? extends Map<K, V>> map) {
		this.database = database;
		this.map = map;
	}

	/**
	 * Returns the cached value, or null when there is none or the cache cannot be read
	 */
	@Override
	public V get(K key) {
		try {
			return map.get().get(key);
		} catch (Throwable e) {
			// no cache available
			return null;
		}
	}

	/**
	 * Stores the value and commits, unless the database is read-only; failures are ignored.
	 */
	@Override
	public void put(K key, V value) {
		try {
			DB db = database.get();
			if (!db.getEngine().isReadOnly()) {
				map.get().put(key, value);
				db.commit();
			}
		} catch (Throwable e) {
			// the value is simply not cached
		}
	}
}
