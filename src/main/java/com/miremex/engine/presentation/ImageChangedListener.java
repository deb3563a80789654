package com.miremex.engine.presentation;

/**
 * Listener notified when the image of a shape (a GIS map) changes.
 */
@FunctionalInterface
public interface ImageChangedListener
{
  void imageChanged();
}
