package com.miremex.engine.markup;

/**
 * Side from which an agent approaches a pallet rack cell.
 */
public enum PalletRackApproachDirection {
	PALLET_RACK_APPROACH_LEFT,
	PALLET_RACK_APPROACH_RIGHT
}
