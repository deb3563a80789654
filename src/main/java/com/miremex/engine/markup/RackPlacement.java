package com.miremex.engine.markup;

/**
 * How the racks of a storage stand: alone or back to back.
 */
public enum RackPlacement {
	RACK_PLACEMENT_STAND_ALONE,
	RACK_PLACEMENT_BACK_TO_BACK
}
