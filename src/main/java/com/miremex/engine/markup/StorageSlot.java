package com.miremex.engine.markup;

import java.io.Serializable;
import java.util.Objects;

/**
 * A slot of a {@link Storage}: the place at the given rack, bay and shelf, which holds one or more
 * cells (more than one in deep racks).
 */
public class StorageSlot implements Serializable {
	private static final long serialVersionUID = 4061541723330473862L;

	private final Storage storage;
	private final int rack;
	private final int bay;
	private final int shelf;

	/**
	 * Creates a slot of the given storage.
	 *
	 * @param storage the storage
	 * @param rack the rack index
	 * @param bay the bay index
	 * @param shelf the shelf index
	 */
	public StorageSlot(Storage storage, int rack, int bay, int shelf) {
		this.storage = storage;
		this.rack = rack;
		this.bay = bay;
		this.shelf = shelf;
	}

	/** @return the storage this slot belongs to */
	public Storage getStorage() {
		return storage;
	}

	/** @return the rack index */
	public int getRack() {
		return rack;
	}

	/** @return the bay index */
	public int getBay() {
		return bay;
	}

	/** @return the shelf index */
	public int getShelf() {
		return shelf;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof StorageSlot)) {
			return false;
		}
		StorageSlot other = (StorageSlot) o;
		return storage == other.storage && rack == other.rack && bay == other.bay && shelf == other.shelf;
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(storage), rack, bay, shelf);
	}

	@Override
	public String toString() {
		return "[" + rack + ", " + bay + ", " + shelf + "]";
	}
}
