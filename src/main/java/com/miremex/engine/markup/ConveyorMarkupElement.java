package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

/**
 * Base class of the elements of a {@link ConveyorNetwork}: conveyor paths, the parts placed on
 * them (stations, spurs, positions) and conveyor nodes. The element takes its level from the
 * network it is added to; its geometry is given in the coordinates of that level.
 *
 * @param <T> the agent type conveyed
 */
public abstract class ConveyorMarkupElement<T extends Agent> extends MarkupShape implements INetworkMarkupElement {
	private static final long serialVersionUID = -1120764582412460297L;

	/** The network this element belongs to. */
	@MireMexCustomSerialization
	transient ConveyorNetwork network;

	/** What gives this element its level: the network, unless set otherwise. */
	@MireMexCustomSerialization
	transient HasLevel level;

	/** Draw mode set for this element alone, null to use the inherited one. */
	private ShapeDrawMode ownDrawMode;

	protected ConveyorMarkupElement() {
	}

	protected ConveyorMarkupElement(Agent owner, ShapeDrawMode drawMode, boolean visible) {
		super(owner, drawMode, visible);
	}

	/**
	 * Returns the conveyor network this element belongs to.
	 */
	@Override
	public ConveyorNetwork getNetwork() {
		return network;
	}

	/**
	 * Adds this element to the given network; the element takes its level from it.
	 */
	@MireMexInternalAPI
	public void setNetwork(ConveyorNetwork network) {
		this.network = network;
		this.level = network;
	}

	@Override
	public Level getLevel() {
		HasLevel l = level != null ? level : network;
		return l == null ? null : l.getLevel();
	}

	@Override
	protected AbstractMarkupAggregator<?> getAggregator() {
		return network;
	}

	@Override
	public ShapeDrawMode getDrawMode() {
		return ownDrawMode != null ? ownDrawMode : super.getDrawMode();
	}

	/**
	 * Sets the draw mode of this element alone.
	 */
	void setDrawMode(ShapeDrawMode drawMode) {
		this.ownDrawMode = drawMode;
	}

	/**
	 * Ensures that this element is linked to its owner agent, whose space converts its lengths.
	 */
	void ensureLinked() {
		validateOwner();
	}

	/**
	 * Moves the given point (or position) from the coordinates of the level to absolute ones.
	 */
	void addOutsideLevelZ(Point point) {
		if (point != null) {
			point.z += getOutsideLevelZ();
		}
	}

	/**
	 * Marks the shape of this element changed, so it is drawn anew.
	 */
	void invalidateShape() {
		addSvgFlags(DefaultStyles.SHAPE);
	}

	/**
	 * Called before the connection of this element to its path is rebuilt: the shape is drawn anew.
	 */
	void resetTransition() {
		invalidateShape();
	}
}
