package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.IRouteProvider;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.NetworkPosition;

/**
 * A network of nodes and paths along which agents move by the shortest routes.
 *
 * @param <N> type of the nodes
 * @param <P> type of the paths
 */
public interface INetwork<N extends INode<N, P>, P extends IPath<N>> extends IRouteProvider<ShortestPathData<N, P>> {

	/**
	 * Returns the agent this network belongs to.
	 */
	Agent getSpace();

	/**
	 * Returns the name of this network.
	 */
	String getName();

	int getNodeCount();

	N getNode(int index);

	int getPathCount();

	P getPath(int index);

	/**
	 * Returns the node nearest to the given point.
	 */
	N getNearestNode(Point point);

	/**
	 * Returns the distance between two points in the straight line (in network units).
	 */
	double getPlainDistance(Point from, Point to);

	/**
	 * Calculates the shortest route from the position {@code from} (in the node {@code fromNode}, if known)
	 * to the point {@code to} (in the node {@code toNode}, if known), stores it in {@code data} and returns its length.
	 */
	double getDistance(Position from, Point to, N fromNode, N toNode, ShortestPathData<N, P> data);

	/**
	 * Writes into {@code position} the point of the route in {@code data} which lies {@code remaining}
	 * before the end of the route, with the node or the path it belongs to.
	 */
	void getPosition(ShortestPathData<N, P> data, double remaining, NetworkPosition position);
}
