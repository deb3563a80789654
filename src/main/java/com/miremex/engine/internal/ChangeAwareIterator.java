package com.miremex.engine.internal;

import java.util.Iterator;

/**
 * Iterator that stays aware of changes to its collection until it is released.
 */
public interface ChangeAwareIterator<E> extends Iterator<E>
{
  public void release();
}
