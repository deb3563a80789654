package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.descriptors.IAreaNodeDescriptor;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;

/**
 * Base class of the network nodes that are areas: agents stay at points inside them,
 * and the area surface may be sloped.
 *
 * @param <T> type of the agents in the area
 */
public abstract class AreaNode<T extends Agent> extends Node {
	private static final long serialVersionUID = 4087011338412347806L;

	/** Position of the area (its anchor corner), in pixels */
	protected double x;
	protected double y;
	protected double z;

	/** Slope of the area surface, null for a flat area */
	protected Slope anchor;

	/** The surface is z + vx * dx + vy * dy - vz at the point (dx, dy) relative to (x, y) */
	protected double vx;
	protected double vy;
	protected double vz;

	PositionChoiceMode positionChoiceMode = PositionChoiceMode.POSITION_CHOICE_RANDOM;

	private IAreaNodeDescriptor<T> descriptor;
	private Paint shadowColor;
	private double zHeight;
	private LineStyle edgeStyle;
	private boolean computeRandomDestExtraPoint;
	private double attractionAreaSize = 10;
	private Attractor[] attractors = new Attractor[0];

	public AreaNode() {
	}

	public AreaNode(Agent owner) {
		super(owner);
	}

	public AreaNode(Agent owner, ShapeDrawMode drawMode, boolean visible, IAreaNodeDescriptor<T> descriptor, double x, double y, double z, Slope slope,
			Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle, PositionChoiceMode positionChoiceMode, PathEnd<Path>[] pathEnds, Attractor[] attractors) {
		this(owner, drawMode, visible, x, y, z, slope, color, shadowColor, zHeight, edgeStyle, positionChoiceMode, false, 10, pathEnds, attractors);
		this.descriptor = descriptor;
	}

	public AreaNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, Slope slope, Paint color, Paint shadowColor,
			double zHeight, LineStyle edgeStyle, PositionChoiceMode positionChoiceMode, boolean computeRandomDestExtraPoint, double attractionAreaSize,
			PathEnd<Path>[] pathEnds, Attractor[] attractors) {
		super(owner, drawMode, visible, color, false, 1, pathEnds);
		this.x = x;
		this.y = y;
		this.z = z;
		this.anchor = slope;
		this.shadowColor = shadowColor;
		this.zHeight = zHeight;
		this.edgeStyle = edgeStyle;
		if (positionChoiceMode != null) {
			this.positionChoiceMode = positionChoiceMode;
		}
		this.computeRandomDestExtraPoint = computeRandomDestExtraPoint;
		this.attractionAreaSize = attractionAreaSize;
		if (attractors != null) {
			this.attractors = attractors;
			for (Attractor a : attractors) {
				a.setOwner(this);
			}
		}
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public double getZ() {
		return z;
	}

	/**
	 * Returns z of the area bottom, with the z of its level.
	 */
	double getBaseZ() {
		return z + getOutsideLevelZ();
	}

	/**
	 * Returns the area of this node in the given units.
	 */
	public abstract double area(AreaUnits units);

	@Override
	void doInitialize() {
		super.doInitialize();
		updateAxes();
	}

	/**
	 * Computes the surface gradient (vx, vy) from the slope and vz, the surface rise at the slope anchor point.
	 */
	void updateAxes() {
		if (anchor == null) {
			vx = vy = vz = 0;
			return;
		}
		if (anchor.getType() == SlopeType.SLOPE_TYPE_ANGLE) {
			double t = Math.tan(anchor.getVerticalAngle());
			vx = t * Math.cos(anchor.getHorizontalAngle());
			vy = t * Math.sin(anchor.getHorizontalAngle());
		} else {
			double lenSq = anchor.getDx() * anchor.getDx() + anchor.getDy() * anchor.getDy();
			vx = lenSq == 0 ? 0 : anchor.getDz() * anchor.getDx() / lenSq;
			vy = lenSq == 0 ? 0 : anchor.getDz() * anchor.getDy() / lenSq;
		}
		vz = vx * anchor.getX() + vy * anchor.getY();
	}

	/**
	 * Returns z of the area surface at the point (dx, dy) relative to the area position.
	 */
	public double getZAt(double dx, double dy) {
		return z + vx * dx + vy * dy - vz;
	}

	@Override
	public Position getPosition(int index, int count, Position result) {
		result = super.getPosition(index, count, result);
		addOutsideLevelZ(result);
		return result;
	}
}
