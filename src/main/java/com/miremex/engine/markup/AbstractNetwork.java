package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.NetworkPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Base class of the networks of nodes and paths. Holds the elements, gives them their indices
 * and finds the shortest routes between points and nodes.
 * <p>
 * A route goes from the source point straight to the end of a path at the start node, along the paths
 * (and across the nodes between them) to the end node, and straight to the target point.
 *
 * @param <N> type of the nodes
 * @param <P> type of the paths
 */
public abstract class AbstractNetwork<N extends INode<N, P>, P extends IPath<N>> extends AbstractMarkupAggregator<Object> implements INetwork<N, P> {
	private static final long serialVersionUID = -2917216005385549126L;

	protected ArrayList<N> nodeList = new ArrayList<>();
	protected ArrayList<P> pathList = new ArrayList<>();

	/**
	 * Whether the zero-length segments of the paths are treated as connections to the other segments.
	 */
	protected final boolean connectingZeroLengthSegment;

	protected AbstractNetwork(Object owner, String name, boolean visible, boolean connectingZeroLengthSegment) {
		super(owner, name);
		this.visible = visible;
		this.connectingZeroLengthSegment = connectingZeroLengthSegment;
	}

	// ---------------------------------------------------------------------
	// Elements

	/**
	 * Adds the given node, path or other element (such as a rack) to this network.
	 */
	@SuppressWarnings("unchecked")
	public void add(INetworkMarkupElement element) {
		checkNotInitialized();
		if (element instanceof INode) {
			N node = (N) element;
			int index = nodeList.size();
			nodeList.add(node);
			assignNodeIndex(node, index);
			attachElement(element, index);
		} else if (element instanceof IPath) {
			int index = pathList.size();
			pathList.add((P) element);
			attachElement(element, index);
		} else {
			attachElement(element, -1);
		}
	}

	/**
	 * Returns the nodes of this network.
	 */
	public Collection<N> nodes() {
		return Collections.unmodifiableList(nodeList);
	}

	/**
	 * Returns the paths of this network.
	 */
	public List<P> paths() {
		return Collections.unmodifiableList(pathList);
	}

	@Override
	public int getNodeCount() {
		return nodeList.size();
	}

	@Override
	public N getNode(int index) {
		return nodeList.get(index);
	}

	@Override
	public int getPathCount() {
		return pathList.size();
	}

	@Override
	public P getPath(int index) {
		return pathList.get(index);
	}

	@Override
	public N getNearestNode(Point point) {
		N nearest = null;
		double min = Double.POSITIVE_INFINITY;
		Point tmp = new Point();
		for (N node : nodeList) {
			if (node.contains(point.x, point.y)) {
				return node;
			}
			double d = node.getNearestPoint(point, tmp);
			if (d < min) {
				min = d;
				nearest = node;
			}
		}
		return nearest;
	}

	@Override
	void onInitialized() {
		// the kind of each node follows from the number of its paths
		for (N node : nodeList) {
			NodeConnection<?> connection = getConnection(node);
			if (connection != null) {
				connection.type = NodeType.of(node.getConnectionsCount());
			}
		}
	}

	// ---------------------------------------------------------------------
	// Hooks of the network types

	/**
	 * Binds the given element to this network at the given index.
	 */
	abstract void attachElement(INetworkMarkupElement member, int index);

	abstract void assignNodeIndex(INode node, int index);

	abstract NodeConnection getConnection(INode node);

	/**
	 * Returns the distance across the node from the end of the path {@code from} to the end of the path {@code to}.
	 */
	abstract double transitionDistance(INode node, IPath from, IPath to, Point prevPoint, Point nextPoint);

	/**
	 * Returns the other path of a node with two paths.
	 */
	abstract IPath otherPath(INode node, IPath path);

	abstract int nodeIndex(INode node);

	abstract int pathIndex(IPath path);

	/**
	 * Creates an empty route of the type this network works with.
	 */
	abstract ShortestPathData<N, P> createShortestPathData();

	/**
	 * Converts the given length in network units into the given units.
	 */
	protected abstract double fromNetworkUnits(double length, LengthUnits units);

	/**
	 * Converts the given length in the given units into network units.
	 */
	protected abstract double toNetworkUnits(double length, LengthUnits units);

	/**
	 * Returns the agent extension class required by this type of network.
	 */
	@MireMexInternalAPI
	public abstract Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass();

	@Override
	public abstract Agent getSpace();

	@Override
	public double getPlainDistance(Point from, Point to) {
		return from.distance(to);
	}

	// ---------------------------------------------------------------------
	// Routes

	@Override
	public ShortestPathData<N, P> getPathData(Point from, Point to, ShortestPathData<N, P> result) {
		if (result == null) {
			result = createShortestPathData();
		}
		Position start = from instanceof Position ? (Position) from : new Position(from);
		getDistance(start, to, null, null, result);
		return result;
	}

	@Override
	public double getLength(ShortestPathData<N, P> path) {
		return path.sourceSegmentDistance + path.distance + path.targetSegmentDistance;
	}

	@Override
	public double getDistance(Point from, Point to) {
		return getLength(getPathData(from, to, null));
	}

	@Override
	public Position getPositionAtOffset(ShortestPathData<N, P> path, double offset, Position result) {
		if (result == null) {
			result = new Position();
		}
		fillPosition(path, offset, result, null);
		return result;
	}

	@Override
	public void getPosition(ShortestPathData<N, P> data, double remaining, NetworkPosition position) {
		fillPosition(data, remaining, position, position);
	}

	/**
	 * Returns the node containing the given point, or the nearest node.
	 */
	private N nodeAt(Point p) {
		for (N node : nodeList) {
			if (node.contains(p.x, p.y)) {
				return node;
			}
		}
		return getNearestNode(p);
	}

	@Override
	public double getDistance(Position from, Point to, N fromNode, N toNode, ShortestPathData<N, P> data) {
		checkInitialized();
		data.reset();
		data.network = this;
		data.source = new Point(from.x, from.y, from.z);
		data.target = new Point(to.x, to.y, to.z);
		if (fromNode == null) {
			fromNode = nodeAt(data.source);
		}
		if (toNode == null) {
			toNode = nodeAt(data.target);
		}
		data.fromNode = fromNode;
		data.toNode = toNode;
		data.fromX = from.x;
		data.fromY = from.y;
		data.fromZ = from.z;
		data.toX = to.x;
		data.toY = to.y;
		data.toZ = to.z;

		if (fromNode == null || toNode == null || fromNode == toNode) {
			// inside one node: straight to the target
			data.targetSegmentDistance = getPlainDistance(data.source, data.target);
			data.setFromTargetDirection(data.source);
			return data.targetSegmentDistance;
		}

		findRoute(data, fromNode, toNode);

		P first = data.routePaths.get(0);
		SimpleDirection firstDir = data.routeDirections.get(0);
		P last = data.routePaths.get(data.routePaths.size() - 1);
		SimpleDirection lastDir = data.routeDirections.get(data.routeDirections.size() - 1);
		Point entry = entryPoint(first, firstDir);
		Point exit = exitPoint(last, lastDir);

		data.fromPath = first;
		data.fromDirection = firstDir;
		data.fromOffset = firstDir == SimpleDirection.DIRECTION1 ? 0 : first.length();
		data.toPath = last;
		data.toDirectionReverse = lastDir.reverse();
		data.toOffset = lastDir == SimpleDirection.DIRECTION1 ? last.length() : 0;
		data.cachedFromPath = first;
		data.cachedToPath = last;

		data.sourceSegmentDistance = getPlainDistance(data.source, entry);
		data.targetSegmentDistance = getPlainDistance(exit, data.target);
		data.distance = routeLength(data);
		data.setToSourceDirection(entry);
		data.setFromTargetDirection(exit);
		return getLength(data);
	}

	private static Point entryPoint(IPath<?> path, SimpleDirection direction) {
		return direction == SimpleDirection.DIRECTION1 ? path.getStartPoint(new Point()) : path.getEndPoint(new Point());
	}

	private static Point exitPoint(IPath<?> path, SimpleDirection direction) {
		return direction == SimpleDirection.DIRECTION1 ? path.getEndPoint(new Point()) : path.getStartPoint(new Point());
	}

	/**
	 * Returns the length of the route stored in data along the paths and across the nodes between them.
	 */
	private double routeLength(ShortestPathData<N, P> data) {
		double length = 0;
		for (int i = 0; i < data.routePaths.size(); i++) {
			P p = data.routePaths.get(i);
			length += p.length();
			if (i + 1 < data.routePaths.size()) {
				INode node = data.routeDirections.get(i).getNextNode(p);
				length += transitionDistance(node, p, data.routePaths.get(i + 1), null, null);
			}
		}
		return length;
	}

	/**
	 * Dijkstra's search over the states "arrived at the end of path p moving in direction d";
	 * writes the best route into data.
	 */
	@SuppressWarnings("unchecked")
	private void findRoute(ShortestPathData<N, P> data, N fromNode, N toNode) {
		int n = pathList.size();
		double[] cost = new double[2 * n];
		int[] prev = new int[2 * n];
		Arrays.fill(cost, Double.POSITIVE_INFINITY);
		Arrays.fill(prev, -1);
		PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));

		for (int i = 0; i < fromNode.getConnectionsCount(); i++) {
			P p = fromNode.getConnection(i);
			for (SimpleDirection d : directionsFrom(p, fromNode)) {
				int s = state(p, d);
				double c = getPlainDistance(data.source, entryPoint(p, d)) + p.length();
				if (c < cost[s]) {
					cost[s] = c;
					queue.add(new double[] { c, s });
				}
			}
		}

		int best = -1;
		double bestCost = Double.POSITIVE_INFINITY;
		while (!queue.isEmpty()) {
			double[] top = queue.poll();
			int s = (int) top[1];
			if (top[0] > cost[s]) {
				continue;
			}
			P p = pathList.get(s / 2);
			SimpleDirection d = s % 2 == 1 ? SimpleDirection.DIRECTION1 : SimpleDirection.DIRECTION0;
			N node = (N) d.getNextNode(p);
			if (node == null) {
				continue;
			}
			if (node == toNode) {
				double total = cost[s] + getPlainDistance(exitPoint(p, d), data.target);
				if (total < bestCost) {
					bestCost = total;
					best = s;
				}
				continue;
			}
			for (int i = 0; i < node.getConnectionsCount(); i++) {
				P q = node.getConnection(i);
				if (q == p) {
					continue;
				}
				for (SimpleDirection dq : directionsFrom(q, node)) {
					int sq = state(q, dq);
					double c = cost[s] + transitionDistance(node, p, q, null, null) + q.length();
					if (c < cost[sq]) {
						cost[sq] = c;
						prev[sq] = s;
						queue.add(new double[] { c, sq });
					}
				}
			}
		}
		if (best < 0) {
			throw formatError("There is no route from %s to %s in the network %s", fromNode.getName(), toNode.getName(), getName());
		}
		ArrayList<Integer> states = new ArrayList<>();
		for (int s = best; s >= 0; s = prev[s]) {
			states.add(0, s);
		}
		for (int s : states) {
			data.routePaths.add(pathList.get(s / 2));
			data.routeDirections.add(s % 2 == 1 ? SimpleDirection.DIRECTION1 : SimpleDirection.DIRECTION0);
		}
	}

	private int state(P path, SimpleDirection direction) {
		return 2 * pathIndex(path) + (direction == SimpleDirection.DIRECTION1 ? 1 : 0);
	}

	/**
	 * Returns the directions in which the path can be entered from the given node.
	 */
	private static List<SimpleDirection> directionsFrom(IPath<?> path, INode<?, ?> node) {
		List<SimpleDirection> result = new ArrayList<>(2);
		if (path.getSource() == node) {
			result.add(SimpleDirection.DIRECTION1);
		}
		if (path.getTarget() == node && path.isBidirectional()) {
			result.add(SimpleDirection.DIRECTION0);
		}
		return result;
	}

	/**
	 * Writes into result the point of the route lying {@code remaining} before its end;
	 * binds the network position (if given) to the node or the path of that point.
	 */
	@SuppressWarnings("unchecked")
	private void fillPosition(ShortestPathData<N, P> data, double remaining, Position result, NetworkPosition bindTo) {
		if (remaining <= data.targetSegmentDistance || data.routePaths.isEmpty()) {
			if (data.targetSegmentDistance == 0 || remaining <= 0) {
				result.setLocation(data.target);
			} else {
				data.getFromTargetPosition(remaining, result);
			}
			if (bindTo != null) {
				bindTo.bind(this, data.toNode, null);
			}
			return;
		}
		double onNetwork = remaining - data.targetSegmentDistance;
		if (onNetwork > data.distance) {
			data.getToSourcePosition(onNetwork - data.distance, result);
			if (bindTo != null) {
				bindTo.bind(this, data.fromNode, null);
			}
			return;
		}
		double travelled = data.distance - onNetwork;
		for (int i = 0; i < data.routePaths.size(); i++) {
			P p = data.routePaths.get(i);
			SimpleDirection d = data.routeDirections.get(i);
			double len = p.length();
			if (travelled <= len || i == data.routePaths.size() - 1) {
				double offset = Math.min(travelled, len);
				d.getPositionAtOffset(p, d.getOffsetOnPath(p, offset), result);
				if (bindTo != null) {
					bindTo.bind(this, null, p);
				}
				return;
			}
			travelled -= len;
			N node = (N) d.getNextNode(p);
			P next = data.routePaths.get(i + 1);
			double transfer = transitionDistance(node, p, next, null, null);
			if (travelled <= transfer) {
				node.getTransferPositionByPercent(p, next, transfer == 0 ? 0 : travelled / transfer, result);
				if (bindTo != null) {
					bindTo.bind(this, node, null);
				}
				return;
			}
			travelled -= transfer;
		}
	}
}
