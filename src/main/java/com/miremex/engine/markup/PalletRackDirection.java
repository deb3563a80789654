package com.miremex.engine.markup;

/**
 * Direction of the cell numbering of a pallet rack.
 */
public enum PalletRackDirection {
	PALLET_RACK_NO_DIRECTION,
	PALLET_RACK_LEFT_TO_RIGHT,
	PALLET_RACK_RIGHT_TO_LEFT
}
