package com.miremex.engine.markup;

/**
 * Direction in which an escalator moves.
 */
public enum EscalatorMovementDirection {
	UP,
	DOWN
}
