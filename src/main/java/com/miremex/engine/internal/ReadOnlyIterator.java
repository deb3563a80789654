/*
 * Wraps another iterator so callers can walk its elements but never remove one; hasNext and next
 * pass straight to the delegate, and remove always throws.
 */
package com.miremex.engine.internal;

import java.util.Iterator;

/**
 * Iterator over another iterator's elements that refuses {@link #remove()}.
 */
public class ReadOnlyIterator<E> implements Iterator<E>
{
  private final Iterator<? extends E> delegate;

  /**
   * The delegate is kept as given, not copied.
   */
  public ReadOnlyIterator(Iterator<? extends E> delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public boolean hasNext()
  {
    return delegate.hasNext();
  }

  @Override
  public E next()
  {
    return delegate.next();
  }

  /**
   * @throws UnsupportedOperationException always
   */
  @Override
  public void remove()
  {
    throw new UnsupportedOperationException(Messages.READ_ONLY_ERROR);
  }
}
