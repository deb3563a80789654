/*
 * Draws another agent's presentation inside this shape, as an SVG group nested in its owner. The
 * constructor attaches the embedded agent and makes this shape the owner of that agent's top-level
 * presentation group. Each structural update takes position, scale and visibility from the agent's
 * GIS or animation extension and stores them with dirty flags. The SVG methods read those flags to
 * write attributes, then write the agent's own presentation children under this group. A GIS
 * agent's element is placed under the map element instead. The agent can be set only once, and
 * deactivate gives ownership back.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.AbstractShapeGISMap;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtAgentGIS;
import com.miremex.engine.ExtAnimationParams;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.Presentable;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.Level;

import java.awt.geom.AffineTransform;
import java.util.List;

public class ShapeEmbeddedObjectPresentation extends Shape3D {

	private static final long serialVersionUID = -406130619750328026L;

	/**
	 * Written only through setGeoPosition and sent as the "geo" attribute, and only while the
	 * agent has a GIS map.
	 */
	private double latitude, longitude;
	private double geoRotation;  // in degrees
	
	/**
	 * Transient, so after deserialization it is set again by restoreOwner when the owner passed in
	 * is an Agent.
	 */
	@MireMexCustomSerialization
	private transient Presentable presentable;
	
	/**
	 * Null until setEmbeddedObject_xjal runs, and after that it can never be replaced by a
	 * different agent.
	 */
	private Agent embeddedObject;
	
	private boolean active = true;

	/**
	 * Holds the negation of the constructor's zeroOrigin argument; isZeroOrigin_xjal is true only
	 * if this is true and the agent also has a space.
	 */
	final boolean zeroOriginAllowed;
	final boolean scaleToOwner;

	public ShapeEmbeddedObjectPresentation(
		Agent presentable, 
		ShapeDrawMode drawMode, 
		boolean publicVisible,
		double x,
		double y,
		double z,
		double rotation,
		boolean zeroOrigin,
		boolean scaleToOwner,
		Agent initialEmbeddedObject
	) {
		this.presentable = presentable;
		this.setDrawMode(drawMode);
		this.publicAccess = publicVisible;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.zeroOriginAllowed = !zeroOrigin;
		this.scaleToOwner = scaleToOwner;
		// A null agent is skipped, so one can be attached later through setEmbeddedObject_xjal.
		if (initialEmbeddedObject != null) 
			setEmbeddedObject_xjal(initialEmbeddedObject);
		this.z = z;
	}


	@Override
	public Agent getPresentable() {
		return (Agent) presentable;
	}
	
	public Agent getEmbeddedObject() {
		return embeddedObject;
	}
	
	@MireMexInternalAPI
	public void setActive(boolean active) {
		this.active = active;
	}

	@MireMexInternalAPI
	public void deactivate() {
		// Ownership is cleared only if this shape still owns the agent's group, so it is not taken
		// from another owner.
		if (active && embeddedObject != null) {
			ShapeTopLevelPresentationGroup g = embeddedObject.getPresentationShape();
			if (g != null && g.getOwner() == this)
				setPresentationOwner(embeddedObject, null);
			active = false;
		}
	}
	
	/**
	 * True when an agent is set and it has no space or its space is this shape's presentable. An
	 * agent living in another agent's space counts as detached, so it is neither drawn nor
	 * hit-tested here.
	 */
	private boolean isAttached() {
		if (embeddedObject == null)
			return false;
		Agent space = embeddedObject.getSpace();
		if (space != null && space != getPresentable())
			return false;
		return true;
	}

	@MireMexInternalCodegenAPI
	public void setEmbeddedObject_xjal(Agent object) {
		// Passing the same agent again is a no-op, but a different agent after one is set throws.
		if (embeddedObject == object)
			return;
		if (embeddedObject != null) {
			throw embeddedObject.error("Can't change agent for ShapeEmbeddedObjectPresentation.");
		} else {
			this.embeddedObject = object;
			setPresentationOwner(embeddedObject, this);
		}
	}

	private static void setPresentationOwner(Agent object, ShapeEmbeddedObjectPresentation owner) {
		ShapeTopLevelPresentationGroup g = object.getPresentationShape();
		if (g != null)
			g.setOwner_xjal(owner);
	}
	
	/**
	 * Last position copied from the animation; it is compared before copying so unchanged frames
	 * set no dirty flags.
	 */
	private final Position position = new Position();
	private boolean agentVisible = true;
	boolean flag;

	/**
	 * Vertical rotation has its own dirty flag and is checked first, so a change of it alone does
	 * not mark position or transform dirty.
	 */
	private void updatePosition(Position pos) {
		if (pos.verticalRotation != this.position.verticalRotation) {
			this.position.verticalRotation = pos.verticalRotation;
			markDirty(DefaultStyles.DIRTY_3D_ROTATION);
		}
		if (pos.x == this.position.x && pos.y == this.position.y && pos.z == this.position.z
				&& pos.rotation == this.position.rotation)
			return;
		this.position.setLocation(pos);
		markDirty(DefaultStyles.DIRTY_POSITION);
		markDirty(DefaultStyles.DIRTY_TRANSFORM);
	}
	
	@MireMexInternalAPI
	Position getPosition() {
		return position;
	}

	@Deprecated
	@MireMexInternalCodegenAPI
	@Override
	public void restoreOwner(Object owner) {
		if (owner instanceof Agent) {
			this.presentable = (Agent) owner;
		} else {
			super.restoreOwner(owner);
		}
	}
	
	@MireMexInternalAPI
	@Override
	public boolean updateDynamicPropertiesStructural(boolean checkPublic) {
		if (isAttached()) {
			active = true;
			boolean visibility = true;
			ExtAgentGIS agisProvider = embeddedObject.tryExt(ExtAgentGIS.class);
			// The GIS path applies only to SVG presentation; there visibility stays true and
			// levels are not checked.
			if (agisProvider != null && isSVGPresentation()) {
				double lat = agisProvider.getLat(), lon = agisProvider.getLon(); 
				agisProvider.getAnimationPosition(animationPosition);
				// Radians to degrees, for example π/2 gives 90.
				double rot = animationPosition.rotation / (2 * Math.PI) * 360;
				setGeoPosition(lat, lon, rot);
			} else {
				ExtAnimationParams animationParams = embeddedObject.tryExt(ExtAnimationParams.class);
				if (animationParams != null) {
					// While hidden, position and scale are not updated and keep their last values.
					visibility = animationParams.isAnimationVisible_xjal();
					if (visibility) {
						Position pos = animationParams.getAnimationPosition(animationPosition);
						updatePosition(pos);
						if (scaleToOwner)
							setScale(animationParams.getPresentationScaleOnOwnerSpace());
					}
				} else if (scaleToOwner) {
					Agent owner = embeddedObject.getOwner();
					if (owner != null)
						setScale(EngineUtilities.scaleRatio(embeddedObject, owner));
				}
				// The agent's own level wins over this shape's level; a hidden level hides the
				// agent even when animation says it is visible.
				Level l = embeddedObject.getLevel();
				if (l == null)
					l = getLevel();
				if (l != null) {
					visibility &= l.isVisible();
				}
			}
			setAgentVisible(visibility); 
		}
		// The agent's own shapes are refreshed only when the base update reports a change.
		boolean changed = super.updateDynamicPropertiesStructural(checkPublic);
		if (!changed) return false;

		if (isAttached())
			embeddedObject.updateShapeDynamicProperties(true);
		return true;
	}
	
	@Override
	protected boolean passesPublicFilter(boolean checkPublic) {
		if (!agentVisible || !isAttached() || !super.passesPublicFilter(checkPublic))
			return false;
		return true;
	}


	@Override
	protected boolean isDisplayed() {
		return isVisible();
	}

	public void setAgentVisible(boolean agentVisible) {
		if (agentVisible == this.agentVisible)
			return;
		this.agentVisible = agentVisible;
		// Hiding removes the group's SVG from its owner; showing it again only sets the flag.
		if (!this.agentVisible) {
			removeSVGFromOwner(getGroup());
		}
	}
	
	@MireMexInternalAPI
	public boolean isZeroOrigin_xjal() {
		return zeroOriginAllowed && embeddedObject != null && embeddedObject.getSpace() != null;
	}

	@Override
	public boolean contains(double px, double py) {
		if (!isAttached())
			return false;
		
		double x1, y1, x2, y2;
		if (!isZeroOrigin_xjal()) {
			// transform point to zero origin
			x1 = DefaultStyles.toLocalX(px, py, this.x, this.y, rotation, 1);
			y1 = DefaultStyles.toLocalY(px, py, this.x, this.y, rotation, 1);
		} else {
			x1 = px;
			y1 = py;
		}
		// transform point to agent "unrendered" space
		x2 = DefaultStyles.toLocalX(x1, y1, position.x, position.y, position.rotation, scaleX);
		y2 = DefaultStyles.toLocalY(x1, y1, position.x, position.y, position.rotation, scaleY);
		return embeddedObject.presentationContains(x2, y2);
	}

	@Override
	public final Shape clone() {
		return super.clone();
	}

	@Override
	protected Shape copyWithGroup(ShapeGroup group) {
		throw new UnsupportedOperationException(SharedUtils.formatSafe(Messages.NOT_SUPPORTED_FORMAT, Messages.COPY_OPERATION));
	}

	@Override
	protected String getSVGTag() {
		return "g";
	}

	@Override
	protected boolean keepsEmptyImage() {
		return false;
	}

	@Override
	protected boolean isVisibleInMode(ShapeDrawMode drawMode, boolean checkPublic) {
		if (!agentVisible || !super.isVisibleInMode(drawMode, checkPublic))
			return false;
		return true;
	}
	
	private AbstractShapeGISMap getGISMap() {
		if (embeddedObject == null)
			return null;
		ExtAgentGIS agisProvider = embeddedObject.tryExt(ExtAgentGIS.class);
		return agisProvider != null ? agisProvider.getGISMap() : null;
	}
	
	@MireMexInternalAPI
	@Override
	public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun,
			SVGElement parent, SVGElement before) {
		// No SVG while a set agent lives in another space; with no agent at all the base class
		// still runs.
		if (embeddedObject != null && !isAttached())
			return null;
		
		AbstractShapeGISMap geoProvider = getGISMap();
		// A GIS agent is placed under the map element, limited to the map's draw modes, and
		// appended because before is cleared.
		if (geoProvider != null) { // GIS agent
			parent = geoProvider;
			drawMode = geoProvider.getDrawMode().intersection(drawMode);
			before = null;
		}
		return super.updateSVGProperties(commands, drawMode, isRun, parent, before);
	}

	@Override
	protected boolean prepareSVGCommands(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun) {
		if (isAttached()) {
			ShapeTopLevelPresentationGroup presentation = embeddedObject.getPresentationShape();
			// The agent's presentation is written as children of this shape, with the intersection
			// of both draw modes; its svgId is set to -1 just before.
			presentation.svgId = -1;
			return presentation.writeSVGChildren(commands, getDrawMode().intersection(drawMode), true, this);
		} else {
			return false;
		}
	}
	
	@MireMexInternalAPI
	@Override
	public void resetSVGState() {
		super.resetSVGState();
		if (embeddedObject != null) {
			// An agent without a space is reset only if this shape owns its group; one with a
			// space only if that space is this shape's presentable.
			boolean hasPresentation = embeddedObject.getSpace() == null ? 
					embeddedObject.getPresentationShape().getOwner() == this :
					embeddedObject.getSpace() == getPresentable();
			if (hasPresentation)
				embeddedObject.getPresentationShape().resetSVGState();
		}
	}
	
	@Override
	protected void collectSVGAttributes(List<String> attributes, List<String> values, boolean isRun) {
		super.collectSVGAttributes(attributes, values, isRun);
		if (getGISMap() != null) {
			if (isDirty(DefaultStyles.DIRTY_SIZE_SCALE)) {
				AgentList parentPopulation = embeddedObject.getPopulation();
				// Settings come from the population's owner when the agent is in a population,
				// otherwise from the agent's own owner.
				AgentAnimationSettings animationSettings = parentPopulation != null ? 
						parentPopulation.getOwner().getAnimationSettingsOf(parentPopulation)
						: embeddedObject.getOwner().getAnimationSettingsOf(embeddedObject);
				if (animationSettings != null) {
					DefaultStyles.addAttribute(attributes, values, "pixels-per-meter", 
							SVGUtils.svgNumberFormat(embeddedObject.getScale().pixelsPerUnit(LengthUnits.METER)));
					// Each zoom is derived from the inverse of a scale value in the animation
					// settings.
					double fixedSize = ShapeGISMap.scaleToZoom(1.0 / animationSettings.getFixedSizeScaleValue());
					DefaultStyles.addAttribute(attributes, values, "real-scale-zoom", 
							Double.toString(ShapeGISMap.scaleToZoom(1.0 / animationSettings.getRealSizeScaleValue())));
					DefaultStyles.addAttribute(attributes, values, "fixed-scale-zoom", 
							Double.toString(fixedSize));
				}
			}
			if (isDirty(DefaultStyles.DIRTY_GEO))
				DefaultStyles.addAttribute(attributes, values, "geo", 
						longitude + "|" + latitude + "|" + SVGUtils.svgNumberFormat(geoRotation));
		}
		// Sent as "0:" followed by the vertical rotation.
		if (isDirty(DefaultStyles.DIRTY_3D_ROTATION)) {
			String verticalRotation = SVGUtils.svgNumberFormat(position.verticalRotation);
			DefaultStyles.addAttribute(attributes, values, "3d-rot", "0:" + verticalRotation);
		}
	}


	/**
	 * Buffer passed to each getAnimationPosition call, so updates fill the same object.
	 */
	private final Position animationPosition = new Position();

	@Override
	protected void addPositionAttributes(List<String> attributes, List<String> values) {
		// GIS agents are placed by the "geo" attribute, so no x/y/rotation is written.
		if (getGISMap() != null)
			return;
		
		double xx = position.x, yy = position.y;
		double rot = position.rotation;
		// The agent offset is rotated and moved by this shape's own frame. For example x=10, y=0,
		// rotation=π/2 and a position of (5,0) rotate to (0,5), then move to (10,5), with rot
		// increased by π/2.
		if (!isZeroOrigin_xjal()) {
			AffineTransform t = new AffineTransform();
			t.translate(x, y);
			if (rotation != 0) {
				t.rotate(rotation);
				rot += rotation;
			}
			t.translate(xx, yy);
			xx = t.getTranslateX();
			yy = t.getTranslateY();
		}
		DefaultStyles.addPosition(attributes, values, xx, yy, rot);
	}

	@Override
	protected void addScaleAttributes(List<String> attributes, List<String> values) {
		// Under a GIS map, scale is carried by the zoom attributes instead.
		if (getGISMap() != null)
			return;
		DefaultStyles.addScaleAttributes(attributes, values, scaleX, scaleY);
	}
	
	@Override
	protected void postSVGZAttributes(List<String> attributes, List<String> values) {
		// Starts from the agent's animation z.
		double zz = position.z;
		// Without zero origin, the value returned by getZWithLevel is added. With zero
		// origin inside a population group, the level's z is subtracted.
		if (!isZeroOrigin_xjal()) {
			zz += getZWithLevel();
		} else {
			if (getLevel() != null && getGroup() instanceof ShapeAgentPopulationGroup) {
				zz -= getLevel().getZ();
			}
		}
		DefaultStyles.addAttribute(attributes, values, "3d-z", zz);
	}
	
	@MireMexInternalAPI
	@Override
	public SVGElement findSVGElement(long id) {
		// This shape's own elements are searched first, then the attached agent's presentation.
		SVGElement ret = super.findSVGElement(id);
		if (ret != null)
			return ret;
		
		if (isAttached())
			return embeddedObject.getPresentationShape().findSVGElement(id);
		return null;
	}
	
	private void setGeoPosition(double lat, double lon, double rot) {
		// DIRTY_GEO is marked only when a value changes.
		if (lat == latitude && lon == longitude && rot == geoRotation)
			return;
		latitude = lat;
		longitude = lon;
		geoRotation = rot;
		markDirty(DefaultStyles.DIRTY_GEO);
	}

}
