package com.miremex.engine.markup;

/**
 * How a conveyor simple station processes the agents it holds.
 */
public enum ConveyorSimpleStationProcessingMode {
	CONVEYOR_STATION_PROCESSING_INDIVIDUAL,
	CONVEYOR_STATION_PROCESSING_BATCH
}
