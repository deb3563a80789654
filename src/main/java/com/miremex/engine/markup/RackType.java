package com.miremex.engine.markup;

/**
 * Type of the racks of a storage.
 */
public enum RackType {
	/** Every cell is accessible from the aisle. */
	RACK_TYPE_SELECTIVE,
	/** Agents are driven into the rack and stored one behind another. */
	RACK_TYPE_DRIVE_IN,
	/** Flow rack: agents are loaded on one side and retrieved on the other. */
	RACK_TYPE_FIFO_FLOW,
	/** Flow rack: agents are loaded and retrieved on the same side. */
	RACK_TYPE_LIFO_FLOW
}
