/*
 * Describes an arc segment in one of two ways. The simplified constructor stores only the angles
 * at the two ends and the ratio between the parts. The full constructor also stores the center,
 * radius, start angle and angle of each of the two arcs. simplifiedConstructor records which
 * constructor ran, because in the simplified form the arc fields are zero and cannot be told apart
 * from real zero values.
 */
package com.miremex.engine.elements;

import com.miremex.engine.MireMexInternalCodegenAPI;

/**
 * Description of an arc markup segment: either by the angles at its ends and the ratio of its parts
 * ({@link #simplifiedConstructor}), or also by both of its arc parts.
 */
@MireMexInternalCodegenAPI
public class MarkupSegmentArcDescriptor extends MarkupSegmentDescriptor {
	private static final long serialVersionUID = 1L;

	public final boolean simplifiedConstructor;
	public final double sAngle, eAngle, seRatio;
	public final double sArcCenterX, sArcCenterY, sArcRadius, sArcStartAngle, sArcAngle;
	public final double eArcCenterX, eArcCenterY, eArcRadius, eArcStartAngle, eArcAngle;

	public MarkupSegmentArcDescriptor(double sx, double sy, double sz, double ex, double ey, double ez, double sAngle, double eAngle, double seRatio) {
		super(sx, sy, sz, ex, ey, ez);
		this.simplifiedConstructor = true;
		this.sAngle = sAngle;
		this.eAngle = eAngle;
		this.seRatio = seRatio;
		// Final fields must be set in every constructor, so the arc fields get 0 here. Check
		// simplifiedConstructor before reading them.
		this.sArcCenterX = this.sArcCenterY = this.sArcRadius = this.sArcStartAngle = this.sArcAngle = 0;
		this.eArcCenterX = this.eArcCenterY = this.eArcRadius = this.eArcStartAngle = this.eArcAngle = 0;
	}

	public MarkupSegmentArcDescriptor(double sx, double sy, double sz, double ex, double ey, double ez, double sAngle, double eAngle, double seRatio,
			double sArcCenterX, double sArcCenterY, double sArcRadius, double sArcStartAngle, double sArcAngle,
			double eArcCenterX, double eArcCenterY, double eArcRadius, double eArcStartAngle, double eArcAngle) {
		super(sx, sy, sz, ex, ey, ez);
		this.simplifiedConstructor = false;
		this.sAngle = sAngle;
		this.eAngle = eAngle;
		this.seRatio = seRatio;
		this.sArcCenterX = sArcCenterX;
		this.sArcCenterY = sArcCenterY;
		this.sArcRadius = sArcRadius;
		this.sArcStartAngle = sArcStartAngle;
		this.sArcAngle = sArcAngle;
		this.eArcCenterX = eArcCenterX;
		this.eArcCenterY = eArcCenterY;
		this.eArcRadius = eArcRadius;
		this.eArcStartAngle = eArcStartAngle;
		this.eArcAngle = eArcAngle;
	}
}
