package com.miremex.engine.markup;

/**
 * Value a density map shows in each cell.
 */
public enum DensityMapDisplayedValue {
	DENSITY_VALUE_MEAN,
	DENSITY_VALUE_MAX
}
