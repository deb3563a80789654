/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.ProjectionLoader (OpenMap is not served by Maven
 * Central). What ProjectionFactory needs of a loader.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Creates projections of one class.
 */
public interface ProjectionLoader {

	/** The class of the projections this loader creates. */
	Class<? extends Projection> getProjectionClass();

	/** A projection with the given center, scale and screen size. */
	Projection create(LatLonPoint center, float scale, int width, int height);
}
