package com.miremex.engine;

/**
 * Extension of an environment with a continuous 2D/3D space.
 */
@MireMexInternalAPI
public interface ExtEnvironmentContinuous extends ExtEnvironmentInteractive, ExtEnvironmentWithLayout, ExtEnvironmentWithMetrics {

	/** Sets the size of the space (z height 0); allowed only while it has no agents */
	void setupSpace(double width, double height);

	/** Sets the size of the space; allowed only while it has no agents */
	void setupSpace(double width, double height, double zHeight);

	double spaceWidth();

	double spaceHeight();

	double spaceZHeight();

	/** A random point of the space */
	Point randomPointOfSpace();
}
