package com.miremex.engine.markup;

/**
 * How the processing delay of a conveyor simple station ends.
 */
public enum ConveyorSimpleStationDelayType {
	CONVEYOR_STATION_DELAY_SPECIFIED_TIME,
	CONVEYOR_STATION_DELAY_UNTIL_STOPPED
}
