/*
 * A straight segment needs only the two end points that the superclass keeps, so this class adds
 * no fields.
 */
package com.miremex.engine.elements;

import com.miremex.engine.MireMexInternalCodegenAPI;

/**
 * Description of a straight markup segment.
 */
@MireMexInternalCodegenAPI
public class MarkupSegmentLineDescriptor extends MarkupSegmentDescriptor {
	private static final long serialVersionUID = 1L;

	public MarkupSegmentLineDescriptor(double sx, double sy, double sz, double ex, double ey, double ez) {
		super(sx, sy, sz, ex, ey, ez);
	}
}
