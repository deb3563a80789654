package com.miremex.engine.elements;

import com.miremex.engine.MireMexInternalCodegenAPI;

import java.io.Serializable;

/**
 * Description of a geographic markup segment given by generated model code:
 * latitudes and longitudes of its ends and its length in meters.
 */
@MireMexInternalCodegenAPI
public abstract class GISMarkupSegmentDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double sLat, sLon, eLat, eLon;
	public final double length;

	protected GISMarkupSegmentDescriptor(double sLat, double sLon, double eLat, double eLon, double length) {
		this.sLat = sLat;
		this.sLon = sLon;
		this.eLat = eLat;
		this.eLon = eLon;
		this.length = length;
	}
}
