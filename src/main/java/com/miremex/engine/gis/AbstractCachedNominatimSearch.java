package com.miremex.engine.gis;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.DoubleArrayCache;
import com.miremex.engine.internal.gis.MapDBCache;
import com.miremex.engine.presentation.ShapeGISMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.Fun;

/**
 * Internal class providing caching for geographic queries.
 * Can be used by developers as a base class for custom {@link IGeographicSearch} implementations that use a response cache.
 *
 * @param <E> the name of a class that represents a point or region identified by a query
 * @param <P> the name of a class that represents a point identified by a query
 * @param <R> the name of a class that represents a region identified by a query
 * @see AbstractNominatimSearch
 */
@MireMexInternalAPI
public abstract class AbstractCachedNominatimSearch<E, P extends E, R extends E> extends AbstractNominatimSearch<E, P, R> {
	/**
	 * @param map the GIS map
	 * @param cacheId an ID for the cache
	 */
	public AbstractCachedNominatimSearch(ShapeGISMap map, String cacheId) {
		this.map = map;
		this.cacheId = cacheId;
	}

	ShapeGISMap getMap() {
		return map;
	}

	@Override
	protected List<E> search(String query, boolean isRegion, boolean useBounds, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		final List<GISMarkupDescriptor> searchResult = searchWithCache(query, isRegion, useBounds, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		if (searchResult == null) {
			return null;
		}
		final ArrayList<E> result = new ArrayList<>();
		for (GISMarkupDescriptor descriptor : searchResult) {
			addDescriptor(result, descriptor);
		}
		return result;
	}

	/**
	 * Search for geographical regions and/or points using the response cache.
	 * Results that are not cached yet are fetched and stored in the cache.
	 *
	 * @param limitToOne only the first result is kept
	 *
	 * @return a list of results or null if no response was received
	 */
	List<GISMarkupDescriptor> searchWithCache(String query, boolean isRegion, boolean useBounds, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		// Bounds contribute to the key only when useBounds is set. Unbounded searches always use
		// 0, so the same query shares one entry whatever coordinates are passed.
		final int areaHash = useBounds ? Arrays.hashCode(new double[] {sw_lat, sw_lon, ne_lat, ne_lon}) : 0;
		// The key holds every flag that changes the request or the trimming of results. The same
		// query text with different flags is cached separately.
		final Fun.Tuple5<Boolean, Boolean, Boolean, Integer, String> cacheKey = Fun.t5(isRegion, useBounds, limitToOne, areaHash, query);
		List<GISMarkupDescriptor> searchResult = getSearchCache().get(cacheKey);
		// A null result (no response) is never stored, so the next call with the same key fetches
		// again.
		if (searchResult == null) {
			searchResult = fetchDescriptors(query, isRegion, useBounds, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
			if (searchResult != null) {
				getSearchCache().put(cacheKey, searchResult);
			} else {
				return null;
			}
		}
		return searchResult;
	}

	/**
	 * These accessors create their objects lazily. The fields are transient, so after
	 * deserialization they are rebuilt on first use.
	 */
	private BTreeMap<Fun.Tuple5<Boolean, Boolean, Boolean, Integer, String>, List<GISMarkupDescriptor>> getNominatimCache() {
		if(nominatimCache == null)
			nominatimCache = MireMexMapDB.getNominatimSearchCache(getDatabase());
		return nominatimCache;
	}

	private DoubleArrayCache<Fun.Tuple5<Boolean, Boolean, Boolean, Integer, String>, List<GISMarkupDescriptor>> getSearchCache() {
		if(searchCache == null)
			searchCache = new MapDBCache<>(this::getDatabase, this::getNominatimCache);
		return searchCache;
	}

	private DB getDatabase() {
		if(database == null)
			database = MireMexMapDB.getDatabase();
		return database;
	}

	/**
	 * None of these cache handles are serialized; only cacheId is.
	 */
	private transient DoubleArrayCache<Fun.Tuple5<Boolean, Boolean, Boolean, Integer, String>, List<GISMarkupDescriptor>> searchCache;
	private transient DB database;
	private transient BTreeMap<Fun.Tuple5<Boolean, Boolean, Boolean, Integer, String>, List<GISMarkupDescriptor>> nominatimCache;

	@MireMexCustomSerialization
	private transient ShapeGISMap map;

	private String cacheId;
}
