/*
 * Stand-in for OpenGIS's org.opengis.referencing.operation.MathTransform (GeoTools/OpenGIS is not
 * served by Maven Central).
 */
package org.opengis.referencing.operation;

/**
 * A transformation of two-dimensional coordinates between reference systems.
 */
public interface MathTransform {

	/**
	 * Transforms numPts points stored as interleaved x, y in src from srcOff into dst from dstOff.
	 */
	void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) throws TransformException;
}
