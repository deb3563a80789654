/*
 * Stand-in for OpenGIS's org.opengis.feature.GeometryAttribute (GeoTools/OpenGIS is not served by
 * Maven Central).
 */
package org.opengis.feature;

/**
 * The geometry of a feature.
 */
public interface GeometryAttribute {

	/** The geometry (a JTS Geometry). */
	Object getValue();
}
