/*
 * Stand-in for OpenGIS's org.opengis.referencing.FactoryException (GeoTools/OpenGIS is not served
 * by Maven Central).
 */
package org.opengis.referencing;

/**
 * A reference system or transformation cannot be made.
 */
public class FactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public FactoryException(String message) {
		super(message);
	}
}
