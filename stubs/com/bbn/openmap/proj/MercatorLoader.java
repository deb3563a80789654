/*
 * Stand-in for OpenMap's com.bbn.openmap.proj.MercatorLoader (OpenMap is not served by Maven
 * Central).
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Creates {@link Mercator} projections.
 */
public class MercatorLoader implements ProjectionLoader {

	@Override
	public Class<? extends Projection> getProjectionClass() {
		return Mercator.class;
	}

	@Override
	public Projection create(LatLonPoint center, float scale, int width, int height) {
		return new Mercator(center, scale, width, height);
	}
}
