/*
 * Light with only a direction and no position. It stores two angles as floats, marks a change flag
 * when either changes, and adds the angles to the properties the base class sends to the client.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.util.List;

/**
 * Directed light coming from the infinite distance.
 */
public class Light3DDirectional extends Light3D {
	private static final long serialVersionUID = -634412677447178062L;
	
	/**
	 * Stored as floats, so the setters compare after casting. Changes smaller than float precision
	 * mark nothing.
	 */
	private float angleZ, angleX;
	public Light3DDirectional(boolean at3DScene, double angleX, double angleZ, Color diffuseColor, Color specularColor, Color ambientColor, boolean global) {
		super(at3DScene, diffuseColor, specularColor, ambientColor, global);
		this.angleX = (float) angleX;
		this.angleZ = (float) angleZ;
	}
	/**
	 * @return rotation in vertical plane (in a screen)
	 */
	public float getAngleZ() {
		return angleZ;
	}

	/**
	 * @param verticalRotation new rotation in vertical plane
	 */
	public void setAngleZ(double verticalRotation) {
		if ((float) verticalRotation == this.angleZ)
			return;
		this.angleZ = (float)verticalRotation;
		// A change to angleZ marks TRANSFORM_CHANGED, while a change to angleX marks
		// ROTATION_CHANGED. The two are therefore sent independently.
		markChanged(DefaultStyles.TRANSFORM_CHANGED);
	}

	/**
	 * @return rotation in horizontal plane (in area)
	 */
	public float getAngleX() {
		return angleX;
	}

	/**
	 * @param horizontalRotation new rotation in horizontal plane
	 */
	public void setAngleX(double horizontalRotation) {
		if ((float) horizontalRotation == this.angleX)
			return;
		this.angleX = (float) horizontalRotation;
		markChanged(DefaultStyles.ROTATION_CHANGED);
	}

	@Override
	public final Light3DDirectional clone() {
		return (Light3DDirectional) super.clone();
	}

	@Override
	@SuppressWarnings("boxing")
	protected void addProperties(List<String> attributesList, List<String> valuesList, boolean rebuild) {
		super.addProperties(attributesList, valuesList, rebuild);

		if (isChanged(DefaultStyles.TRANSFORM_CHANGED)) {
			// angleZ is sent as a rotation whose first two components are zero.
			DefaultStyles.addRotation(attributesList, valuesList, 0.0, 0.0, getAngleZ());
		}
		if (isChanged(DefaultStyles.ROTATION_CHANGED)) {
			// angleX is sent as "angle:0" under the 3d-rot key.
			DefaultStyles.addProperty(attributesList, valuesList, "3d-rot", SVGUtils.svgNumberFormat(getAngleX()) + ":0");
		}
	}

}
