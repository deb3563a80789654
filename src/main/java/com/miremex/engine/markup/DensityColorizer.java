package com.miremex.engine.markup;

import java.awt.Color;
import java.io.Serializable;

/**
 * Converts densities of a {@link DensityMap} to colors: gradient schemes run from blue at zero
 * density through green and yellow to red at the critical density; the custom scheme asks
 * {@link #computeCustomColor(double)}.
 */
class DensityColorizer implements Serializable {
	private static final long serialVersionUID = 2675106128823458790L;

	/** Hue of zero density (blue); the critical density has hue 0 (red). */
	private static final float HUE_OF_ZERO = 2f / 3;

	private final DensityMap map;
	private double transparency = 0.5;
	private DensityMapColorScheme colorScheme = DensityMapColorScheme.LINEAR;
	private double criticalDensity = 1.8;

	DensityColorizer(DensityMap map) {
		this.map = map;
	}

	/**
	 * Returns the color of the given density in the custom color scheme: the one the density map
	 * gives.
	 */
	Color computeCustomColor(double density) {
		return map.customColor(density);
	}

	double getTransparency() {
		return transparency;
	}

	void setTransparency(double transparency) {
		this.transparency = transparency;
	}

	DensityMapColorScheme getColorScheme() {
		return colorScheme;
	}

	void setColorScheme(DensityMapColorScheme colorScheme) {
		this.colorScheme = colorScheme;
	}

	double getCriticalDensity() {
		return criticalDensity;
	}

	void setCriticalDensity(double criticalDensity) {
		this.criticalDensity = criticalDensity;
	}

	/**
	 * Returns the color of the given density. Zero (or no) density is fully transparent; other
	 * gradient colors have the alpha given by the transparency.
	 */
	Color getColor(double density) {
		if (!colorScheme.isGradient()) {
			return computeCustomColor(density);
		}
		if (!(density > 0)) {
			return new Color(0, 0, 0, 0);
		}
		double fraction;
		if (colorScheme == DensityMapColorScheme.LOGARITHMIC) {
			fraction = Math.log1p(density) / Math.log1p(criticalDensity);
		} else {
			fraction = density / criticalDensity;
		}
		// a zero critical density makes every positive density critical
		if (!(fraction < 1)) {
			fraction = 1;
		}
		Color c = Color.getHSBColor((float) (1 - fraction) * HUE_OF_ZERO, 1f, 1f);
		int alpha = (int) Math.round((1 - transparency) * 255);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(1, Math.min(255, alpha)));
	}
}
