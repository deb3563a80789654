package com.miremex.engine.markup;

import java.io.Serializable;
import java.util.Objects;

/**
 * A cell of a {@link Storage}: the place of one agent in a {@link StorageSlot}. Cells of a slot
 * are numbered from the aisle into the depth of the rack.
 */
public class StorageCell implements Serializable {
	private static final long serialVersionUID = -1728604633542785211L;

	private final StorageSlot slot;
	private final int cell;

	/**
	 * Creates a cell of the given slot.
	 *
	 * @param slot the slot
	 * @param cell the cell index in the slot
	 */
	public StorageCell(StorageSlot slot, int cell) {
		this.slot = slot;
		this.cell = cell;
	}

	/** @return the slot this cell belongs to */
	public StorageSlot getSlot() {
		return slot;
	}

	/** @return the storage this cell belongs to */
	public Storage getStorage() {
		return slot.getStorage();
	}

	/** @return the rack index */
	public int getRack() {
		return slot.getRack();
	}

	/** @return the bay index */
	public int getBay() {
		return slot.getBay();
	}

	/** @return the shelf index */
	public int getShelf() {
		return slot.getShelf();
	}

	/** @return the cell index in the slot */
	public int getCell() {
		return cell;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof StorageCell)) {
			return false;
		}
		StorageCell other = (StorageCell) o;
		return cell == other.cell && slot.equals(other.slot);
	}

	@Override
	public int hashCode() {
		return Objects.hash(slot, cell);
	}

	@Override
	public String toString() {
		return "[" + getRack() + ", " + getBay() + ", " + getShelf() + ", " + cell + "]";
	}
}
