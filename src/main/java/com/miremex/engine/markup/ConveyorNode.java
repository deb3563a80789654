package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A node of a {@link ConveyorNetwork}: the place where conveyor paths start, end and join. The
 * node keeps its connections in the order they were made; each connected path has this node as its
 * source or its target.
 *
 * @param <T> the agent type conveyed
 */
public abstract class ConveyorNode<T extends Agent> extends ConveyorMarkupElement<T> implements INode<ConveyorNode<?>, ConveyorPath<?>> {
	private static final long serialVersionUID = 2950331734286776412L;

	/** Width of the outline of a node without connections, in pixels. */
	private static final double DEFAULT_SIZE = 10;

	protected double posX;
	protected double posY;
	protected double posZ;
	/** Rotation of the node, in radians. */
	protected double rotation;

	protected Paint fillTexture;
	protected Paint fillColor;

	@MireMexCustomSerialization
	private transient List<ConveyorPath<?>> connections = new ArrayList<>();

	/** Outline of the node, built on first use by {@link #buildSegments(List)}. */
	List<MarkupSegment> segments;

	protected ConveyorNode() {
	}

	protected ConveyorNode(Agent owner, ShapeDrawMode drawMode, boolean visible) {
		super(owner, drawMode, visible);
	}

	@SafeVarargs
	protected ConveyorNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z,
			PathEnd<ConveyorPath<?>>... connections) {
		super(owner, drawMode, visible);
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		connectAll(connections);
	}

	@SafeVarargs
	protected ConveyorNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double rotation,
			Paint fillTexture, Paint fillColor, PathEnd<ConveyorPath<?>>... connections) {
		super(owner, drawMode, visible);
		this.posX = x;
		this.posY = y;
		this.rotation = rotation;
		this.fillTexture = fillTexture;
		this.fillColor = fillColor;
		connectAll(connections);
	}

	private void connectAll(PathEnd<ConveyorPath<?>>[] ends) {
		if (ends != null) {
			for (PathEnd<ConveyorPath<?>> end : ends) {
				addConnection(end.getPath(), end.getType());
			}
		}
	}

	// ---------------------------------------------------------------------
	// Connections

	/**
	 * Connects the given end of the given path to this node. The path takes this node as its
	 * source (for {@link PathEndType#BEGIN}) or target (for {@link PathEndType#END}).
	 */
	@Override
	public void addConnection(ConveyorPath<?> path, PathEndType pathEnd) {
		if (path == null || connections.contains(path)) {
			return;
		}
		if (!acceptPath(path)) {
			throw formatError(Messages.CONVEYOR_CANNOT_BE_CONNECTED, path.getFullName(), getFullName());
		}
		connections.add(path);
		// the path registers its end here too, which finds the path already connected
		if (pathEnd == PathEndType.BEGIN) {
			path.setSource(this);
		} else {
			path.setTarget(this);
		}
	}

	/**
	 * Disconnects the given path from this node.
	 */
	void removeConnection(ConveyorPath<?> path) {
		connections.remove(path);
	}

	/**
	 * Returns whether the given path may be connected to this node. Any path may by default.
	 */
	boolean acceptPath(ConveyorPath<?> path) {
		return true;
	}

	@Override
	public int getConnectionsCount() {
		return connections.size();
	}

	@Override
	public ConveyorPath<?> getConnection(int i) {
		return connections.get(i);
	}

	/**
	 * Returns the paths connected to this node, in the order they were connected.
	 */
	public List<ConveyorPath<?>> getConnections() {
		return Collections.unmodifiableList(connections);
	}

	/**
	 * Returns the connected paths that start at this node.
	 */
	public List<ConveyorPath<?>> getOutgoingPaths() {
		List<ConveyorPath<?>> result = new ArrayList<>();
		for (ConveyorPath<?> path : connections) {
			if (path.getSource() == this) {
				result.add(path);
			}
		}
		return result;
	}

	/**
	 * Returns the connected paths that end at this node.
	 */
	public List<ConveyorPath<?>> getIncomingPaths() {
		List<ConveyorPath<?>> result = new ArrayList<>();
		for (ConveyorPath<?> path : connections) {
			if (path.getTarget() == this) {
				result.add(path);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------------
	// Geometry

	/**
	 * Returns the point of this node.
	 */
	public Point getXYZ() {
		return getXYZ(null);
	}

	/**
	 * Returns the point of this node, written to the given point if it is not null.
	 */
	public Point getXYZ(Point out) {
		if (out == null) {
			out = new Point();
		}
		out.setLocation(posX, posY, posZ);
		return out;
	}

	/**
	 * Sets the rotation of the given position: the rotation of this node if it has one, otherwise
	 * the direction of its first connected path where it meets this node.
	 */
	void applyOrientation(Position position) {
		if (rotation != 0 || connections.isEmpty()) {
			position.rotation = rotation;
			position.verticalRotation = 0;
			return;
		}
		ConveyorPath<?> path = connections.get(0);
		Position end = path.getSource() == this ? path.getStartPosition(null) : path.getEndPosition(null);
		position.rotation = end.rotation;
		position.verticalRotation = end.verticalRotation;
	}

	/**
	 * Returns the point of this node as the nearest point and the squared distance to it.
	 */
	@Override
	public double getNearestPoint(Point point, Point result) {
		if (result != null) {
			result.setLocation(posX, posY, posZ);
		}
		return point.distanceSq(posX, posY, posZ);
	}

	/**
	 * Returns the point of this node.
	 */
	@Override
	public Point randomPointInside(Random random, Point result) {
		return getXYZ(result);
	}

	/**
	 * Returns whether the given point lies inside the outline of this node.
	 */
	@Override
	public boolean contains(double x, double y) {
		if (segments == null) {
			segments = new ArrayList<>();
			buildSegments(segments);
		}
		// the outline is convex: the point is inside when it is on the left of every side
		for (MarkupSegment s : segments) {
			Point a = s.getStart(null);
			Point b = s.getEnd(null);
			if ((b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the position of this node for every item placed on it.
	 */
	@Override
	public Position getPosition(int index, int count, Position result) {
		if (result == null) {
			result = new Position();
		}
		result.setLocation(posX, posY, posZ);
		applyOrientation(result);
		return result;
	}

	/**
	 * Returns the distance an item travels across this node from the path {@code from} to the path
	 * {@code to}.
	 */
	@Override
	public abstract double getTransferDistance(ConveyorPath<?> from, ConveyorPath<?> to);

	/**
	 * Returns the position of an item that has gone the given fraction of the way across this node,
	 * on the way from the end of {@code from} through the centre of this node to the end of
	 * {@code to}, the way the transfer distance is measured.
	 */
	@Override
	public Position getTransferPositionByPercent(ConveyorPath<?> from, ConveyorPath<?> to, double percent, Position result) {
		if (result == null) {
			result = new Position();
		}
		Point a = endAtThisNode(from);
		Point b = endAtThisNode(to);
		Point centre = new Point(posX, posY, posZ);
		double leg = a.distance(centre);
		double along = percent * (leg + centre.distance(b));
		if (along > leg) {
			along -= leg;
			leg = centre.distance(b);
			a = centre;
		} else {
			b = centre;
		}
		percent = leg == 0 ? 0 : along / leg;
		result.setLocation(a.x + (b.x - a.x) * percent, a.y + (b.y - a.y) * percent, a.z + (b.z - a.z) * percent);
		if (a.x != b.x || a.y != b.y) {
			result.rotation = Math.atan2(b.y - a.y, b.x - a.x);
			result.verticalRotation = 0;
		} else {
			applyOrientation(result);
		}
		return result;
	}

	private Point endAtThisNode(ConveyorPath<?> path) {
		return path.getSource() == this ? path.getStartPoint(null) : path.getEndPoint(null);
	}

	/**
	 * Builds the outline of this node: a square around its point, as wide as its widest connected
	 * path and turned by its rotation.
	 */
	void buildSegments(List<MarkupSegment> out) {
		double size = DEFAULT_SIZE;
		if (!connections.isEmpty()) {
			size = 0;
			for (ConveyorPath<?> path : connections) {
				size = Math.max(size, path.getLineWidth());
			}
		}
		double h = size / 2;
		double cos = Math.cos(rotation);
		double sin = Math.sin(rotation);
		double[][] corners = { { -h, -h }, { h, -h }, { h, h }, { -h, h } };
		Point[] points = new Point[4];
		for (int i = 0; i < 4; i++) {
			double dx = corners[i][0];
			double dy = corners[i][1];
			points[i] = new Point(posX + dx * cos - dy * sin, posY + dx * sin + dy * cos, posZ);
		}
		for (int i = 0; i < 4; i++) {
			Point s = points[i];
			Point e = points[(i + 1) % 4];
			out.add(new MarkupSegmentLine(s.x, s.y, s.z, e.x, e.y, e.z));
		}
	}

	/**
	 * Returns the agent extension required by the agents moving through this node.
	 */
	@Override
	@MireMexInternalAPI
	public Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass() {
		return ExtAgentContinuous.class;
	}

	// ---------------------------------------------------------------------
	// Items

	/** Called when the leading edge of an item enters this node. */
	abstract void onLeadingEdgeEnter(T agent);

	/** Called when the trailing edge of an item enters this node. */
	abstract void onTrailingEdgeEnter(T agent);

	/** Called when the leading edge of an item leaves this node. */
	abstract void onLeadingEdgeExit(T agent);

	/** Called when the trailing edge of an item leaves this node. */
	abstract void onTrailingEdgeExit(T agent);

	// ---------------------------------------------------------------------
	// SVG

	@Override
	@MireMexInternalAPI
	protected void collectSvgAttributes(List<String> names, List<String> values) {
		super.collectSvgAttributes(names, values);
		if (hasSvgFlags(DefaultStyles.POSITION)) {
			DefaultStyles.addPosition(names, values, posX, posY, rotation);
			DefaultStyles.addAttribute(names, values, "3d-z", getOutsideLevelZ() + posZ);
		}
		if (hasSvgFlags(DefaultStyles.FILL)) {
			DefaultStyles.addAttribute(names, values, "fill", fillTexture != null ? fillTexture : fillColor);
		}
	}
}
