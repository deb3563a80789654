package com.miremex.engine.markup;

/**
 * How a wall is filled.
 */
public enum WallFillingType {
	WALL_FILL_SOLID, WALL_FILL_HATCHING, WALL_FILL_NONE
}
