/*
 * Stand-in for OpenMap's com.bbn.openmap.dataAccess.shape.EsriPolyline (OpenMap is not served by
 * Maven Central).
 */
package com.bbn.openmap.dataAccess.shape;

import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.omGraphics.geom.NonRegional;

/**
 * A polyline record of a shapefile (its parts in latitude/longitude degrees).
 */
public class EsriPolyline extends OMPoly implements NonRegional {

	public EsriPolyline(double[][] partsLatLon) {
		super(partsLatLon, false);
	}
}
