/*
 * Builds map markup from Nominatim geographic search results for a ShapeGISMap. Point and region
 * descriptors become GISPoint and GISRegion objects, and region outlines are optionally simplified
 * to precisionInMeters. searchMultiRegion runs a cached search and groups each region or
 * multi-region result into a GISMultiRegion, retrying without the bounding box when the bounded
 * search finds nothing.
 */
package com.miremex.engine.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.GISGeneralizationUtils;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.GISNode;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.markup.GISRegion;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGISMap;
import com.miremex.engine.presentation.UtilitiesColor;

import java.util.ArrayList;
import java.util.List;

@MireMexInternalAPI
public class NominatimSearch extends AbstractCachedNominatimSearch<GISNode, GISPoint, GISRegion> {
	private static final long VERSION_ID = 6823128966916504537L;
	/**
	 * Zero, the initial value, means region outlines are used unsimplified.
	 */
	private int precisionInMeters;

	public NominatimSearch(ShapeGISMap map, String cacheId) {
		super(map, cacheId);
		precisionInMeters = 0;
	}

	@Override
	public GISPoint getPoint(GISPointDescriptor descriptor) {
		GISPoint out = new GISPoint(getMap(), false, descriptor.getLatitude(), descriptor.getLongitude());
		out.setTitle(descriptor.getName());
		return out;
	}

	@Override
	public GISRegion getRegion(GISRegionDescriptor descriptor) {
		// The outline is simplified only when a precision has been set.
		double[] points = precisionInMeters == 0 ? descriptor.getCoords() : GISGeneralizationUtils.getSimplifiedPointList(descriptor.getCoords(), precisionInMeters, null);

		// Fewer than six doubles means fewer than three points, too few to form a polygon, so a
		// three-point region is built from the original coordinates instead.
		if (points.length < 6) {
			points = GISGeneralizationUtils.get3PointBasedRegion(descriptor.getCoords());
		}

		// The area is computed from the original coordinates, so it does not change with
		// simplification.
		return new GISRegion(getMap(),false,
				points,
				UtilitiesColor.defaultGisFillColor,
				UtilitiesColor.defaultGisLineColor,
				2,
				LineStyle.LINE_STYLE_DASHED,
				descriptor.getName(), SharedUtils.getGISRegionArea(descriptor.getCoords()));
	}


	@Override
	public final void addMultiRegion(List<GISNode> list, GISMultiRegionDescriptor region) {
		// Each part of a multi-region is added to the list as its own GISRegion.
		for (GISRegionDescriptor d : region.getRegionDescriptors()) {
			list.add(getRegion(d));
		}
	}

	public void setPrecisionInMeters(int value) {
		precisionInMeters = value;
	}

	public List<GISMultiRegion> searchMultiRegion(String query, double sw_lat, double sw_lon, double ne_lat, double ne_lon, boolean limitToOne) {
		List<GISMultiRegion> out = new ArrayList<>();
		// A null result means the search failed and gives an empty list; an empty result triggers
		// a second search with a zero box and the third argument false.
		List<GISMarkupDescriptor> result = searchWithCache(query, true, true, sw_lat, sw_lon, ne_lat, ne_lon, limitToOne);
		if (result != null) {
			if (result.size() == 0) {
				result = searchWithCache(query, true, false, 0, 0, 0, 0, limitToOne);
				if (result == null) {
					return out;
				}
			}
			for (GISMarkupDescriptor geoEntry : result) {
				GISMultiRegion multiRegion = toMultiRegion(geoEntry);
				// Results that are not regions or multi-regions map to null and are skipped.
				if (multiRegion != null) {
					out.add(multiRegion);
				}
			}

			return out;
		}

		return out;
	}

	private GISMultiRegion toMultiRegion(GISMarkupDescriptor geoEntry) {
		GISMultiRegion entry = null;

		if (geoEntry instanceof GISRegionDescriptor) {
			entry = new GISMultiRegion();
			entry.setTitle(geoEntry.getName());
			entry.add(getRegion((GISRegionDescriptor) geoEntry));
		} else if (geoEntry instanceof GISMultiRegionDescriptor) {
			GISMultiRegionDescriptor _geoEntry = (GISMultiRegionDescriptor) geoEntry;
			entry = new GISMultiRegion();
			entry.setTitle(geoEntry.getName());
			for (GISRegionDescriptor region : _geoEntry.getRegionDescriptors()) {
				entry.add(getRegion(region));
			}
		}

		return entry;
	}

	@Override
	public void error(String e) {
		// Search errors are only printed to standard error.
		System.err.println(e);
	}
}
