package com.miremex.engine.presentation;

/**
 * Receives the progress of a long operation.
 */
public interface ProgressConsumer
{
  /**
   * @param percent the progress, 0..100
   */
  void setProgress(int percent);

  /**
   * @param message the text describing the current step
   */
  void setMessage(String message);
}
