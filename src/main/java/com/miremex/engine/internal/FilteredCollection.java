/*
 * Presents a read-only view of the source collection's elements that are instances of an element
 * class and pass the accept hook. The matching count is taken once at construction and size
 * returns that count, while contains and iteration consult the source each time. Iteration uses an
 * inner iterator that keeps the next matching element fetched ahead. All mutating methods throw
 * UnsupportedOperationException.
 */
package com.miremex.engine.internal;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class FilteredCollection<E> implements Serializable, Collection<E>
{

  private static final long serialVersionUID = -3892234568482134938L;
  private Collection<?> src;
  private int size;
  private Class<?> elemClass;
  
  
  public FilteredCollection(Collection<?> src) {
    this(src, null);
  }
  
  public FilteredCollection(Collection<?> src, Class<?> elemClass) 
  {  
    if (src == null) throw new NullPointerException();
    this.src = src;
    
    // Without an explicit class, uses the first type argument of the direct generic superclass, so
    // a subclass must extend with a concrete class argument; otherwise the casts fail.
    this.elemClass = elemClass != null ? elemClass:
      (Class<?>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
      
    for (Object elem:src)
      if (matches(elem))
        size++;
  }

  /**
   * Subclasses override this to narrow the filter; it only receives elements already known to be
   * instances of elemClass.
   */
  protected boolean accept(E elem) // Override me
  {
    return true;
  }
  
  private boolean matches(Object elem) {
    if (elemClass.isInstance(elem) && accept((E)elem))
      return true;
    return false;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public boolean contains(Object elem) 
  {      
    // Both checks are needed, so that a source element outside the filter is not reported as
    // contained.
    if (matches(elem) && src.contains(elem))
      return true;
    else return false;
  }

  public Object[] toArray() {
    return toArray(new Object[size()]);
  }

  public <T>T[] toArray(T[] dst) 
  {
    Collection<T> filterColl = new ArrayList<T>(size());
    for (Object t:this)
      if (matches(t))
        filterColl.add((T)t);
    return filterColl.toArray(dst);
  }

  public Iterator<E> iterator() {
    return new FilteredIterator<E>();
  }

  public boolean containsAll(Collection<?> collection) {
    for (Object elem:collection)
      if (!contains(elem))
        return false;
    return true;
  }
  
  public boolean add(E elem) {
    throw new UnsupportedOperationException();
  }

  public boolean remove(Object elem) {
    throw new UnsupportedOperationException();
  }

  public boolean addAll(Collection<? extends E> collection) {
    throw new UnsupportedOperationException();
  }

  public boolean removeAll(Collection<?> collection) {
    throw new UnsupportedOperationException();
  }

  public boolean retainAll(Collection<?> collection) {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    throw new UnsupportedOperationException();
  }

  public String toString() {
    Iterator<E> it = iterator();
    if (! it.hasNext())
      return "[]";
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;) 
    {
      E e = it.next();
      sb.append(e == this ? "(this Collection)" : e);
      if (! it.hasNext())
        return sb.append(']').toString();
      sb.append(", ");
    }
  }

  private class FilteredIterator<T> implements Iterator<T>
  {
    private Object next;
    private boolean hasNextElement = false;
    private Iterator<?> itr;

    /**
     * Advances to the first match so that hasNext can answer without consuming the source.
     */
    FilteredIterator() {
      itr = src.iterator(); 
      while (itr.hasNext())
      {
        next = itr.next();
        if (matches(next))
        {
          hasNextElement = true;
          break;
        }
      }
    }

    public boolean hasNext() {
      return hasNextElement;
    }
    
    public T next() 
    {
      // Returns the prefetched element, then scans ahead to the next match, clearing
      // hasNextElement when the source runs out.
      Object ret = next;
      while (true)
      {
        if (itr.hasNext())
          next = itr.next();
        else
        {
          hasNextElement = false;
          break;
        }
        if (matches(next))
          break;
      }
      return (T)ret;
    }
    
    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  }
  
}
