package com.miremex.engine.internal;

/**
 * An action that can be cancelled before it happens.
 */
public interface Cancellable
{
  /**
   * Cancels the action.
   */
  void cancel();
}
