/*
 * Wraps a list iterator, passing navigation and index queries through while add, set and remove
 * throw UnsupportedOperationException, so a list can be traversed in both directions without being
 * changed through it.
 */
package com.miremex.engine.internal;

import java.util.ListIterator;

/**
 * List iterator wrapper that rejects all modifications.
 */
public class UnmodifiableListIterator<E> implements ListIterator<E>
{

  /**
   * Position state lives in the wrapped iterator, so moving either one moves both.
   */
  private final ListIterator<E> iterator;

  public UnmodifiableListIterator(ListIterator<E> iterator)
  {
    this.iterator = iterator;
  }

  public boolean hasNext()
  {
    return iterator.hasNext();
  }

  public E next()
  {
    return iterator.next();
  }

  public boolean hasPrevious()
  {
    return iterator.hasPrevious();
  }

  public int nextIndex()
  {
    return iterator.nextIndex();
  }

  public E previous()
  {
    return iterator.previous();
  }

  public int previousIndex()
  {
    return iterator.previousIndex();
  }

  public void add(E element)
  {
    throw new UnsupportedOperationException(Messages.UNSUPPORTED_MODIFICATION);
  }

  public void set(E element)
  {
    throw new UnsupportedOperationException(Messages.UNSUPPORTED_MODIFICATION);
  }

  public void remove()
  {
    throw new UnsupportedOperationException(Messages.UNSUPPORTED_MODIFICATION);
  }

}
