package com.miremex.engine.elements;

import com.miremex.engine.MireMexInternalCodegenAPI;

import java.io.Serializable;

/**
 * Description of a markup segment given by generated model code: the start and end points.
 */
@MireMexInternalCodegenAPI
public abstract class MarkupSegmentDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double sx, sy, sz, ex, ey, ez;

	protected MarkupSegmentDescriptor(double sx, double sy, double sz, double ex, double ey, double ez) {
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
		this.ex = ex;
		this.ey = ey;
		this.ez = ez;
	}
}
