package com.miremex.engine;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited capacity that drops its eldest entry when it grows beyond the capacity (in
 * access order: the least recently used entry; in insertion order: the oldest).
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 8380286545123652406L;

    private final int capacity;

    /**
     * Creates a cache that keeps the most recently used entries
     */
    public LRUCache(int capacity) {
        this(capacity, 0.75f, true);
    }

    /**
     * Creates a cache
     * @param accessOrder true to drop the least recently used entry, false to drop the oldest
     */
    public LRUCache(int capacity, float loadFactor, boolean accessOrder) {
        super(Math.max(16, (int) (capacity / loadFactor) + 1), loadFactor, accessOrder);
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
