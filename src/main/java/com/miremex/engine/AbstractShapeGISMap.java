package com.miremex.engine;

import com.miremex.engine.gis.IGISRouteProvider;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.markup.GISRoute;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.Shape3D;
import com.miremex.engine.presentation.ShapeGroup;

/**
 * Represents layer rendering GIS map base, with standard methods for moving on the GIS map
 * and for working with GIS coordinates and corresponding transformations.
 */

public abstract class AbstractShapeGISMap extends Shape3D {

	private static final long serialVersionUID = -7232565985768320344L;

	@Deprecated
	public abstract double convertXForward(double longitude, double latitude);

	@Deprecated
	public abstract double convertYForward(double longitude, double latitude);

	@Deprecated
	public abstract Point convertForward(double longitude, double latitude);

	@Deprecated
	public abstract Point convertForward(double longitude, double latitude, Point result);

	/**
	 * Component x is taken as longitude and y as latitude. z is carried over unchanged because the
	 * projection is planar.
	 */
	@Deprecated
	public Point convertForward(Point geo) {
		Point pt = convertForward(geo.x, geo.y);
		pt.z = geo.z;
		return pt;
	}

	@Deprecated
	public abstract double convertRotationAngleForward(double longitude, double latitude,
			double inputRotationAngle);

	@Deprecated
	public abstract double convertXInverse(double projectedX, double projectedY);

	@Deprecated
	public abstract double convertYInverse(double projectedX, double projectedY);

	@Deprecated
	public abstract Point convertInverse(double projectedX, double projectedY);

	@Deprecated
	public abstract Point convertInverse(double projectedX, double projectedY, Point result);

	/**
	 * Component x and y are projected coordinates. z is copied unchanged, so a height survives a
	 * forward-then-inverse round trip.
	 */
	@Deprecated
	public Point convertInverse(Point pixel) {
		Point pt = convertInverse(pixel.x, pixel.y);
		pt.z = pixel.z;
		return pt;
	}

	@Deprecated
	public abstract double convertRotationAngleInverse(double projectedX, double projectedY,
			double localRotationAngle);


	@Deprecated
	public abstract boolean projectionContains(double longitude, double latitude);

	@Deprecated
	protected abstract float[] createTrajectory(double longitude, double latitude, double newLongitude, double newLatitude, int numIntermediatePoints);

	/**
	 * Both points are given longitude first, then latitude, matching the parameter names.
	 */
	public abstract double getDistance(double longX, double latY, double longX2, double latY2);

	/**
	 * Gets distance between points on the map.
	 * @param p1 Start point.
	 * @param p2 End point.
	 * @return Distance.
	 */
	public abstract double getDistance(GISPoint p1, GISPoint p2);

	@MireMexInternalCodegenAPI
	@Override
	public boolean onClick(double xScr, double yScr) {
		// Behaves exactly like the inherited click handler.
		return super.onClick(xScr, yScr);
	}

	/**
	 * Applies the zoom out action to the map
	 */
	public abstract void zoomOut();

	/**
	 * Applies the zoom in action to the map
	 */
	public abstract void zoomIn();

	/**
	 * Sets the map scale. See {@link #getMapScale()}.
	 *
	 * @param mapScale the map scale to set
	 */
	public abstract void setMapScale(double mapScale);

	/**
	 * Returns the max allowed value of the map scale.
	 *
	 * @return the max allowed value of the map scale.
	 */
	public abstract double getMaxMapScale();

	/**
	 * Returns the min allowed value of the map scale.
	 *
	 * @return the min allowed value of the map scale.
	 */
	public abstract double getMinMapScale();

	/**
	 * Returns map scale which can be used in {@link #setMapScale(double)}.
	 * @return map scale.
	 */
	@Deprecated
	public abstract double getMapScale();

	/**
	 * Returns the map scale formatted as "1:N", where N is the rounded reciprocal of {@link #getMapScale()}.
	 *
	 * @return the formatted map scale.
	 */
	public String formatMapScale() {
		// A scale of 0.0005 gives "1:2000". A scale of 0 divides to Infinity, which Math.round
		// turns into Long.MAX_VALUE.
		return "1:" + Math.round(1 / getMapScale());
	}

	/**
	 * Sets the map center.
	 *
	 * @param longitude longitude of geographical point in decimal-degree format
	 * @param latitude latitude of geographical point in decimal-degree format
	 */
	public abstract void setProjectionCenter(double longitude, double latitude);


	/**
	 * Sets map center longitude.
	 *
	 * @param lon the map center longitude.
	 */
	public abstract void setCenterLongitude(double lon);

	/**
	 * Sets map center latitude.
	 *
	 * @param lat the map center latitude.
	 */
	public abstract void setCenterLatitude(double lat);

	/**
	 * Gets the map center longitude.
	 *
	 * @return the map center longitude.
	 */
	@Deprecated
	public abstract double getCenterLongitude();
	/**
	 * Gets the map center latitude.
	 *
	 * @return the map center latitude.
	 */
	@Deprecated
	public abstract double getCenterLatitude();
	/**
	 * Pans map by specified amounts horizontally and vertically.
	 *
	 * @param dx the horizontal pan
	 * @param dy the vertical pan
	 */
	public abstract void pan(double dx, double dy);

	/**
	 * Normalizes value to fit in the range from -180 to 180.
	 */
	protected static double normalizeLongitude(double lon) {
		// Without this early return, -180 % 360 = -180 would become 180, so exactly -180 is kept
		// as given.
		if (lon == -180) {
			return lon;
		}
		// Java's % keeps the sign of the dividend: -190 % 360 = -190, which becomes 170 after
		// adding 360. 190 becomes -170, and 540 gives 180, which is kept. NaN passes through
		// unchanged because every comparison is false.
		double r = lon % 360;
		if (r < 0) {
			r += 360;
		}
		if (r > 180) {
			r -= 360;
		}
		return r;
	}

	/**
	 * A GIS map can never be copied into a group; this always throws, and subclasses cannot
	 * override it.
	 */
	@Override
	protected final Shape copyWithGroup(ShapeGroup group) { throw new UnsupportedOperationException(Messages.COPY_NOT_SUPPORTED); }

	/**
	 * Final, so every subclass keeps this covariant return type.
	 */
	@Override
	public final AbstractShapeGISMap clone() { return (AbstractShapeGISMap) super.clone(); }

	/**
	 * Returns the {@link com.miremex.engine.gis.IGISRouteProvider routing service provider} assigned to this map.
	 * @return route provider service
	 */
	public abstract IGISRouteProvider getRouteProvider();

	/**
	 * Returns the first found geographical location matching the given cityName.
	 *
	 * @param cityName the name of the city for which a geographical location has to be found.
	 * @return A {@link GISPoint geographic location}
	 */
	public abstract GISPoint searchFirst(String cityName);

	/**
	 * Compute distance on map geographical points via road network provided by the route provider of the current map.
	 * @param p1 Geographical point 1.
	 * @param p2 Geographical point 2.
	 * @return Distance on road network.
	 */
	public abstract double getDistanceByRoute(GISPoint p1, GISPoint p2);

	/**
	 * Computes distance on map via road network provided by the route provider of the current map.
	 * @param longX1 longitude of geographical point in decimal-degree format
	 * @param latY1 latitude of geographical point in decimal-degree format
	 * @param longX2 longitude of geographical point in decimal-degree format
	 * @param latY2 latitude of geographical point in decimal-degree format
	 * @return Distance on road network.
	 */
	public abstract double getDistanceByRoute(double longX1, double latY1, double longX2, double latY2);

	/**
	 * Returns the route between two geographical locations, provided by the route provider of the current map.
	 *
	 * @param geofrom the start point of the route in decimal-degree.
	 * @param geoTo the finish point of the route in decimal-degree.
	 * @return A {@link GISRoute}.
	 */
	public abstract GISRoute getRoute(GISPoint geofrom, GISPoint geoTo);

	/**
	 * Returns the route between two geographic locations, provided by the route provider of the current map.
	 *
	 * @param fromLongitude longitude of the start point of the route in decimal-degree.
	 * @param fromLatitude latitude of the start point of the route in decimal-degree
	 * @param toLongitude longitude of the finish point of the route in decimal-degree.
	 * @param toLatitude latitude of the finish point of the route in decimal-degree.
	 * @return A {@link GISRoute}.
	 */
	public abstract GISRoute getRoute(double fromLongitude, double fromLatitude, double toLongitude, double toLatitude);

	/**
	 * Gets mpp at current map zoom level.
	 * @return mpp (meters per pixel) at current map zoom level.
	 */
	@MireMexInternalAPI
	public abstract double getMPP();

}
