package com.miremex.engine.presentation;

import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.util.List;

/**
 * Omni-directional light source.
 * <p>
 * This light source emitting in all directions from a point.
 * Typical use cases:
 * - street light
 * - light bulb
 * - some explosion effect
 * - fire
 * <p>
 * All distances in this and all light source classes measured in MireMex coordinates units. It could be meters,
 * centimeters, etc.
 */
public class Light3DPoint extends Light3D {
	private static final long serialVersionUID = -634412677447178062L;

	/**
	 * Position and attenuation are stored as float. The setters compare after the cast, so a
	 * change below float precision is ignored.
	 */
	private float posX, posY, posZ;
	private float constantAttenuation, linearAttenuation, quadraticAttenuation;
	
	public Light3DPoint(boolean at3DScene, double x, double y, double z, double constantTerm, double linearTerm, double quadraticTerm, Color diffuseColor, Color specularColor, Color ambientColor, boolean global) {
		super(at3DScene, diffuseColor, specularColor, ambientColor, global);
		this.posX = (float) x;
		this.posY = (float) y;
		this.posZ = (float) z;
		this.constantAttenuation = (float) constantTerm;
		this.linearAttenuation = (float) linearTerm;
		this.quadraticAttenuation  = (float) quadraticTerm;
	}
	/**
	 * X position of this light source in the parent coordinate system.
	 */
	public float getX() {
		return posX;
	}

	/**
	 * @param x new X position
	 */
	public void setX(double x) {
		if ((float) x == this.posX)
			return;
		this.posX = (float)x;
		markChanged(DefaultStyles.TRANSFORM_CHANGED);
	}

	/**
	 * Y position of this light source in the parent coordinate system.
	 */
	public float getY() {
		return posY;
	}
	/**
	 * @param y new Y position
	 */
	public void setY(double y) {
		if ((float) y == this.posY)
			return;
		this.posY = (float)y;
		markChanged(DefaultStyles.TRANSFORM_CHANGED);
	}

	/**
	 * Z position of this light source in the parent coordinate system.
	 */
	public float getZ() {
		return posZ;
	}
	/**
	 * @param z new z
	 */
	public void setZ(double z) {
		if ((float) z == this.posZ)
			return;
		this.posZ = (float)z;
		// Z has its own flag because the value sent for it is offset by the level, separately from
		// the X/Y position.
		markChanged(DefaultStyles.Z_CHANGED);
	}
	
	/**
	 * Set position of this light source in the parent coordinate system.
	 */
	public void setPos(double x, double y, double z) {
		// Nothing is marked unless at least one coordinate differs after the float cast; otherwise
		// both flags are raised because X/Y and Z travel separately.
		if ((float) x == this.posX && (float) y == this.posY  && (float) z == this.posZ)
			return;
		this.posX = (float)x;
		this.posY = (float) y;
		this.posZ = (float)z;
		markChanged(DefaultStyles.TRANSFORM_CHANGED);
		markChanged(DefaultStyles.Z_CHANGED);
	}
	
	/**
	 * @return constant attenuation term.
	 */
	public float getConstantAttenuation() {
		return constantAttenuation;
	}

	/**
	 * @param constantTerm new constant attenuation term.
	 */
	public void setConstantAttenuation(double constantTerm) {
		if ((float) constantTerm == this.constantAttenuation)
			return;
		this.constantAttenuation = (float) constantTerm;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}
	
	/**
	 * @return linear attenuation term.
	 */
	public float getLinearAttenuation() {
		return linearAttenuation;
	}

	/**
	 * @param linearTerm new linear attenuation term.
	 */
	public void setLinearAttenuation(double linearTerm) {
		if ((float) linearTerm == this.linearAttenuation)
			return;
		
		this.linearAttenuation = (float) linearTerm;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}
	/**
	 * @return quadratic attenuation term.
	 */
	public float getQuadraticAttenuation() {
		return quadraticAttenuation;
	}

	/**
	 * @param quadraticTerm new quadratic attenuation term.
	 */
	public void setQuadraticAttenuation(double quadraticTerm) {
		if ((float) quadraticTerm == this.quadraticAttenuation)
			return;
		
		this.quadraticAttenuation = (float) quadraticTerm;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}
	
	/**
	 * Sets the constant, linear and quadratic attenuation terms at once.
	 */
	public void setAttenuation(double constantTerm, double linearTerm, double quadraticTerm) {
		// All three terms share one flag and are always sent together.
		if (((float) constantTerm == this.constantAttenuation) &&
				((float) linearTerm == this.linearAttenuation) &&
				((float) quadraticTerm == this.quadraticAttenuation))
			return;
		
		this.constantAttenuation = (float) constantTerm;
		this.linearAttenuation = (float) linearTerm;
		this.quadraticAttenuation  = (float) quadraticTerm;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}
	
	@Override
	public final Light3DPoint clone() {
		return (Light3DPoint) super.clone();
	}

	@Override
	@SuppressWarnings("boxing")
	protected void addProperties(List<String> attributesList, List<String> valuesList, boolean rebuild) {
		super.addProperties(attributesList, valuesList, rebuild);

		if (isChanged(DefaultStyles.TRANSFORM_CHANGED)) {
			// Only X and Y are sent here; Z goes separately under Z_CHANGED.
			DefaultStyles.addPosition(attributesList, valuesList, getX(), getY());
		}

		if (isChanged(DefaultStyles.Z_CHANGED)) {
			// The value sent is levelZ() plus the light's own z; for example 10 and 5 send 15.
			DefaultStyles.addProperty(attributesList, valuesList, "3d-z", levelZ() + getZ());
		}
		
		if (isChanged(DefaultStyles.PROPERTIES_CHANGED)) {
			// The three terms are joined by colons in constant, linear, quadratic order.
			DefaultStyles.addProperty(attributesList, valuesList, "3d-attenuation", SVGUtils.svgNumberFormat(getConstantAttenuation()) + ":" + SVGUtils.svgNumberFormat(getLinearAttenuation()) + ":" + SVGUtils.svgNumberFormat(getQuadraticAttenuation()));
		}
	}
}
