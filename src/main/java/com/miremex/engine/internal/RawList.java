/*
 * Holds distinct non-null objects in an array that add and remove replace with a new copy under
 * the instance lock, so readers can take the volatile array without locking. Distinctness uses
 * equals or identity, depending on the mode chosen at construction.
 */
package com.miremex.engine.internal;

import java.io.Serializable;

/**
 * Lightweight list of distinct objects stored in an array that is replaced on every change
 */
public class RawList implements Serializable
{
  private static final long serialVersionUID = -8950317069834366659L;

  private static final Object[] EMPTY_ARRAY = new Object[0];
  
  public static final int VALUE_EQUALITY = 0;
  public static final int IDENTITY_MODE = 1;
  
  private final boolean identityMode;
  
  /** Volatile for lock-free traversal */
  private volatile Object[] items;

  public RawList()
  {
    this(VALUE_EQUALITY);
  }

  /**
   * Only VALUE_EQUALITY or IDENTITY_MODE is accepted; any other mode throws
   * IllegalArgumentException.
   */
  public RawList(int mode)
  {
    items = EMPTY_ARRAY;
    if (mode == VALUE_EQUALITY || mode == IDENTITY_MODE)
      identityMode = mode == IDENTITY_MODE;
    else
      throw new IllegalArgumentException();
  }
  
  public synchronized void add(Object item)
  {
    if (item == null)
      throw new IllegalArgumentException();
    int size = items.length;
    for (int i = 0; i < size; i++)
    {
      Object otherItem = items[i];
      if (identityMode ? item == otherItem : item.equals(otherItem))
        return;
    }
    // A duplicate returns early in the loop above, so an existing item is never added twice.
    Object[] newItems = new Object[size + 1];
    System.arraycopy(items, 0, newItems, 0, size);
    newItems[size] = item;
    items = newItems;
  }
  
  /**
   * Returns the live array without copying, so callers must not write to it; later changes replace
   * the array rather than alter it.
   */
  public Object[] toArray()
  {
    return items;
  }
  
  public boolean isEmpty()
  {
    return items.length == 0;
  }
  
  public synchronized void remove(Object item)
  {
    if (item == null)
      throw new IllegalArgumentException();
    int size = items.length;
    for (int i = 0; i < size; i++)
    {
      Object otherItem = items[i];
      if (identityMode ? item == otherItem : item.equals(otherItem))
      {
        if (size == 1)
          items = EMPTY_ARRAY;
        else
        {
          // Copies the elements on either side of index i; for example, removing b from [a, b, c]
          // copies [a] and then [c] into [a, c].
          Object[] newItems = new Object[size - 1];
          System.arraycopy(items, 0, newItems, 0, i);
          System.arraycopy(items, i + 1, newItems, i, size - i - 1);
          items = newItems;
        }
        return;
      }
    }
    return;
  }
  
  public int size()
  {
    return items.length;
  }
  
  public synchronized void clear()
  {
    items = EMPTY_ARRAY;
  }
  
}
