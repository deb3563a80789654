package com.miremex.engine.internal;

/**
 * The engine's edition token as the snapshot writer reads it.
 */
public interface ModelVMethods
{
  /**
   * @return the number of agent type flags the token carries
   */
  int getTypeCount();
}
