/*
 * Tracks soft references in an identity map whose values are strong references to the referents
 * only while pinned. Pinning is counted, and only the first pin and the matching last unpin walk
 * the map.
 */
package com.miremex.engine.internal;

import java.lang.ref.SoftReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of soft references whose referents can be pinned in memory.
 */
@Deprecated
public class ObjectRegistry<T>
{
  
  private final Map<SoftReference<T>, T> referents = new IdentityHashMap<SoftReference<T>, T>(); // sync whenever access
  private int pinCount = 0;
  
  public synchronized void register(SoftReference<T> referent)
  {
    // An already-cleared reference is not registered; while pinned, the new entry gets a strong
    // value at once.
    T realReferent = referent.get();
    if (realReferent != null)
      referents.put(referent, pinCount > 0 ? realReferent : null);
  }
  
  public synchronized void unregister(SoftReference<T> referent)
  {
    referents.remove(referent);
  }
  
  public synchronized void pin()
  {
    pinCount++;
    if (pinCount > 1)
      return;
    Iterator<Map.Entry<SoftReference<T>, T>> it = referents.entrySet().iterator();
    T realReferent;
    while (it.hasNext())
    {
      Map.Entry<SoftReference<T>, T> entry = it.next();
      realReferent = entry.getKey().get();
      if (realReferent != null)
        entry.setValue(realReferent);
      else
        it.remove();
    }
  }
  
  public synchronized void unpin()
  {
    pinCount--;
    if (pinCount > 0)
      return;
    Iterator<Map.Entry<SoftReference<T>, T>> it = referents.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<SoftReference<T>, T> entry = it.next();
      // Each entry must hold a strong value and a live referent at this point, or an
      // IllegalStateException is thrown; calling unpin more times than pin reaches this with null
      // values.
      if (entry.getValue() != null && entry.getKey().get() != null)
        entry.setValue(null);
      else
        throw new IllegalStateException();
    }
  }
}
