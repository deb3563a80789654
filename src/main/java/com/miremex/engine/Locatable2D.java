package com.miremex.engine;

/**
 * An object with a location in the (x, y) plane.
 *
 * @miremex.engine.category Agents And Space
 */
public interface Locatable2D {

	/** x coordinate */
	double getX();

	/** y coordinate */
	double getY();
}
