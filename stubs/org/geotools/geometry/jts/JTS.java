/*
 * Stand-in for GeoTools' org.geotools.geometry.jts.JTS (GeoTools is not served by Maven Central).
 */
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Geometry;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

/**
 * Helpers between JTS geometries and reference-system transformations.
 */
public final class JTS {

	private JTS() {
	}

	/** A copy of the geometry with every coordinate transformed. */
	public static Geometry transform(Geometry geometry, MathTransform transform) throws TransformException {
		Geometry result = (Geometry) geometry.clone();
		final TransformException[] failure = new TransformException[1];
		final double[] buf = new double[2];
		result.apply(new CoordinateFilter() {
			@Override
			public void filter(Coordinate c) {
				if (failure[0] != null) return;
				buf[0] = c.x;
				buf[1] = c.y;
				try {
					transform.transform(buf, 0, buf, 0, 1);
					c.x = buf[0];
					c.y = buf[1];
				} catch (TransformException e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) throw failure[0];
		result.geometryChanged();
		return result;
	}
}
