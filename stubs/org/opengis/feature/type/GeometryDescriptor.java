/*
 * Stand-in for OpenGIS's org.opengis.feature.type.GeometryDescriptor (GeoTools/OpenGIS is not
 * served by Maven Central).
 */
package org.opengis.feature.type;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Describes the geometry of the features of a type.
 */
public interface GeometryDescriptor {

	/** The reference system of the geometries, or null when unknown. */
	CoordinateReferenceSystem getCoordinateReferenceSystem();
}
