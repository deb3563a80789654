/*
 * Wall shape placed by a position (x, y, z) and a rotation angle. The setters call
 * checkInitialized and mark the SVG flags they affect. Initialization caches the cosine and sine
 * of the rotation. SVG output adds a transform only when POSITION is set, and an elevation only
 * when ELEVATION is set.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Paint;
import java.util.List;

/**
 * Abstract base class for shaped walls, defined by position, sizes and orientation.
 *
 */
public abstract class AbstractShapedWall extends AbstractWall {
	protected double	x, y, z;
	/**
	 * Filled in by doInitialize from rotation; setRotation does not update these two fields.
	 */
	double 		cosRotation;
	double 		sinRotation;
	protected double rotation;
	private static final long serialVersionUID = -4809987029287303389L;
	public AbstractShapedWall(){}
	public AbstractShapedWall(Agent agent, ShapeDrawMode drawMode,
			boolean layoutVisible, double x, double y, double z, double angle,
			double lineWidth, double zHeight, WallFillingType fillingType, Paint paint) {
		super(agent, drawMode, layoutVisible, fillingType, paint,
				lineWidth, zHeight);
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = angle;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public void setPos(double x, double y, double z){
		checkInitialized();
		this.x = x;
		this.y = y;
		this.z = z;
		addSvgFlags(DefaultStyles.POSITION);
		addSvgFlags(DefaultStyles.ELEVATION);
	}
	public void setRotation(double rotation) {
		checkInitialized();
		this.rotation = rotation;
		addSvgFlags(DefaultStyles.POSITION);
	}

	public double getRotation() {
		return rotation;
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		// A zero rotation skips the trig calls and stores the exact values 1 and 0.
		if (rotation != 0.) {
			this.cosRotation = Math.cos(rotation);
			this.sinRotation = Math.sin(rotation);
		} else {
			this.cosRotation = 1.;
			this.sinRotation = 0.;
		}
	}

	@Override
	protected void collectSvgAttributes(List<String> attributeNames, List<String> attributeParts) {
		super.collectSvgAttributes(attributeNames, attributeParts);
		if (hasSvgFlags(DefaultStyles.POSITION))
			DefaultStyles.addTransformAttributes(attributeNames, attributeParts, getX(), getY(), getRotation());
		// Elevation is z added to the outside level z, so a z of 10 over an outside z of 5 writes
		// 15.
		if (hasSvgFlags(DefaultStyles.ELEVATION))
			DefaultStyles.addAttribute(attributeNames, attributeParts, "3d-z", getOutsideLevelZ() + getZ());
	}

}
