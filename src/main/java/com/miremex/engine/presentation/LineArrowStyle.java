package com.miremex.engine.presentation;

/**
 * The style of an arrow at an end of a line.
 */
public enum LineArrowStyle
{
  /** No arrow. */
  ARROW_NONE,
  /** A filled arrow head. */
  ARROW_FILLED
}
