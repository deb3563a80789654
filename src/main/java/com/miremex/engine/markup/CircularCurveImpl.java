package com.miremex.engine.markup;

import java.util.List;

/**
 * {@link CircularCurve} with the default lifecycle hooks, built from a list of segments.
 */
public class CircularCurveImpl extends CircularCurve {
	private static final long serialVersionUID = -8069209926624066361L;

	/**
	 * Creates an empty curve, to be filled with segments and initialized.
	 */
	public CircularCurveImpl() {
	}

	/**
	 * Creates and initializes the curve of the given segments.
	 */
	public CircularCurveImpl(List<? extends MarkupSegment> segments) {
		for (MarkupSegment s : segments) {
			addSegment(s);
		}
		initialize();
	}
}
