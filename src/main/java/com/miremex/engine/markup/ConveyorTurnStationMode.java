package com.miremex.engine.markup;

/**
 * What a conveyor turn station turns: the agent only or the agent with the conveyor direction.
 */
public enum ConveyorTurnStationMode {
	CONVEYOR_TURN_STATION_ROTATE_AGENT,
	CONVEYOR_TURN_STATION_ROTATE_AGENT_AND_DIRECTION
}
