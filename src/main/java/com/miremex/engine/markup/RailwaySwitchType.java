package com.miremex.engine.markup;

/**
 * Which track pairs a railway switch connects.
 */
public enum RailwaySwitchType {
	RAILWAY_SWITCH_ALL_TO_ALL,
	RAILWAY_SWITCH_SINGLE_SLIP,
	RAILWAY_SWITCH_DOUBLE_SLIP
}
