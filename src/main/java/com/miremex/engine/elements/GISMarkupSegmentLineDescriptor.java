package com.miremex.engine.elements;

import com.miremex.engine.MireMexInternalCodegenAPI;

/**
 * Description of a straight (great circle) geographic markup segment.
 */
@MireMexInternalCodegenAPI
public class GISMarkupSegmentLineDescriptor extends GISMarkupSegmentDescriptor {
	private static final long serialVersionUID = 1L;

	public GISMarkupSegmentLineDescriptor(double sLat, double sLon, double eLat, double eLon, double length) {
		super(sLat, sLon, eLat, eLon, length);
	}
}
