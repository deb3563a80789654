/*
 * Wraps one mutable value that starts as null by default; the public field and the accessors read
 * and write the same field.
 */
package com.miremex.engine.internal;

/**
 * Mutable holder of a single value.
 */
public class ValueHolder<T> 
{
  
  public T value;
  
  public ValueHolder(T value) 
  {
    super();
    this.value = value;
  }

  public ValueHolder() 
  {
    this(null);
  }

  final public T getValue()
  {
    return value;
  }

  final public void setValue(T value)
  {
    this.value = value;
  }
  
}
