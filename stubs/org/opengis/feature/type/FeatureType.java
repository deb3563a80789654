/*
 * Stand-in for OpenGIS's org.opengis.feature.type.FeatureType (GeoTools/OpenGIS is not served by
 * Maven Central).
 */
package org.opengis.feature.type;

/**
 * The type (schema) of features.
 */
public interface FeatureType {

	/** The descriptor of the default geometry. */
	GeometryDescriptor getGeometryDescriptor();
}
