package com.miremex.engine.gis;

import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Route provider that connects the points by straight (great-circle) lines, without a road network.
 */
public class PlainGISRouteProvider extends AbstractGISRouteProvider {
	private static final long serialVersionUID = 1L;

	public PlainGISRouteProvider() {
	}

	/**
	 * The route is the points themselves.
	 */
	@Override
	protected Optional<double[]> getRouteRawCoords(double[] routePoints) {
		return Optional.of(routePoints.clone());
	}

	/**
	 * The distance is the sum of the great-circle distances between the points.
	 */
	@Override
	protected OptionalDouble internalGetDistance(double[] routePoints) {
		return OptionalDouble.of(getStraightDistance(routePoints));
	}
}
