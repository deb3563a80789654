/*
 * Stand-in for OpenGIS's org.opengis.referencing.operation.TransformException (GeoTools/OpenGIS is
 * not served by Maven Central).
 */
package org.opengis.referencing.operation;

/**
 * A coordinate transformation failed.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(String message) {
		super(message);
	}
}
