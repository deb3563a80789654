package com.miremex.engine.markup;

/**
 * How pedestrians behave on an escalator.
 */
public enum EscalatorPedestrianBehavior {
	ESCALATOR_STAY_ALL,
	ESCALATOR_WALK_ALL,
	ESCALATOR_STAY_RIGHT_WALK_LEFT,
	ESCALATOR_STAY_LEFT_WALK_RIGHT
}
