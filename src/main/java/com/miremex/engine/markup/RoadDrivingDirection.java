package com.miremex.engine.markup;

/**
 * Side of the road on which cars drive.
 */
public enum RoadDrivingDirection {
	ROAD_RIGHT_HAND,
	ROAD_LEFT_HAND
}
