package com.miremex.engine.markup;

import java.awt.Color;
import java.io.Serializable;

/**
 * Colours the grid of a prepared {@link DensityMap}: each cell gets the color of the value its
 * data storage holds for it. The colors are recomputed when the map's colors change and dropped
 * while the map is hidden.
 */
class DensityMapAnimator implements CurveCallbacks, Serializable {
	private static final long serialVersionUID = -4512876066327004417L;

	private final DensityMap map;
	private final double cellWidth;
	private final double cellHeight;
	/** Model time (seconds) at which the map started collecting data. */
	private final double startTime;
	private boolean hidden;
	/** Cell colors indexed as [column][row], null while hidden. */
	private Color[][] colors;

	DensityMapAnimator(DensityMap map, double cellWidth, double cellHeight, double startTime, boolean hidden) {
		this.map = map;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.startTime = startTime;
		this.hidden = hidden;
		if (!hidden) {
			recolor();
		}
	}

	/**
	 * The colors of the map have changed: recomputes the cell colors.
	 */
	@Override
	public void onPathChanged() {
		if (!hidden) {
			recolor();
		}
	}

	/**
	 * The map is shown again: recomputes the cell colors.
	 */
	@Override
	public void onPathReset() {
		hidden = false;
		recolor();
	}

	/**
	 * The map is hidden: drops the cell colors.
	 */
	@Override
	public void onPathUpdated() {
		hidden = true;
		colors = null;
	}

	/**
	 * Recomputes the color of every cell from the value its data storage holds.
	 */
	private void recolor() {
		DensityMapGridDataStorage storage = (DensityMapGridDataStorage) map.getDataStorage();
		Color[][] result = new Color[storage.columns][storage.rows];
		for (int i = 0; i < storage.columns; i++) {
			for (int j = 0; j < storage.rows; j++) {
				result[i][j] = map.getColor(storage.getValue(i, j));
			}
		}
		colors = result;
	}

	/**
	 * Returns the current color of the given cell (recomputed), or <code>null</code> while the map
	 * is hidden.
	 */
	Color getCellColor(int column, int row) {
		if (hidden) {
			return null;
		}
		recolor();
		return colors[column][row];
	}

}
