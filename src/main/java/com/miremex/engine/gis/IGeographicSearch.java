package com.miremex.engine.gis;

import java.util.List;

/**
 * Geographic search: finds points and regions by name (or by coordinates written in the query).
 *
 * @param <E> the class of a found point or region
 * @param <P> the class of a found point
 * @param <R> the class of a found region
 */
public interface IGeographicSearch<E, P extends E, R extends E> {

	/**
	 * Searches for regions (isRegion) or points within the bounds
	 * @return the results, empty if none
	 */
	List<E> search(String query, boolean isRegion, double sw_lat, double sw_lon, double ne_lat, double ne_lon);

	/**
	 * Searches for regions (isRegion) or points anywhere
	 * @return the results, empty if none
	 */
	List<E> search(String query, boolean isRegion);

	/**
	 * Searches for points within the bounds, and anywhere when none is found there
	 * @param limitToOne only the first result is kept
	 */
	List<P> search(String query, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne);

	/**
	 * Searches for regions within the bounds, and anywhere when none is found there
	 * @param limitToOne only the first result is kept
	 */
	List<R> searchRegion(String query, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne);
}
