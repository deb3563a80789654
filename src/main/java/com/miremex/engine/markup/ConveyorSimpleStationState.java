package com.miremex.engine.markup;

/**
 * State of a conveyor simple station.
 */
public enum ConveyorSimpleStationState {
	CONVEYOR_STATION_IDLE,
	CONVEYOR_STATION_LOADING,
	CONVEYOR_STATION_PROCESSING,
	CONVEYOR_STATION_RELEASING,
	CONVEYOR_STATION_FAILED
}
