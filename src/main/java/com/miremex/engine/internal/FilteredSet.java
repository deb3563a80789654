/*
 * Narrows the filtered view to sets by taking a Set source, so the filtered elements stay
 * distinct.
 */
package com.miremex.engine.internal;

import java.io.Serializable;
import java.util.Set;

/**
 * Read-only filtered view of a set.
 */
public abstract class FilteredSet<E> extends FilteredCollection<E> implements Serializable, Set<E>
{
  private static final long serialVersionUID = 8835844364289977023L;

  public FilteredSet(Set<?> set) {
    super(set);
  }

  public FilteredSet(Set<?> set, Class<?> elemClass) {
    super(set, elemClass);
  }

}
