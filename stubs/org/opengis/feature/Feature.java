/*
 * Stand-in for OpenGIS's org.opengis.feature.Feature (GeoTools/OpenGIS is not served by Maven
 * Central).
 */
package org.opengis.feature;

/**
 * A feature: one record of a data store.
 */
public interface Feature {

	/** The default geometry of the feature. */
	GeometryAttribute getDefaultGeometryProperty();
}
