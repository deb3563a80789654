/*
 * Base for light sources that mirror their state to a client as create, update and delete
 * commands. Each setter stores a value only when it differs, and ORs a bit into changeFlags.
 * updateSVGProperties then turns the set bits into key/value pairs through addProperties, which
 * subclasses extend. It emits a create command with a newly generated id the first time, or an
 * update command afterwards, and clears the flags. Moving to another group, copying or
 * deserializing resets the id and sets every flag, so the light is recreated in full. Nested
 * subclasses give preset colors and attenuation.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.Level;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base class for all light source types.
 */
public abstract class Light3D extends BaseShape implements SVGElement {
	private static final long serialVersionUID = -5059165224372700431L;
	
	/**
	 * Zero means no element exists at the client yet, so the next sync creates one.
	 */
	protected transient long svgId;
	/**
	 * Bitmask of pending changes. A value of -1 sets every bit, so the first sync after a reset
	 * sends all properties.
	 */
	private transient int changeFlags;

	Color diffuseColor;
	Color specularColor;
	Color ambientColor;
	
	boolean global;
	boolean enabled;
	
	/**
	 * Lets the preset constructors accept null to mean "use this class's default color".
	 */
	private static Color orDefault(Color given, Color defaultValue) {
		return (given != null) ? given : defaultValue;
	}

	Light3D(boolean at3DScene, Color diffuseColor, Color specularColor, Color ambientColor, boolean global) {
		super(at3DScene);
		initSvgState();
		
		this.enabled = true;
		this.diffuseColor = diffuseColor;
		this.specularColor = specularColor;
		this.ambientColor = ambientColor;
		this.global = global;
	}
	


	/**
	 * @return direct color of light
	 */
	public Color getDiffuseColor() {
		return diffuseColor;
	}

	/**
	 * @param color new direct color of light
	 */
	public void setDiffuseColor(Color color) {
		Color old = this.diffuseColor;
		// Objects.equals also treats two nulls as equal, so setting null twice marks nothing.
		if (Objects.equals(old, color))
			return;
		this.diffuseColor = color;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}

	/**
	 * @return color of reflected light
	 */
	public Color getSpecularColor() {
		return specularColor;
	}

	/**
	 * @param color new color of reflected light
	 */
	public void setSpecularColor(Color color) {
		Color old = this.specularColor;
		if (Objects.equals(old, color))
			return;
		this.specularColor = color;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}

	/**
	 * @return ambient light component color
	 */
	public Color getAmbientColor() {
		return ambientColor;
	}

	/**
	 * @param color new ambient light component color
	 */
	public void setAmbientColor(Color color) {
		Color old = this.ambientColor;
		if (Objects.equals(old, color))
			return;
		this.ambientColor = color;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}

	/**
	 * @return true, if light source is global
	 */
	public boolean isGlobal() {
		return global;
	}

	/**
	 * @param global new global state of light source
	 */
	public void setGlobal(boolean global) {
		if (global == this.global)
			return;
		this.global = global;
		markChanged(DefaultStyles.PROPERTIES_CHANGED);
	}

	@Override
	public void onAggregatorVisibilityChanged() {
		// A disabled light sends "enabled" as false whatever its level does, so only an enabled
		// light needs its visibility resent.
		if (enabled) // Otherwise nothing changes
			markChanged(DefaultStyles.VISIBILITY_CHANGED);
	}

	/**
	 * The light counts as active only when it is enabled and its level is either absent or
	 * visible. This value is sent as "enabled".
	 */
	protected boolean isActive() {
		if (!enabled) {
			return false; // Not enabled
		}
		Level level = getLevel();
		if (level != null && !level.isVisible()) {
			return false; // Level not active
		}
		return true;
	}
	
	/**
	 * Enable or disable light-source
	 */
	public void setEnabled(boolean enabled) {
		if (enabled == this.enabled)
			return;

		this.enabled = enabled;
		markChanged(DefaultStyles.VISIBILITY_CHANGED);
	}

	/**
	 * @return True, when light-source enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the group containing this light source.
	 */
	public ShapeGroup getGroup() {
		return group;
	}

	/**
	 * @return presentable that this light source is related to
	 */
	@Override
	public Presentable getPresentable() {
		return super.getPresentable();
	}

	/**
	 * Return the name of this light source.
	 *
	 * @return name of light source
	 */
	public String getName() {
		return EngineUtilities.findMemberName(this, getPresentable());
	}

	@Override
	public void update() {
		// empty
	}

	@Override
	public Light3D clone() {
		// The clone gets a null group and, through copyForGroup, a fresh id and full flags.
		return (Light3D) copyForGroup(null);
	}

	/**
	 * The copy, alone or in a copied group, gets its own element at the client.
	 */
	@Override
	BaseShape copyForGroup(ShapeGroup group) {
		Light3D copy = (Light3D) super.copyForGroup(group);
		copy.initSvgState();
		return copy;
	}

	@Override
	@MireMexInternalAPI
	public long getSVGId() {
		return svgId;
	}

	@Override
	@MireMexInternalAPI
	public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode mode, boolean rebuild, SVGElement svgElement, SVGElement groupElement) {
		// A rebuild of a light that is not structurally updatable returns null without emitting
		// anything.
		if (rebuild && !structuralUpdatable)
			return null;

		List<String> lKeys = new ArrayList<String>();
		List<String> lValues = new ArrayList<String>();

		addProperties(lKeys, lValues, rebuild);

		// Creating an element requires a non-null group whose host is an ExperimentHost, because
		// the id comes from that host's frame producer.
		if (svgId == 0) {
			DefaultStyles.addCreationAttributes(lKeys, lValues, "Light3D", svgElement, groupElement, ShapeDrawMode.SHAPE_DRAW_3D, false);
			svgId = ((ExperimentHost) this.group.getPresentable().getExperimentHost()).getFrameProducer().generateNewId();
			final int l = lKeys.size();
			commands.add(new SVGCommand("C", String.valueOf(svgId), lKeys.toArray(new String[l]), lValues.toArray(new String[l])));
		} else {
			final int l = lKeys.size();
			// No update command is sent when no flag produced a property.
			if (l > 0) {
				commands.add(new SVGCommand("U", String.valueOf(svgId), lKeys.toArray(new String[l]), lValues.toArray(new String[l])));
			}
		}

		// Flags are cleared only after the properties have been queued, so a change made during a
		// sync is not lost before it is read.
		changeFlags = 0;
		return svgElement;
	}

	protected void addProperties(List<String> attributesList, List<String> valuesList, boolean rebuild) {
		if (isChanged(DefaultStyles.VISIBILITY_CHANGED)) {
			DefaultStyles.addProperty(attributesList, valuesList, "enabled", Boolean.valueOf(isActive()));
		}
		if (isChanged(DefaultStyles.PROPERTIES_CHANGED)) {
			DefaultStyles.addProperty(attributesList, valuesList, "3d-diffuse", getDiffuseColor());
			DefaultStyles.addProperty(attributesList, valuesList, "3d-specular", getSpecularColor());
			DefaultStyles.addProperty(attributesList, valuesList, "3d-ambient", getAmbientColor());
			DefaultStyles.addProperty(attributesList, valuesList, "3d-global", Boolean.valueOf(isGlobal()));
			// The concrete subclass name tells the client what kind of light this is.
			DefaultStyles.addProperty(attributesList, valuesList, "3d-type", getClass().getSimpleName());
		}
	}

	@Override
	@MireMexInternalAPI
	public void resetSVGState() {
		svgId = 0;
		// -1 forces every property to be resent when the element is next created.
		changeFlags = -1;
	}

	@Override
	@MireMexInternalAPI
	public SVGElement findSVGElement(long svgId) {
		return (svgId == this.svgId) ? this : null;
	}

	@Override
	@MireMexInternalAPI
	public void executeUserAction(String action2) {
		// not used
	}



	protected final void markChanged(int changeFlag) {
		// Bits accumulate until the next updateSVGProperties clears them.
		changeFlags |= changeFlag;
	}

	protected final boolean isChanged(int changeFlag) {
		// All bits of the given flag must be set, not just any one of them.
		if ((changeFlags & changeFlag) == changeFlag)
			return true;
		return false;
	}


	@Override
	void setGroup(ShapeGroup group) {
		ShapeGroup oldGroup = this.group;
		if(group == oldGroup)
			return;
		
		// The element is deleted under the old owner first; the next sync then creates it again
		// under the new group.
		removeSVGFromOwner(oldGroup);

		this.group = group;
	}

	@Override
	@MireMexInternalAPI
	public void removeSVGFromOwner(Shape ownerShape) {
		// Deletion happens only when both this light and the owner have client ids and the host is
		// an ExperimentHost. Only then is the state reset.
		if (ownerShape != null && this.svgId != 0 && ownerShape.svgId != 0) {
			IExperimentHost host = ownerShape.getPresentable().getExperimentHost();
			if(host instanceof ExperimentHost) {
				SVGCommand remFigureElement = new SVGCommand("D", String.valueOf(this.svgId), null, null);
				((ExperimentHost) host).getFrameProducer().addCommand(remFigureElement);
				resetSVGState();
			}
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		// The transient id and flags are not serialized, so they are reset here to force a full
		// create.
		initSvgState();
	}

	private void initSvgState() {
		svgId = 0;
		changeFlags = -1;
	}


	//
	// Convenience classes
	//
	
/**
 * Street light with linear attenuation and slateGray default diffuse color.
 */
public static class StreetLight extends Light3DPoint {
	private static final long serialVersionUID = 8479379952565469441L;

	public StreetLight(double x, double y, double z) {
		// Null diffuse color selects slateGray, and the light is placed on the 3D scene as a
		// global light.
		this(null, x, y, z, true, true);
	}

	public StreetLight(Color diffuseColor, double x, double y, double z, boolean at3DScene, boolean global) {
		// Attenuation is 0 constant, 0.003 linear and 0 quadratic. Specular is the diffuse color
		// scaled by 0.8203125, and there is no ambient color.
		super(at3DScene, x, y, z, 0, 0.003, 0,
				orDefault(diffuseColor, ColorConstants.slateGray),
				UtilitiesColor.scaleColor(orDefault(diffuseColor, ColorConstants.slateGray), 0.8203125),
				null,
				global);
	}
}
	
/**
 * Daylight with silver default diffuse color.
 */
public static class Daylight extends Light3DAmbient {
	private static final long serialVersionUID = 7125478111001473114L;

	public Daylight() {
		this(null, true, true);
	}

	public Daylight(Color diffuseColor, boolean at3DScene, boolean global) {
		// Passes the diffuse color (silver when null), then null, then that color scaled by one
		// third.
		super(at3DScene, orDefault(diffuseColor, ColorConstants.silver), null,
				UtilitiesColor.scaleColor(orDefault(diffuseColor, ColorConstants.silver), 1 / 3d),
				global);
	}
}

	
/**
 * Contrast moonlight with gray default diffuse color.
 */
public static class Moonlight extends Light3DAmbient {
	private static final long serialVersionUID = 7125478111001473114L;

	public Moonlight() {
		this(null, true, true);
	}

	public Moonlight(Color diffuseColor, boolean at3DScene, boolean global) {
		// Same pattern as Daylight, with gray as the default color.
		super(at3DScene, orDefault(diffuseColor, ColorConstants.gray), null,
				UtilitiesColor.scaleColor(orDefault(diffuseColor, ColorConstants.gray), 1 / 3d), global);
	}
}

	
/**
 * Directional headlight cone with linear attenuation and {@link ColorConstants#olive}
 * default diffuse color.
 */
public static class CarHeadlight extends Light3DSpot {
	private static final long serialVersionUID = -2116363952557299428L;

	public CarHeadlight(double x, double y, double z) {
		// The default direction is π/18 and π/2.
		this(null, x, y, z, Math.PI / 18d, Math.PI / 2d, true, true);
	}

	public CarHeadlight(Color diffuseColor, double x, double y, double z, boolean at3DScene, boolean global) {
		this(diffuseColor, x, y, z, Math.PI / 18d, Math.PI / 2d, at3DScene, global);
	}

	public CarHeadlight(Color diffuseColor, double x, double y, double z, double directionZ, double directionX,
			boolean at3DScene, boolean global) {
		// The direction, π/6, the three attenuation-style terms and the colors are passed to
		// Light3DSpot. Specular is the diffuse color (olive when null) scaled by 255.
		super(at3DScene, x, y, z, directionZ, directionX, Math.PI / 6, 0, 0, 1 / 100d, 0,
				orDefault(diffuseColor, ColorConstants.olive),
				UtilitiesColor.scaleColor(orDefault(diffuseColor, ColorConstants.olive), 255d), null, global);
	}
}

}
