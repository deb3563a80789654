package com.miremex.engine.internal;

import java.util.Iterator;

/**
 * Iterator that can be closed.
 */
public interface ChangeAwareIterator<E> extends Iterator<E>
{
  public void close();
}
