package com.miremex.engine.markup;

/**
 * How a lift chooses the next call to serve.
 */
public enum LiftSelectionMode {
	LIFT_SELECTION_FIFO,
	LIFT_SELECTION_NEAREST
}
