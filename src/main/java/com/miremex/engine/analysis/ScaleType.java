package com.miremex.engine.analysis;

/**
 * The scale of a chart axis.
 */
public enum ScaleType {
	/** The range follows the data. */
	SCALE_AUTO,
	/** The range follows the data and always includes 0. */
	SCALE_AUTO_FROM_0,
	/** The range is fixed. */
	SCALE_FIXED,
	/** The values are shown as percentages of their total (stack charts). */
	SCALE_100_PERCENT
}
