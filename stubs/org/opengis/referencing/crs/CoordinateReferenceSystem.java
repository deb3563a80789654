/*
 * Stand-in for OpenGIS's org.opengis.referencing.crs.CoordinateReferenceSystem (GeoTools/OpenGIS
 * is not served by Maven Central). What the engine's shapefile conversion needs.
 */
package org.opengis.referencing.crs;

/**
 * A coordinate reference system.
 */
public interface CoordinateReferenceSystem {

	/** The name of the system. */
	String getName();
}
