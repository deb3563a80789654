package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.markup.Curve;
import com.miremex.engine.markup.GISMarkupSegment;
import com.miremex.engine.markup.GISMarkupSegmentLine;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Internal class implementing common features of IGISRouteProvider.
 */
@MireMexInternalAPI
public abstract class AbstractGISRouteProvider implements IGISRouteProvider {
	private static final long serialVersionUID = -5545638147258079480L;

	/**
	 * Set a preference for how the route should be returned.
	 * Depending on the given {@code meters} parameter, its either being calculated using the below precision, or used directly from route provider (the latter is the default behaviour).
	 *
	 * @param meters if non-zero, specifies the preferred accuracy of the route (the real accuracy may vary depending on the implementation)
	 */
	public void setPrecisionInMeters(int meters) {
		this.precisionInMeters = meters;
	}

	/**
	 * Return the preferred accuracy of the route. If zero (the default behaviour), the route's precision is determined by the {@link IGISRouteProvider} implementation
	 */
	public int getPrecisionInMeters() {
		return precisionInMeters;
	}

	@Override
	public final Curve<GISMarkupSegment> getPathData(double lat1, double lon1, double lat2, double lon2) {
		return getPathData(new double[] {lat1, lon1, lat2, lon2});
	}

	@Override
	public final Curve<GISMarkupSegment> getPathData(double... routePoints) {
		// Zero selects the raw route from the provider. Any other value, including a negative one,
		// selects the simplified route.
		final boolean simplifyRoute = precisionInMeters != 0;
		final var routeGetter = simplifyRoute ? getRouteSimplifiedCoords(routePoints, precisionInMeters) : getRouteRawCoords(routePoints);
		if(routeGetter.isPresent()) {
			// The simplified array carries its own segment lengths. A raw curve is rescaled so its
			// total length matches getDistance for the same points.
			return simplifyRoute ? buildSimplifiedCurve(routeGetter.get()) : scaleCurve(buildRawCurve(routeGetter.get()), getDistance(routePoints));
		} else if(isThrowError()) {
			throw noRouteException(routePoints);
		}
		// When no route is available and no error is requested, the result is straight segments
		// between the given points.
		return buildRawCurve(routePoints);
	}

	/**
	 * Expects the layout from getRouteSimplifiedCoords: 2n coordinates, n-1 lengths, then an
	 * optional trailing slot. For 3 points the length is 8 or 9, so nSegments = 2, lengths start at
	 * index 6, and index 8 is not read.
	 */
	private static Curve<GISMarkupSegment> buildSimplifiedCurve(double[] points) {
		final Curve<GISMarkupSegment> curve = new Curve<>();
		final int nSegments = ((points.length + 1) / 3) - 1;
		final int startOfLengths = 2 * (nSegments + 1);
		for(int i = 0; i < nSegments; ++i) {
			final int ci = 2 * i;
			curve.addSegment(new GISMarkupSegmentLine(
					points[ci], points[ci + 1], points[ci + 2], points[ci + 3], points[startOfLengths + i]));
		}
		curve.initialize();
		return curve;
	}

	private static Curve<GISMarkupSegment> buildRawCurve(double[] points) {
		final Curve<GISMarkupSegment> curve = new Curve<>();
		// This is the number of segments, one less than the number of points. For 4 values (2
		// points) it is 1; fewer than 2 points give an empty curve.
		final int nSegments = (points.length / 2) - 1;

		for (int i = 0; i < nSegments; ++i) {
			final int ci = 2 * i;
			curve.addSegment(new GISMarkupSegmentLine(points[ci], points[ci + 1], points[ci + 2], points[ci + 3]));
		}
		curve.initialize();
		return curve;
	}

	/**
	 * Every segment length is multiplied by requiredDistance / curve.length(). For example, a 800
	 * m curve with 1000 m required gets scale 1.25. A zero-length curve gives a non-finite scale
	 * and is returned unchanged.
	 */
	private static Curve<GISMarkupSegment> scaleCurve(Curve<GISMarkupSegment> curve, double requiredDistance) {
		final double scale;
		try {
			final double curveScale = requiredDistance / curve.length();
			if (!Double.isFinite(curveScale)) {
				return curve;
			} else {
				scale = curveScale;
			}
		} catch (RuntimeException ignored) {
			// the curve length could not be computed: keep the curve unscaled
			return curve;
		}
		final Curve<GISMarkupSegment> scaledCurve = new Curve<>();
		for (GISMarkupSegment segment : curve) {
			scaledCurve.addSegment(new GISMarkupSegmentLine(segment, segment.length() * scale));
		}
		scaledCurve.initialize();
		return scaledCurve;
	}

	/**
	 * Return coordinates of the route on the map as {@code lat1, lon1, lat2, lon2, ...}.
	 *
	 * @return the route or an empty Optional if not available
	 */
	protected abstract Optional<double[]> getRouteRawCoords(double[] routePoints);

	/**
	 * Return route coordinates on the map followed by the segment lengths: {@code lat1, lon1, lat2, lon2, ..., length12, length23, ...},
	 * or an empty Optional if not available.
	 */
	protected Optional<double[]> getRouteSimplifiedCoords(double[] routePoints, double meters) {
		// This default keeps every raw point and only appends per-segment distances from
		// Utilities.getDistanceGIS.
		return getRouteRawCoords(routePoints).map(raw -> {
			int nPoints = raw.length / 2;
			int nSegments = (nPoints - 1);
			// The extra trailing slot makes the length exactly 3n; buildSimplifiedCurve also
			// accepts it without that slot. For 3 points: 6 coordinates + 2 lengths + 1 = 9.
			var ret = new double[2 * nPoints + nSegments + 1];
			System.arraycopy(raw, 0, ret, 0, 2 * nPoints);
			int startOfLengths = 2 * nPoints;
			for (int i = 0; i < nSegments; ++i) {
				final int ci = 2 * i;
				ret[startOfLengths + i] = Utilities.getDistanceGIS(raw[ci], raw[ci + 1], raw[ci + 2], raw[ci + 3]);
			}
			return ret;
		});
	}

	/**
	 * Calculates a route and returns its length.
	 *
	 * @param routePoints vertices of the route
	 * @return the route length or the length of the equivalent continuous line segment if the route is not available
	 */
	@Override
	public final double getDistance(double... routePoints) {
		final OptionalDouble distance = internalGetDistance(routePoints);
		if (distance.isPresent()) {
			return distance.getAsDouble();
		} else if (isThrowError()) {
			throw noRouteException(routePoints);
		}
		return getStraightDistance(routePoints);
	}
	/**
	 * @return the distance between the provided points, in the order of the array
	 */
	protected static double getStraightDistance(double[] routePoints) {
		// Fewer than two points give 0. An odd trailing value is ignored.
		int nSegments = routePoints.length / 2 - 1;
		double distance = 0;
		for(int x = 0; x < nSegments; ++x) {
			final var routeX = 2 * x;
			distance += Utilities.getDistanceGIS(routePoints[routeX], routePoints[routeX + 1], routePoints[routeX + 2], routePoints[routeX + 3]);
		}
		return distance;
	}

	/**
	 * @return the route distance or an empty value, making the engine use the straight distance between the points
	 */
	protected abstract OptionalDouble internalGetDistance(double[] routePoints);

	/**
	 * Reports only the first and last point. It needs at least two values in the array.
	 */
	private static RuntimeException noRouteException(double[] routePoints) {
		return new RuntimeException(String.format("%s: [%s, %s] -> [%s, %s]", Messages.routeNotFound,
				routePoints[0],
				routePoints[1],
				routePoints[routePoints.length - 2],
				routePoints[routePoints.length - 1]));
	}

	/**
	 * Returns true if route requests that cannot be routed should throw an error
	 *
	 * @return true if route requests that cannot be routed should throw an error
	 *         false if direct lines will be drawn for such requests instead (the default behaviour)
	 */
	@MireMexInternalAPI
	public boolean isThrowError() {
		return throwError;
	}

	/**
	 * Sets the behavior for route requests that cannot be routed. Deprecated in favor of {@link AbstractGISRouteProvider#setRouteNotFoundBehavior}.
	 * If {@code true}, unroutable requests will generate a runtime exception.
	 * Default value is {@code false}.
	 *
	 * @param throwError Determines whether usage of non-existing route will cause an exception. If {@code false} is specified (the default),
	 *                   direct line draw will be used. Otherwise, "no route" exception will be thrown during {@link #getPathData} and {@link #getDistance}.
	 */
	@Deprecated
	public void setThrowError(boolean throwError) {
		this.throwError = throwError;
	}

	/**
	 * Sets the behavior for route requests that cannot be routed.
	 *
	 * @param behavior Determines how a route that does not exist is handled.
	 *                 If {@code THROW_ERROR} is specified, an exception will be thrown during {@link #getPathData} and {@link #getDistance}.
	 * @return this route provider
	 */
	public AbstractGISRouteProvider setRouteNotFoundBehavior(GISRouteNotFoundBehavior behavior) {
		// A null behavior throws NullPointerException. Every value other than THROW_ERROR turns
		// the exception off.
		this.throwError = Objects.requireNonNull(behavior) == GISRouteNotFoundBehavior.THROW_ERROR;
		return this;
	}

	private boolean throwError = false;
	private int precisionInMeters = 0;
}
