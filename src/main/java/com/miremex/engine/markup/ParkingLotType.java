package com.miremex.engine.markup;

/**
 * How cars stand in a parking lot.
 */
public enum ParkingLotType {
	PARKING_LOT_PARALLEL,
	PARKING_LOT_PERPENDICULAR
}
