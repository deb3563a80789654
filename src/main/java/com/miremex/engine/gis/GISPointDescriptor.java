/*
 * A search result at a single location: latitude and longitude in degrees, next to the id, name,
 * address, category and type kept by GISMarkupDescriptor. All of its fields are final and it is
 * serializable like its base, so it can be held in the search cache.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;

/**
 * A point found by a geographic search.
 */
@MireMexInternalAPI
public class GISPointDescriptor extends GISMarkupDescriptor {
	private static final long serialVersionUID = 1L;

	private final double latitude;
	private final double longitude;

	public GISPointDescriptor(Long id, String name, String address, String category, String type, double latitude, double longitude) {
		super(id, name, address, category, type);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** Latitude in degrees */
	public double getLatitude() {
		return latitude;
	}

	/** Longitude in degrees */
	public double getLongitude() {
		return longitude;
	}
}
