/*
 * Stand-in for GeoTools' org.geotools.referencing.crs.DefaultProjectedCRS (GeoTools is not served
 * by Maven Central): a projected system read from a .prj file.
 */
package org.geotools.referencing.crs;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

import java.util.Map;

/**
 * A projected reference system: a projection by name with its parameters, on an ellipsoid, with
 * a linear unit.
 */
public class DefaultProjectedCRS implements CoordinateReferenceSystem {

	private final String name;
	private final String projection;
	private final Map<String, Double> parameters;
	private final double semiMajorAxis;
	private final double inverseFlattening;
	private final double unitMeters;

	public DefaultProjectedCRS(String name, String projection, Map<String, Double> parameters,
			double semiMajorAxis, double inverseFlattening, double unitMeters) {
		this.name = name;
		this.projection = projection;
		this.parameters = parameters;
		this.semiMajorAxis = semiMajorAxis;
		this.inverseFlattening = inverseFlattening;
		this.unitMeters = unitMeters;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getProjection() {
		return projection;
	}

	/** A parameter by name (case ignored), or the default. */
	public double getParameter(String key, double dflt) {
		for (Map.Entry<String, Double> e : parameters.entrySet()) {
			if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
		}
		return dflt;
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getInverseFlattening() {
		return inverseFlattening;
	}

	/** Meters per unit of the coordinates. */
	public double getUnitMeters() {
		return unitMeters;
	}

	@Override
	public String toString() {
		return "PROJCS[" + name + ", " + projection + parameters + "]";
	}
}
