package com.miremex.engine.internal;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that threads change and walk at the same time. Each change copies the list,
 * so a walk sees the elements as they were when it began.
 */
public class SynchronizedList<E> extends CopyOnWriteArrayList<E>
{
  private static final long serialVersionUID = 1L;

  public SynchronizedList()
  {
  }

  /**
   * Adds the element unless the list already holds it.
   */
  public void addSynchronized(E element)
  {
    addIfAbsent(element);
  }

  /**
   * Removes the element if the list holds it.
   *
   * @return whether the list held it
   */
  public boolean removeSynchronized(Object element)
  {
    return remove(element);
  }

  /**
   * Removes all elements.
   */
  public void clearSynchronized()
  {
    clear();
  }
}
