package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A result of a geographic search made of several regions.
 */
@MireMexInternalAPI
public class GISMultiRegionDescriptor extends GISMarkupDescriptor {
	private static final long serialVersionUID = 1L;

	private final ArrayList<GISRegionDescriptor> regionDescriptors;

	public GISMultiRegionDescriptor(Long id, String name, String address, String category, String type, List<GISRegionDescriptor> regionDescriptors) {
		super(id, name, address, category, type);
		this.regionDescriptors = new ArrayList<>(regionDescriptors);
	}

	/** The regions, in the order the search returned them */
	public List<GISRegionDescriptor> getRegionDescriptors() {
		return Collections.unmodifiableList(regionDescriptors);
	}
}
