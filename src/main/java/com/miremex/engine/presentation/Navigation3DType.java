package com.miremex.engine.presentation;

/**
 * How the user may move the camera of a 3D window.
 */
public enum Navigation3DType
{
  /** The camera does not move. */
  WINDOW_3D_NAVIGATION_NONE,
  /** The camera moves and turns freely. */
  WINDOW_3D_NAVIGATION_FULL,
  /** The camera moves freely but stays above the ground (z &gt;= 0). */
  WINDOW_3D_NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO,
  /** The camera only turns. */
  WINDOW_3D_NAVIGATION_ROTATION_ONLY
}
