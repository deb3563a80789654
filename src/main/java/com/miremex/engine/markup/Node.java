package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;

/**
 * Base class of the network nodes (point nodes and area nodes) connected by {@link Path}s.
 */
public abstract class Node extends NetworkMarkupElement implements INode<Node, Path> {
	private static final long serialVersionUID = -2652404826233587569L;

	/**
	 * Path ends of a node which doesn't restrict its paths.
	 */
	@SuppressWarnings("unchecked")
	public static final PathEnd<Path>[] DEFAULT_PATH_ENDS = new PathEnd[0];

	/**
	 * Ends of the paths that may be connected through this node (empty for no restriction).
	 */
	PathEnd<Path>[] pathEnds = DEFAULT_PATH_ENDS;

	private final ArrayList<Path> connections = new ArrayList<>();

	private final NodeConnection<Node> nodeIndex = new NodeConnection<>();

	private Paint fillColor;
	private Paint lineColor;
	private double lineWidth = 1;
	private boolean selectable;

	public Node() {
	}

	public Node(Agent owner) {
		super(owner);
	}

	public Node(Agent owner, ShapeDrawMode drawMode, boolean visible, Paint fillColor, boolean selectable, double lineWidth, PathEnd<Path>[] pathEnds) {
		super(owner, drawMode, visible);
		this.fillColor = fillColor;
		this.selectable = selectable;
		this.lineWidth = lineWidth;
		this.pathEnds = pathEnds == null ? DEFAULT_PATH_ENDS : pathEnds;
	}

	// ---------------------------------------------------------------------
	// Connections

	@Override
	public void addConnection(Path path, PathEndType side) {
		if (!connections.contains(path)) {
			connections.add(path);
		}
	}

	/**
	 * Removes the given path from the paths of this node.
	 */
	void removeConnection(Path path) {
		connections.remove(path);
	}

	@Override
	public int getConnectionsCount() {
		return connections.size();
	}

	@Override
	public Path getConnection(int i) {
		return connections.get(i);
	}

	NodeConnection<Node> getNodeConnection() {
		return nodeIndex;
	}

	/**
	 * Returns the cost of going across this node from the path {@code fromPath} to the path {@code toPath}:
	 * by default, the straight distance between their ends at this node.
	 */
	double getPathCost(Path fromPath, Path toPath, Point fromPoint, Point toPoint) {
		return pathEnd(fromPath, fromPoint).distance(pathEnd(toPath, toPoint));
	}

	/**
	 * Returns the end of the given path at this node.
	 */
	Point pathEnd(Path path, Point result) {
		return path.getSource() == this ? path.getStartPoint(result == null ? new Point() : result) : path.getEndPoint(result == null ? new Point() : result);
	}

	@Override
	public double getTransferDistance(Path path1, Path path2) {
		return getPathCost(path1, path2, null, null);
	}

	@Override
	public Position getTransferPositionByPercent(Path path1, Path path2, double percent, Position result) {
		if (result == null) {
			result = new Position();
		}
		Point p1 = pathEnd(path1, null);
		Point p2 = pathEnd(path2, null);
		result.setLocation(p1.x + (p2.x - p1.x) * percent, p1.y + (p2.y - p1.y) * percent, p1.z + (p2.z - p1.z) * percent);
		result.rotation = p1.equals(p2) ? Double.NaN : Math.atan2(p2.y - p1.y, p2.x - p1.x);
		result.verticalRotation = 0;
		return result;
	}

	/**
	 * Returns the agent extension class of the agents moving in networks of such nodes.
	 */
	@Override
	@MireMexInternalAPI
	public Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass() {
		return ExtAgentContinuous.class;
	}

	// ---------------------------------------------------------------------
	// Geometry

	/**
	 * Returns z of this node.
	 */
	public abstract double getZ();

	@Override
	public Position getPosition(int index, int count, Position result) {
		if (result == null) {
			result = new Position();
		}
		randomPointInside(result);
		result.rotation = Double.NaN;
		result.verticalRotation = Double.NaN;
		return result;
	}

	// ---------------------------------------------------------------------
	// Colours

	public void setFillColor(Paint fillColor) {
		this.fillColor = fillColor;
		addSvgFlags(DefaultStyles.COLOR);
	}

	public Color getFillColor() {
		return fillColor instanceof Color ? (Color) fillColor : null;
	}

	public Texture getFillTexture() {
		return fillColor instanceof Texture ? (Texture) fillColor : null;
	}

	public void setLineColor(Color lineColor) {
		setLineColor((Paint) lineColor);
	}

	public void setLineColor(Paint lineColor) {
		this.lineColor = lineColor;
		addSvgFlags(DefaultStyles.COLOR);
	}

	public Color getLineColor() {
		return lineColor instanceof Color ? (Color) lineColor : null;
	}

	public Texture getLineTexture() {
		return lineColor instanceof Texture ? (Texture) lineColor : null;
	}

}
