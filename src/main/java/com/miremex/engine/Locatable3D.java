package com.miremex.engine;

/**
 * An object with a location in 3D space.
 *
 * @miremex.engine.category Agents And Space
 */
public interface Locatable3D extends Locatable2D {

	/** z coordinate */
	double getZ();

	/** Extra z offset above z */
	double getZOffset();
}
