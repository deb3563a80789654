/*
 * Stand-in for GeoTools' org.geotools.feature.FeatureIterator (GeoTools is not served by Maven
 * Central).
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over features; close() releases it.
 */
public class FeatureIterator implements AutoCloseable {

	private Iterator<Feature> iterator;

	FeatureIterator(Iterator<Feature> iterator) {
		this.iterator = iterator;
	}

	public boolean hasNext() {
		return iterator != null && iterator.hasNext();
	}

	public Feature next() {
		if (iterator == null) throw new NoSuchElementException("closed");
		return iterator.next();
	}

	@Override
	public void close() {
		iterator = null;
	}
}
