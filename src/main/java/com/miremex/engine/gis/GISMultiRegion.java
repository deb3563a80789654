package com.miremex.engine.gis;

import com.miremex.engine.AreaUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.GISRegion;
import com.miremex.engine.presentation.LineStyle;

import java.awt.Paint;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Several regions treated as one search result. The summed area is cached and must be invalidated
 * by every method that changes the list.
 */
public class GISMultiRegion implements IGeographicSearchEntry, Serializable, Iterable<GISRegion> {
	private static final long serialVersionUID = 4225187817261873757L;
	private final List<GISRegion> regions = new ArrayList<GISRegion>();
	/**
	 * A negative value means the sum is not computed yet. A real sum of areas is never negative,
	 * so -1 is a safe marker.
	 */
	private double cachedArea = -1;
	private String title;

	public GISMultiRegion() {}

	/**
	 * Builds a multi-region from a specific list of regions
	 * @param regions regions to include into the region
	 */
	public GISMultiRegion(String title, GISRegion... regions) {
		this.title = title;
		if (regions != null) {
			// A null varargs array leaves the multi-region empty.
			addAll(Arrays.asList(regions));
		}
	}

	/**
	 *
	 * @see IGeographicSearchEntry#getTitle()
	 */
	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the list containing the regions
	 */
	public List<GISRegion> getRegions() {
		// Read-only view, so callers cannot change the list without going through add/remove,
		// which keep the cached area in step.
		return Collections.unmodifiableList(regions);
	}

	public boolean add(GISRegion e) {
		boolean result = regions.add(e);
		invalidateArea();
		return result;
	}

	public boolean addAll(Collection<GISRegion> c) {
		boolean returnValue = regions.addAll(c);
		// Adding an empty collection changes nothing, so the cache is kept.
		if (!c.isEmpty()) {
			invalidateArea();
		}
		return returnValue;
	}

	public boolean remove(GISRegion o) {
		boolean result = regions.remove(o);
		// Only a removal that happened can change the area.
		if (result)
			invalidateArea();
		return result;
	}

	public boolean removeAll(Collection<GISRegion> c) {
		boolean result = regions.removeAll(c);
		if (result) {
			invalidateArea();
		}
		return result;
	}

	/**
	 * Sets the visibility of all regions in the multi-region
	 */
	public void setVisible(boolean v) {
		for(GISRegion elem : regions)
			elem.setVisible(v);
	}

	/**
	 * Sets the fill color of all regions in the multi-region
	 */
	public void setFillColor(Paint fillColor) {
		for(GISRegion elem : regions)
			elem.setFillColor(fillColor);
	}

	/**
	 * Sets the line color of the multi-region
	 */
	public void setLineColor(Paint lineColor) {
		for(GISRegion elem : regions)
			elem.setLineColor(lineColor);
	}

	/**
	 * Sets the line width of the multi-region
	 */
	public void setLineWidth(double lineWidth) {
		for(GISRegion elem : regions)
			elem.setLineWidth(lineWidth);
	}

	/**
	 * Sets the line style of the multi-region
	 */
	public void setLineStyle(LineStyle lineStyle) {
		for(GISRegion elem : regions)
			elem.setLineStyle(lineStyle);
	}

	/**
	 * Returns an iterator over the regions included into the multi-region
	 */
	public Iterator<GISRegion> iterator() {
		return regions.iterator();
	}

	/**
	 * Returns a random region by using default random generator of the engine
	 */
	public GISRegion randomRegionInside() {
		// An empty multi-region has no space to take a generator from, so it returns null.
		if (regions == null || regions.size() == 0) return null;

		return randomRegionInside(regions.get(0).getSpace().getEngine().getDefaultRandomGenerator());
	}
	/**
	 * Returns a random region from the specified PRNG
	 */
	public GISRegion randomRegionInside(Random r) {
		// Picks a region with probability proportional to its area. With areas 10, 30 and 60 and a
		// draw of 35, the running sums are 10, 40 and 100, so the second region is returned.
		if (regions == null || regions.size() == 0) return null;

		double value = Utilities.uniform(0,area(),r);
		double acc = 0.0;

		for(GISRegion reg : regions) {
			acc += reg.area();
			if (acc > value)
				return reg;
		}

		// Reached when no running sum exceeds the draw. This happens when all areas are zero (the
		// draw is 0 and 0 > 0 is false) or when rounding leaves the last sum at or below the draw.
		return regions.get(regions.size()-1);
	}

	/**
	 * Returns the area of all regions in the multi-region.
	 * If regions are overlapping the area of the overlapping part will be counted twice.
	 * Value is in square meters
	 */
	public double area() {
		// Reads the field once, so the cached value and the returned value are the same number.
		double acc = cachedArea;
		if( acc < 0 ) {
			acc = 0.0;
			for(final GISRegion reg : regions ) {
				acc += reg.area();
			}
			cachedArea = acc;
		}
		return acc;
	}

	/**
	 * Returns the area of all regions in the multi-region. If regions are overlapping the area of the overlapping part will be counted twice.
	 * @param units The units which the area is measured in
	 * @return area of the multi-region
	 * @see #area()
	 */
	public double area(AreaUnits units) {
		return AreaUnits.SQ_METER.convertTo(area(), units);
	}

	private void invalidateArea() {
		cachedArea = -1;
	}
}
