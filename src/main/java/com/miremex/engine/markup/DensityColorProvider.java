package com.miremex.engine.markup;

import java.awt.Color;

/**
 * Gives the colors of density values for the custom color scheme of a density map.
 */
public interface DensityColorProvider {

	/**
	 * Returns the color of the given density, used with {@link DensityMapColorScheme#CUSTOM}.
	 *
	 * @param density the density
	 * @return the color
	 */
	Color customColor(double density);
}
