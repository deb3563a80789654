package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.IRouteProvider;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.GeoUtils;
import com.miremex.engine.markup.Curve;
import com.miremex.engine.markup.GISMarkupSegment;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.markup.GISRoute;
import com.miremex.engine.presentation.ShapeGISMap;

/**
 * This interface provides methods responsible for
 * calculation of routes based on the map provided by {@link ShapeGISMap}.
 */
public interface IGISRouteProvider extends IRouteProvider<Curve<GISMarkupSegment>> {
	/**
	 * Evaluates a path between the given GIS coordinates (data calculated in meters relative to the starting/reference point).
	 */
	Curve<GISMarkupSegment> getPathData(double sourceLatitude, double sourceLongitude, double destLatitude, double destLongitude);

	/**
	 * Evaluates a distance between the given GIS coordinates (in meters).
	 */
	default double getDistance(double sourceLatitude, double sourceLongitude, double destLatitude, double destLongitude){
		// Packs the pair into the flat lat/lon array form.
		return getDistance(new double[]{sourceLatitude, sourceLongitude, destLatitude, destLongitude});
	}

	@MireMexInternalAPI
	default double getDistance(Point... points){
		return getDistance(GeoUtils.toLatLonArray(points));
	}

	@MireMexInternalAPI
	default double getDistance(double... coordinates){
		// A full path is built just to measure its length.
		return getPathData(coordinates).length();
	}

	/**
	 * Evaluates a path between the given points (map units are meters relative to the starting/reference point).
	 */
	@Override
	default Curve<GISMarkupSegment> getPathData(Point source, Point destination, Curve<GISMarkupSegment> resultPath) {
		return getPathData(source.getLatitude(), source.getLongitude(), destination.getLatitude(), destination.getLongitude());
	}

	@MireMexInternalAPI
	default Curve<GISMarkupSegment> getPathData(Point... points){
		return getPathData(GeoUtils.toLatLonArray(points));
	}

	@MireMexInternalAPI
	default Curve<GISMarkupSegment> getPathData(double... coordinates){
		// Only one source and one destination are supported here. Waypoints need an implementation
		// that overrides this method.
		if (coordinates.length == 4) return getPathData(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
		throw new RuntimeException("Unsupported method");
	}

	/**
	 * Evaluates a distance between the given points (in meters).
	 */
	@Override
	default double getDistance(Point startPoint, Point endPoint) {
		return getDistance(startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude());
	}

	/**
	 * Returns a position on the path moving from its end point (map units are meters relative to the starting/reference point).
	 * @see #getPathData(Point, Point, Curve)
	 */
	@Override
	default Position getPositionAtOffset(Curve<GISMarkupSegment> path, double offset, Position resultPos) {
		// At offset 0 the end point is returned with rotations set to NaN, since no direction is
		// defined there.
		if(offset == 0){
			path.getEndPoint(resultPos);
			resultPos.verticalRotation = Double.NaN;
			resultPos.rotation = Double.NaN;
		} else {
			double pathLength = path.length();
			// The offset counts back from the end. For a 1000 m path and an offset of 200, the
			// position is 800 m from the start.
			resultPos = path.getPositionAtOffset(pathLength - offset, resultPos);
		}
		return resultPos;
	}

	/**
	 * Returns a length of the given path (map units are meters).
	 */
	@Override
	default double getLength(Curve<GISMarkupSegment> path) {
		return path.length();
	}

	/**
	 * Evaluates a route between the given points. The resulting route is displayed on the map. Route parameters could later be modified, if required.
	 */
	default GISRoute getRoute( ShapeGISMap map, GISPoint source, GISPoint destination, boolean oneWay ) {
		double sourceLat =  source.getLatitude();
		double sourceLon =  source.getLongitude();
		double destLat =  destination.getLatitude();
		double destLon =  destination.getLongitude();

		return new GISRoute(map, getPathData(sourceLat, sourceLon, destLat, destLon), source, destination, !oneWay );
	}
	/**
	 * Evaluates a route between the given points. The resulting route is displayed on the map. Route parameters could later be modified, if required.
	 */
	default GISRoute getRoute( ShapeGISMap map, GISPoint source, GISPoint destination) {
		return getRoute(map, source, destination, false);
	}
	/**
	 * Evaluates a route between the given points (in meters relative to the starting/reference point). The resulting route is displayed on the map. Route parameters could later be modified, if required.
	 */
	default GISRoute getRoute( ShapeGISMap map, double sourceLatitude, double sourceLongitude, double destLatitude, double destLongitude, boolean oneWay ) {
		Curve<GISMarkupSegment> curve = getPathData(sourceLatitude, sourceLongitude, destLatitude, destLongitude);
		// No GIS points are attached, because the route is built from raw coordinates.
		return new GISRoute(map, curve, null, null, !oneWay);
	}
	/**
	 * Evaluates a route between the given points (in meters relative to the starting/reference point). The resulting route is displayed on the map. Route parameters could later be modified, if required.
	 */
	default GISRoute getRoute( ShapeGISMap map, double sourceLatitude, double sourceLongitude, double destLatitude, double destLongitude) {
		return getRoute(map, sourceLatitude, sourceLongitude, destLatitude, destLongitude, false);
	}
}
