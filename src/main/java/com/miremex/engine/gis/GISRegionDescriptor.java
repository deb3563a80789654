package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;

/**
 * A region found by a geographic search: the outline as interleaved latitude, longitude degrees.
 */
@MireMexInternalAPI
public class GISRegionDescriptor extends GISMarkupDescriptor {
	private static final long serialVersionUID = 1L;

	private final double[] coords;

	public GISRegionDescriptor(Long id, String name, String address, String category, String type, double[] coords) {
		super(id, name, address, category, type);
		this.coords = coords;
	}

	/** The outline: {@code lat1, lon1, lat2, lon2, ...} */
	public double[] getCoords() {
		return coords;
	}
}
