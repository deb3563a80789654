package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;

/**
 * A bus stop at the side of a road: the part of the outer lane of one direction, from its offset
 * along the road, where buses stop.
 */
public class BusStop extends AbstractRoadSidePart {
	private static final long serialVersionUID = 1835024196218519003L;

	/** The length of the stop along the road, in pixels. */
	private double length = 100;

	public BusStop() {
	}

	public BusStop(Road road, ShapeDrawMode drawMode, boolean layoutVisible, boolean onForwardSide, double offset, double length) {
		super(road, drawMode, layoutVisible, onForwardSide, offset);
		this.length = length;
	}

	@Override
	@MireMexInternalLibraryAPI
	public double getLength() {
		return length;
	}

	/**
	 * Sets the length of the stop along the road, in pixels.
	 */
	public void setLength(double length) {
		checkNotInitialized();
		this.length = length;
	}

	@Override
	protected String getSvgTagName() {
		return "MarkupBusStop";
	}

	@Override
	protected void collectSvgAttributes(List<String> names, List<String> values) {
		super.collectSvgAttributes(names, values);
		if (hasSvgFlags(DefaultStyles.GEOMETRY)) {
			List<MarkupSegment> lane = MarkupSegmentOps.trimToRange(getLaneMarkupSegments(), offset, offset + length);
			DefaultStyles.addAttribute(names, values, "d", MarkupSegmentOps.toSvgPath(lane));
			DefaultStyles.addAttribute(names, values, "3d-d", MarkupSegmentOps.toSegmentsString(lane));
		}
	}
}
