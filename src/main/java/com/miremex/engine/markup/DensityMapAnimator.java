package com.miremex.engine.markup;

import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Sends the grid of a prepared {@link DensityMap} to the client: the value its data storage holds
 * for each cell, which the client colours by the color stops the map sends. The values are sent
 * when they change and dropped while the map is hidden.
 */
class DensityMapAnimator implements CurveCallbacks, Serializable {
	private static final long serialVersionUID = -4512876066327004417L;

	private final DensityMap map;
	private final double cellWidth;
	private final double cellHeight;
	/** Model time (seconds) at which the map started collecting data. */
	private final double startTime;
	private boolean hidden;
	/** Cell values as last sent to the client, row by row; empty while hidden. */
	private String cells = "";

	DensityMapAnimator(DensityMap map, double cellWidth, double cellHeight, double startTime, boolean hidden) {
		this.map = map;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.startTime = startTime;
		this.hidden = hidden;
	}

	/**
	 * The colors of the map have changed: the client recolours the cells by the new color stops.
	 */
	@Override
	public void onColorsChanged() {
	}

	/**
	 * The map is shown again: the cell values are sent with the next update.
	 */
	@Override
	public void onShown() {
		hidden = false;
	}

	/**
	 * The map is hidden: no cell values are sent with the next update.
	 */
	@Override
	public void onHidden() {
		hidden = true;
	}

	/**
	 * Adds the column count and the cell values (row by row, separated by spaces) when they differ
	 * from the ones last sent or the client element is created.
	 */
	void collectSvgAttributes(List<String> names, List<String> values) {
		DensityMapGridDataStorage storage = (DensityMapGridDataStorage) map.getDataStorage();
		StringBuilder result = new StringBuilder();
		for (int j = 0; j < storage.rows && !hidden; j++) {
			for (int i = 0; i < storage.columns; i++) {
				result.append(SVGUtils.svgNumberFormat(storage.getValue(i, j))).append(' ');
			}
		}
		if (result.toString().equals(cells) && map.getSVGId() != 0) {
			return;
		}
		cells = result.toString();
		DefaultStyles.appendProperty(names, values, "columns", storage.columns);
		DefaultStyles.appendTextProperty(names, values, "cells", cells);
	}

}
