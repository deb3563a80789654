package com.miremex.engine.internal;

/**
 * An object whose owner is not serialized with it and is set again after it is read back.
 */
public interface OwnerRestorable
{
  /**
   * Sets the owner again after deserialization.
   *
   * @param owner the object that owns this one
   */
  void restoreOwner(Object owner);
}
