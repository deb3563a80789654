/*
 * Binds the generic network machinery to the concrete Node and Path markup of continuous space.
 * Each hook casts the abstract node or path to its concrete class, keeps indices in the elements'
 * networkIndex fields, and hands connection lookups and turn costs to Node. Lengths are converted
 * between the given units and pixels through LengthParameter, relative to the owning agent. The
 * level can only be set before the network is initialized.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.UtilitiesCollection;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Network of {@link Node}s and {@link Path}s on a {@link Level}, in continuous space (lengths in pixels).
 * Agents move along the shortest routes of the network.
 */
public class Network extends AbstractNetwork<Node, Path> implements LevelMarkupAggregator {
	private static final long serialVersionUID = -7519785003372862633L;

	private transient Level level;

	/**
	 * Creates a network of the given agent.
	 */
	public Network(Agent owner, String name) {
		super(owner, name, true, false);
	}

	/**
	 * Creates a network of the given agent with the given nodes and paths.
	 */
	public Network(Agent owner, String name, NetworkMarkupElement... elements) {
		this(owner, name);
		// Elements are added one at a time in the order of the array.
		for (NetworkMarkupElement e : elements) {
			add(e);
		}
	}

	@Override
	public Agent getSpace() {
		return (Agent) getOwner();
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	@MireMexInternalAPI
	public void setLevel(Level level) {
		// checkNotInitialized refuses to change the level once the network has been initialized.
		checkNotInitialized();
		this.level = level;
	}

	@Override
	@MireMexInternalAPI
	public Stream<? extends AbstractMarkup> elementsInternal() {
		// The stream gives every node first and then every path.
		return UtilitiesCollection.streamOfElements(new Collection[] { nodes(), paths() });
	}

	// ---------------------------------------------------------------------
	// Hooks

	@Override
	void attachElement(INetworkMarkupElement member, int index) {
		NetworkMarkupElement e = (NetworkMarkupElement) member;
		// An element with no owner agent takes this network's agent, so its errors and warnings go
		// through that agent; an element that already has an owner keeps it.
		if (e.getSpace() == null) {
			e.setOwner(getSpace());
		}
		// addToNetwork throws if the element already belongs to a different network; otherwise it
		// records this network and the index.
		e.addToNetwork(this, index);
	}

	@Override
	void assignNodeIndex(INode node, int index) {
		((Node) node).networkIndex = index;
	}

	@Override
	NodeConnection getConnection(INode node) {
		return ((Node) node).getNodeConnection();
	}

	@Override
	double transitionDistance(INode node, IPath from, IPath to, Point prevPoint, Point nextPoint) {
		return ((Node) node).getPathCost((Path) from, (Path) to, prevPoint, nextPoint);
	}

	@Override
	IPath otherPath(INode node, IPath path) {
		// Returns the first connected path that is a different object from the given one, or null
		// when there is none, as for a node whose only connection is that path.
		for (int i = 0; i < node.getConnectionsCount(); i++) {
			IPath p = node.getConnection(i);
			if (p != path) {
				return p;
			}
		}
		return null;
	}

	@Override
	int nodeIndex(INode node) {
		return ((Node) node).networkIndex;
	}

	@Override
	int pathIndex(IPath path) {
		return ((Path) path).networkIndex;
	}

	@Override
	ShortestPathData<Node, Path> createShortestPathData() {
		return new ContinuousShortestPathData<>();
	}

	@Override
	protected double fromNetworkUnits(double length, LengthUnits units) {
		// Converts a pixel length to the requested units for this network's agent.
		return LengthParameter.toLengthUnits(getSpace(), length, units);
	}

	@Override
	protected double toNetworkUnits(double length, LengthUnits units) {
		// Converts a length in the given units to pixels, so the network stores every length in
		// pixels.
		return LengthParameter.toPixels(getSpace(), length, units);
	}

	@Override
	@MireMexInternalAPI
	public Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass() {
		// Only agents with the continuous-space extension can use this network.
		return ExtAgentContinuous.class;
	}
}
