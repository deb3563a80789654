package com.miremex.engine.markup;

import java.io.Serializable;
import java.util.Objects;

/**
 * Location of a cell in a {@link PalletRack}: row, cell along the row, level and position in the
 * depth of the cell.
 */
public class PalletRackLocation implements Serializable {
	private static final long serialVersionUID = 7410223095233307816L;

	/** The pallet rack row number. */
	public final int row;
	/** The cell number along the row. */
	public final int cell;
	/** The level number. */
	public final int level;
	/** The position in the depth of the cell, from the aisle. */
	public final int deepPosition;

	/**
	 * Creates a location.
	 *
	 * @param row the row number
	 * @param cell the cell number
	 * @param level the level number
	 * @param deepPosition the position in the depth of the cell
	 */
	public PalletRackLocation(int row, int cell, int level, int deepPosition) {
		this.row = row;
		this.cell = cell;
		this.level = level;
		this.deepPosition = deepPosition;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PalletRackLocation)) {
			return false;
		}
		PalletRackLocation other = (PalletRackLocation) o;
		return row == other.row && cell == other.cell && level == other.level && deepPosition == other.deepPosition;
	}

	@Override
	public int hashCode() {
		return Objects.hash(row, cell, level, deepPosition);
	}

	@Override
	public String toString() {
		return "[row " + row + ", cell " + cell + ", level " + level + ", deep " + deepPosition + "]";
	}
}
