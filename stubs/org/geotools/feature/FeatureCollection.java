/*
 * Stand-in for GeoTools' feature collections (GeoTools is not served by Maven Central).
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

import java.util.List;

/**
 * A collection of features.
 */
public class FeatureCollection {

	private final List<Feature> features;

	public FeatureCollection(List<Feature> features) {
		this.features = features;
	}

	/** An iterator over the features; it is to be closed after use. */
	public FeatureIterator features() {
		return new FeatureIterator(features.iterator());
	}

	public int size() {
		return features.size();
	}
}
