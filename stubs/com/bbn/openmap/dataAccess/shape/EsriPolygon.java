/*
 * Stand-in for OpenMap's com.bbn.openmap.dataAccess.shape.EsriPolygon (OpenMap is not served by
 * Maven Central).
 */
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.omGraphics.OMPoly;

/**
 * A polygon record of a shapefile (its rings in latitude/longitude degrees).
 */
public class EsriPolygon extends OMPoly {

	public EsriPolygon(double[][] ringsLatLon) {
		super(ringsLatLon, true);
	}
}
