/*
 * Colour schemes for density maps, each flagged as a gradient or not; only CUSTOM is not.
 */
package com.miremex.engine.markup;

/**
 * Color scheme for density maps
 */
public enum DensityMapColorScheme {
  CUSTOM(false),
  LINEAR(true),
  LOGARITHMIC(true);

  private boolean gradient;

  private DensityMapColorScheme(boolean gradient) {
    this.gradient = gradient;
  }

  boolean isGradient() {
    return gradient;
  }
}
