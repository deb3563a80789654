package com.miremex.engine.presentation;

/**
 * The horizontal alignment of a text relative to its position.
 */
public enum TextAlignment
{
  ALIGNMENT_LEFT,
  ALIGNMENT_CENTER,
  ALIGNMENT_RIGHT
}
