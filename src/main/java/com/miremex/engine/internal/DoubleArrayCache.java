/*
 * Cache interface whose default get returns null and put does nothing.
 */
package com.miremex.engine.internal;

public interface DoubleArrayCache<Key, Value> {
  default Value get(Key key) {return null;}
  default void put(Key key, Value value) {}
}
