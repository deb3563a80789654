package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.internal.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A network of conveyors on a level: conveyor paths joined by conveyor nodes, and the parts placed
 * on the paths (stations, spurs and positions). Routes through the network follow the paths and
 * cross the nodes by their transfer distances.
 */
public class ConveyorNetwork extends AbstractNetwork<ConveyorNode<?>, ConveyorPath<?>> implements LevelMarkupAggregator {
	private static final long serialVersionUID = 5364092771322437960L;

	private transient Level level;

	/** The parts placed on the paths, in the order they were added. */
	private final List<ConveyorPathPart<?>> partList = new ArrayList<>();

	public ConveyorNetwork(Agent owner, String name) {
		super(owner, name, true, false);
	}

	public ConveyorNetwork(Agent owner, String name, ConveyorMarkupElement<?>... elements) {
		this(owner, name);
		for (ConveyorMarkupElement<?> e : elements) {
			add(e);
		}
	}

	/**
	 * Adds the given conveyor path, node or path part to this network.
	 */
	@Override
	public void add(INetworkMarkupElement element) {
		if (element instanceof ConveyorPathPart) {
			checkNotInitialized();
			attachElement(element, partList.size());
			partList.add((ConveyorPathPart<?>) element);
		} else {
			super.add(element);
		}
	}

	/**
	 * Returns whether this network has been initialized.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns the positions placed on the conveyors of this network.
	 */
	public List<PositionOnConveyor<?>> getPositionsOnConveyors() {
		return partsOf(PositionOnConveyor.class);
	}

	/**
	 * Returns the stations placed on the conveyors of this network.
	 */
	public List<ConveyorStation<?>> getStations() {
		return partsOf(ConveyorStation.class);
	}

	/**
	 * Returns the spurs placed on the conveyors of this network.
	 */
	public List<ConveyorSpur<?>> getSpurs() {
		return partsOf(ConveyorSpur.class);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <E> List<E> partsOf(Class type) {
		return (List<E>) partList.stream().filter(type::isInstance).collect(Collectors.toList());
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
		checkNotInitialized();
		this.level = level;
	}

	/** The elements of this network are shown only while its level is displayed too. */
	@Override
	boolean isDisplayed() {
		return super.isDisplayed() && (level == null || level.isDisplayed());
	}

	@Override
	void validateOwner() {
		super.validateOwner();
		// the elements are initialized before any of them is post-initialized
		elementsInternal().forEach(AbstractMarkup::initializeInternal);
	}

	@Override
	@MireMexInternalAPI
	public Stream<? extends AbstractMarkup> elementsInternal() {
		return Stream.concat(Stream.concat(nodes().stream(), paths().stream()), partList.stream());
	}

	// ---------------------------------------------------------------------
	// Hooks

	@Override
	void attachElement(INetworkMarkupElement member, int index) {
		ConveyorMarkupElement<?> e = (ConveyorMarkupElement<?>) member;
		if (e.getSpace() == null) {
			e.setOwner(getSpace());
		}
		if (e.network != null && e.network != this) {
			throw e.formatError(Messages.MARKUP_ELEMENT_IN_OTHER_NETWORK, e.network.getName());
		}
		e.setNetwork(this);
	}

	@Override
	void assignNodeIndex(INode node, int index) {
		// the index of a node is its place in the node list
	}

	@Override
	NodeConnection getConnection(INode node) {
		return null;
	}

	@Override
	double transitionDistance(INode node, IPath from, IPath to, Point prevPoint, Point nextPoint) {
		return ((ConveyorNode<?>) node).getTransferDistance((ConveyorPath<?>) from, (ConveyorPath<?>) to);
	}

	@Override
	IPath otherPath(INode node, IPath path) {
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
		return nodeList.indexOf(node);
	}

	@Override
	int pathIndex(IPath path) {
		return pathList.indexOf(path);
	}

	@Override
	ShortestPathData<ConveyorNode<?>, ConveyorPath<?>> createShortestPathData() {
		return new ContinuousShortestPathData<>();
	}

	@Override
	protected double fromNetworkUnits(double length, LengthUnits units) {
		return LengthParameter.toLengthUnits(getSpace(), length, units);
	}

	@Override
	protected double toNetworkUnits(double length, LengthUnits units) {
		return LengthParameter.toPixels(getSpace(), length, units);
	}

	@Override
	@MireMexInternalAPI
	public Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass() {
		return ExtAgentContinuous.class;
	}
}
