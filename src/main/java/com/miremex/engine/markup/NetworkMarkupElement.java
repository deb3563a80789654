package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.presentation.ShapeDrawMode;

/**
 * Base class of the level markup elements which can be parts of a {@link Network} (nodes, paths, racks).
 */
public abstract class NetworkMarkupElement extends AbstractLevelMarkup implements INetworkMarkupElement {
	private static final long serialVersionUID = 6172964412866402911L;

	/**
	 * The network this element belongs to, or null.
	 */
	transient Network network;

	/**
	 * Index of this element in its network (among the nodes or among the paths).
	 */
	int networkIndex = -1;

	public NetworkMarkupElement() {
	}

	public NetworkMarkupElement(Agent owner) {
		super(owner, MarkupShape.DEFAULT_DRAW_MODE, true);
	}

	public NetworkMarkupElement(Agent owner, ShapeDrawMode drawMode, boolean visible) {
		super(owner, drawMode, visible);
	}

	@Override
	public Network getNetwork() {
		return network;
	}

	/**
	 * Makes this element a member of the given network at the given index.
	 */
	@MireMexInternalAPI
	public void addToNetwork(Network network, int index) {
		if (this.network != null && this.network != network) {
			throw formatError("This space markup element is already contained in some network: %s", this.network.getName());
		}
		this.network = network;
		this.networkIndex = index;
	}

	/**
	 * Adds the z of the level this element is placed on to the given point.
	 */
	void addOutsideLevelZ(Point point) {
		if (point != null) {
			point.z += getOutsideLevelZ();
		}
	}

	@Override
	public double getNearestPoint(Point srcPoint, Point dstPoint) {
		return getNearestPoint(srcPoint.x, srcPoint.y, dstPoint == null ? new Point() : dstPoint);
	}

	/**
	 * Writes into {@code result} the point of this element nearest to (x, y) and returns the squared distance to it.
	 */
	public abstract double getNearestPoint(double x, double y, Point result);

	/**
	 * Writes into {@code result} the point of this element nearest to (x, y, z) and returns the squared distance to it.
	 */
	public abstract double getNearestPoint(double x, double y, double z, Point result);
}
