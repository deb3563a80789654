/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.ProjectionFactory (OpenMap is not served by Maven
 * Central). Only the members the engine uses.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes projections by class through the registered loaders.
 */
public class ProjectionFactory {

	private final List<ProjectionLoader> loaders = new CopyOnWriteArrayList<>();

	/** Registers a loader. */
	public void addProjectionLoader(ProjectionLoader loader) {
		loaders.add(loader);
	}

	/**
	 * A projection of the given class, centered on center (x = longitude, y = latitude), or null
	 * when no loader makes that class.
	 */
	public Projection makeProjection(Class<? extends Projection> projClass, Point2D center, float scale, int width, int height) {
		LatLonPoint llp = center instanceof LatLonPoint ? (LatLonPoint) center : new LatLonPoint.Double(center.getY(), center.getX());
		for (ProjectionLoader loader : loaders) {
			if (loader.getProjectionClass() == projClass) {
				return loader.create(llp, scale, width, height);
			}
		}
		return null;
	}
}
