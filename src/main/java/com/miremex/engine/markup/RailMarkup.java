package com.miremex.engine.markup;

/**
 * A railway markup element: a track or a switch of a rail yard.
 */
public interface RailMarkup {

	/**
	 * Returns the rail yard (railway network) this element belongs to.
	 *
	 * @return the rail yard, null if none
	 */
	RailwayNetwork getRailYard();
}
