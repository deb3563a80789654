package com.miremex.engine.markup;

/**
 * How the places of agents inside an area node are chosen: at random or arranged in a grid.
 */
public enum PositionChoiceMode {
	POSITION_CHOICE_RANDOM, POSITION_CHOICE_ARRANGED
}
