package com.miremex.engine.markup;

/**
 * How a conveyor simple station takes agents in before processing.
 */
public enum ConveyorSimpleStationLoadingMode {
	CONVEYOR_STATION_LOADING_CONTINUOUS,
	CONVEYOR_STATION_LOADING_UNTIL_FULL
}
