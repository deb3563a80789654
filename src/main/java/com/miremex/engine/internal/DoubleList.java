/*
 * Stores doubles in an array that grows by about half when full, keeping the used count separate
 * from the array length.
 */
package com.miremex.engine.internal;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable list of primitive doubles.
 */
public class DoubleList implements Serializable
{
  private static final long serialVersionUID = -1418539282564717989L;
  
  private double[] data = null;
  private int size = 0;

  public DoubleList()
  {
    this(10); // default
  }
  
  public DoubleList(int capacity)
  {
    if (capacity < 0)
    {
        throw new IllegalArgumentException("capacity " + capacity);
    }
    data = new double[capacity];
    size = 0;
  }
  
  public double get(int index)
  {
    checkIndex(index);
    return data[index];
  }
  
  public int size()
  {
    return size;
  }
  
  public void add(double val)
  {
    checkPositionIndex(size);
    ensureCapacity(size + 1);
    data[size++] = val;
  }
  
  public void ensureCapacity(int minCapacity)
  {
    if (minCapacity > data.length) 
    {
 
      // Grows to 1.5 times the length plus one, or to minCapacity if that is larger; for example,
      // length 10 becomes 16 and length 0 becomes 1.
      int newCapacity = (data.length * 3) / 2 + 1; // at least
      double[] oldData = data;
      data = new double[newCapacity < minCapacity ? minCapacity : newCapacity];
      System.arraycopy(oldData, 0, data, 0, size);
    }
  }
  
  public void trimToSize()
  {
    if (size < data.length)
      data = toArray();
  }
  
  /**
   * Returns a copy holding only the used slots, so changes to it do not affect the list;
   * trimToSize relies on this to shrink the array.
   */
  public double[] toArray()
  {
    return Arrays.copyOf(data, size);
  }

  private final void checkIndex(int index)
  {
    if (index < 0 || index >= size)
        throw new IndexOutOfBoundsException("Should be at least 0 and less than " + size + ", found " + index);
  }    
  
  private final void checkPositionIndex(int index)
  {
    if (index < 0 || index > size)
        throw new IndexOutOfBoundsException("Should be at least 0 and at most " + size + ", found " + index);
  }
}
