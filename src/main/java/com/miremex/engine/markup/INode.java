package com.miremex.engine.markup;

import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.Position;

/**
 * A node of a network: a place where paths meet and agents can stay.
 *
 * @param <N> type of the nodes of the network
 * @param <P> type of the paths of the network
 */
public interface INode<N extends INode<N, P>, P extends IPath<N>> extends INetworkMarkupElement {

	/**
	 * Registers the given path which starts (or ends) at this node.
	 */
	void addConnection(P path, PathEndType side);

	/**
	 * Returns the number of paths connected to this node.
	 */
	int getConnectionsCount();

	/**
	 * Returns the i-th path connected to this node.
	 */
	P getConnection(int i);

	/**
	 * Returns the distance to go inside this node from the end of one path to the end of the other.
	 */
	double getTransferDistance(P path1, P path2);

	/**
	 * Returns the position at the given fraction (0..1) of the way inside this node from the end of one path
	 * to the end of the other.
	 */
	Position getTransferPositionByPercent(P path1, P path2, double percent, Position result);

	/**
	 * Returns the position for the index-th of count agents placed in this node.
	 */
	Position getPosition(int index, int count, Position result);

	/**
	 * Returns the name of this node.
	 */
	String getName();

	/**
	 * Returns the agent extension class of the agents that can stay in this node.
	 */
	Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass();
}
