package com.miremex.engine.markup;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.material_handling.IMaterialFallible;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.markup.material_handling.IOverheadCraneDescriptor;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * An overhead crane with one or more bridges.
 * 
 * <p>Each bridge moves along the runway and carries a trolley.
 * Each trolley carries a hoist that lowers or lifts a hook.</p>
 * 
 * <p>
 * <b>Crane width -</b> extent of the crane along the Y axis (in crane coordinates).
 * </p>
 * <p>
 * <b>Runway length -</b> distance across which bridges can move along the X axis
 * (in crane coordinates).
 * </p>
 *
 */
public class OverheadCrane<T extends Agent> extends Crane<T>
	implements IMaterialFallible, IOverheadCraneDescriptor<T>, Bounded
{
	private static final long serialVersionUID = 2983161125600883962L;

	private IOverheadCraneDescriptor<T> descriptor;

	private List<OverheadCraneBridge> bridges;

	/**
	 * Defaults are in meters: width 10, height 10, runway 20, bridge width 1, safety gap 1.
	 */
	private LengthParameter craneWidth         = new LengthParameter(10.0,                                                AgentConstants.METER);
	private LengthParameter craneHeight        = new LengthParameter(10.0,                                                AgentConstants.METER);
	private LengthParameter runwayLength       = new LengthParameter(20.0,                                                AgentConstants.METER);
	private LengthParameter bridgeWidth        = new LengthParameter(1.0,                                                 AgentConstants.METER);
	private LengthParameter safetyGap          = new LengthParameter(1.0,                                                 AgentConstants.METER);

	private OverheadCraneDrawingType          drawingType       = AgentConstants.OVERHEAD_CRANE_GANTRY;
	private OverheadCraneGirderDrawingType    girderDrawingType = AgentConstants.OVERHEAD_CRANE_GIRDER_DOUBLE_TIE;

	private Color         color       = UtilitiesColor.goldenRod;
	private Color         trolleyColor = UtilitiesColor.gray;
	private double        rotation;
	private boolean       obstacle;

	/**
	 * Creates the overhead crane.
	 */
	public OverheadCrane()
	{
		// The descriptor is created first and handed this crane, so the calls forwarded to it
		// below have a markup to act on.
		descriptor = IMaterialLibraryDescriptorFactory.create(IOverheadCraneDescriptor.class);
		descriptor.setMarkup(this);

		// A default crane always starts with one bridge, so the single-bridge shortcuts work
		// without any further setup.
		OverheadCraneBridge bridge = new OverheadCraneBridge();
		this.bridges = new ArrayList<>();
		addBridge(bridge);
	}

	/**
	 * Constructor for code generation
	 *
	 */
	@MireMexInternalCodegenAPI
	public OverheadCrane(
			Agent root,
			ShapeDrawMode draw,
			boolean isVisible,

			boolean obstacle,

			IOverheadCraneDescriptor<T> descriptor,

			double x, double y, double z,
			double rotation,

			double runwayLength,
			double craneWidth,
			double craneHeight,
			double bridgeWidth,
			double safetyGap,

			Color craneColor,
			Color trolleyColor,
			OverheadCraneDrawingType craneDrawingType,
			OverheadCraneGirderDrawingType girderDrawingType,

			OverheadCraneBridge... bridges
	)
	{
		super(root, draw, isVisible);

		// The position is stored through the superclass. The rotation below is a field of this
		// class, in radians.
		super.setXYZ(new Point(x, y, z));

		this.rotation = rotation;

		// A null descriptor from generated code is replaced by one from the factory, so descriptor
		// is never null after construction.
		if (descriptor == null)
		{
			descriptor = IMaterialLibraryDescriptorFactory.create(IOverheadCraneDescriptor.class);
		}
		this.descriptor = descriptor;
		this.descriptor.setMarkup(this);

		this.runwayLength.setPixels(runwayLength);
		this.craneWidth.setPixels(craneWidth);
		this.craneHeight.setPixels(craneHeight);

		this.bridgeWidth.setPixels(bridgeWidth);
		this.safetyGap.setPixels(safetyGap);

		this.color = craneColor;
		this.trolleyColor = trolleyColor;
		this.drawingType = craneDrawingType;
		this.girderDrawingType = girderDrawingType;
		this.obstacle = obstacle;

		// Unlike addBridge, this stores the bridges without setCrane or beforeStructureChange.
		// doInitialize links and sorts them later.
		this.bridges = EngineUtilities.listOf(bridges);
	}

	/**
	 * Sorts the bridges by their initial offset and assigns their indices
	 */
	private void sortBridges()
	{
		// Bridges are ordered by initial offset in meters, so the order does not depend on the
		// units each offset was set in. Collections.sort is stable, so bridges with equal offsets
		// keep their insertion order. Each bridge's index is then its position in this sorted
		// list.
		Collections.sort(bridges, Comparator.comparingDouble(x -> x.getInitialBridgeOffset(AgentConstants.METER)));
		for (int i = 0; i < bridges.size(); i++)
		{
			bridges.get(i).setIndex(i);
		}
	}

	@Override
	void doInitialize()
	{
		super.doInitialize();
		// Every bridge gets its crane reference before sorting. The code-generation constructor
		// never calls setCrane, so this is where those bridges are linked.
		bridges.forEach(x -> x.setCrane(this));
		// This is the only call of sortBridges. A bridge added by addBridge after initialization
		// is neither re-sorted nor given an index.
		sortBridges();
	}

	@Override
	public void setLevel(Level level)
	{
		super.setLevel(level);
		// The level is passed on to every bridge, so the bridges always share the crane's level.
		for (OverheadCraneBridge bridge : bridges)
		{
			bridge.setLevel(level);
		}
	}

	@Override
	public List<Agent> getAgents()
	{
		return descriptor.getAgents();
	}

	/**
	 * Adds the bridge to the crane.
	 * @param bridge crane bridge
	 */
	public void addBridge(OverheadCraneBridge bridge)
	{
		// beforeStructureChange runs before the list is modified, so it is called while the crane
		// still has its old structure.
		checkNotInitialized();
		bridges.add(bridge);
		bridge.setCrane(this);
	}

	@Override
	public List<Agent> getAgentsInQueue()
	{
		return descriptor.getAgentsInQueue();
	}

	@Override
	public void onBridgeMovementFinished(OverheadCraneBridge bridge)
	{
		descriptor.onBridgeMovementFinished(bridge);
	}

	@Override
	public void onTargetReached(OverheadCraneBridge bridge)
	{
		descriptor.onTargetReached(bridge);
	}

	@Override
	public void onBridgeStateChange(T agent, OverheadCraneBridge bridge, com.miremex.engine.markup.OverheadCraneBridgeState state)
	{
		descriptor.onBridgeStateChange(agent, bridge, state);
	}

	@MireMexInternalAPI
	@Override
	public com.miremex.engine.markup.OverheadCraneBridgeState getState(com.miremex.engine.markup.OverheadCraneBridge bridge)
	{
		return descriptor.getState(bridge);
	}

	@MireMexInternalAPI
	@Override
	public Point getTargetPoint(com.miremex.engine.markup.OverheadCraneBridge bridge)
	{
		return descriptor.getTargetPoint(bridge);
	}

	@MireMexInternalAPI
	@Override
	public Agent getAgent(com.miremex.engine.markup.OverheadCraneBridge bridge)
	{
		return descriptor.getAgent(bridge);
	}

	@MireMexInternalAPI
	@Override
	public double getPriority(com.miremex.engine.markup.OverheadCraneBridge bridge)
	{
		return descriptor.getPriority(bridge);
	}

	@MireMexInternalAPI
	@Override
	public BridgeDirection getDirection(com.miremex.engine.markup.OverheadCraneBridge bridge)
	{
		return descriptor.getDirection(bridge);
	}

	@MireMexInternalAPI
	@Override
	public double getBridgeDistanceTo(com.miremex.engine.markup.OverheadCraneBridge bridge, Point target, LengthUnits units)
	{
		return descriptor.getBridgeDistanceTo(bridge, target, units);
	}

	@MireMexInternalAPI
	@Override
	public List<com.miremex.engine.markup.OverheadCraneBridge> getBridgesOnRouteTo(com.miremex.engine.markup.OverheadCraneBridge bridge, Point target)
	{
		return descriptor.getBridgesOnRouteTo(bridge, target);
	}

	@MireMexInternalAPI
	@Override
	public List<Agent> getQueue(Crane<Agent> crane)
	{
		return descriptor.getQueue(crane);
	}

	@Override
	@MireMexInternalAPI
	public double getCurrentBridgeOffset(OverheadCraneBridge bridge, LengthUnits units)
	{
		return descriptor.getCurrentBridgeOffset(bridge, units);
	}

	@Override
	@MireMexInternalAPI
	public double getCurrentTrolleyOffset(OverheadCraneBridge bridge, LengthUnits units)
	{
		return descriptor.getCurrentTrolleyOffset(bridge, units);
	}

	@Override
	@MireMexInternalAPI
	public double getCurrentHookOffset(OverheadCraneBridge bridge, LengthUnits units)
	{
		return descriptor.getCurrentHookOffset(bridge, units);
	}

	@Override
	@MireMexInternalAPI
	public void attachAgentAnimation(OverheadCraneBridge bridge, T agent)
	{
		descriptor.attachAgentAnimation(bridge, agent);
	}

	@Override
	@MireMexInternalAPI
	public void detachAgentAnimation(OverheadCraneBridge bridge)
	{
		descriptor.detachAgentAnimation(bridge);
	}

	@Override
	@MireMexInternalAPI
	public com.miremex.engine.Position getHookPosition(OverheadCraneBridge bridge)
	{
		return descriptor.getHookPosition(bridge);
	}

	@Override
	@MireMexInternalAPI
	public com.miremex.engine.Position getBridgePosition(OverheadCraneBridge bridge)
	{
		return descriptor.getBridgePosition(bridge);
	}

	@Override
	@MireMexInternalAPI
	public com.miremex.engine.Position getTrolleyPosition(OverheadCraneBridge bridge)
	{
		return descriptor.getTrolleyPosition(bridge);
	}

	/**
	 * Returns initial position of trolley
	 * @param units LengthUnits
	 * @return initial position of trolley
	 */
	public double getInitialTrolleyPosition(LengthUnits units)
	{
		// Single-bridge shortcut: it reports an error when there is more than one bridge, and
		// otherwise acts on the first bridge. With an empty bridge list, get(0) throws
		// IndexOutOfBoundsException.
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method");
		}
		return bridges.get(0).getInitialTrolleyOffset(units);
	}

	/**
	 * Returns initial position of hook
	 * @param units LengthUnits
	 * @return initial position of hook
	 */
	public double getInitialHookPosition(LengthUnits units)
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method");
		}
		return bridges.get(0).getInitialHookOffset(units);
	}

	/**
	 * Returns initial position of bridge
	 * @param units LengthUnits
	 * @return initial position of bridge
	 */
	public double getInitialBridgePosition(LengthUnits units)
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method");
		}
		return bridges.get(0).getInitialBridgeOffset(units);
	}

	/**
	 * Sets initial position of hook
	 * 
	 * @param value initial position of hook
	 * @param units LengthUnits
	 */
	public void setInitialHookPosition(double value, LengthUnits units)
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method");
		}
		bridges.get(0).setInitialHookOffset(value, units);
	}

	/**
	 * Sets initial position of bridge
	 * @param value initial position of bridge
	 * @param units LengthUnits
	 */
	public void setInitialBridgePosition(double value, LengthUnits units)
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method");
		}
		bridges.get(0).setInitialBridgeOffset(value, units);
	}

	/**
	 * Sets initial position of trolley
	 * @param value initial position of trolley
	 * @param units LengthUnits
	 */
	public void setInitialTrolleyPosition(double value, LengthUnits units)
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method");
		}
		bridges.get(0).setInitialTrolleyOffset(value, units);
	}

	@Override
	@MireMexInternalAPI
	public boolean canArriveAt(OverheadCraneBridge bridge, Point point)
	{
		return descriptor.canArriveAt(bridge, point);
	}

	@MireMexInternalCodegenAPI
	@Override
	public void updateDynamicProperties()
	{
		// Each bridge refreshes its own properties first, then a single dirty notification covers
		// the whole crane.
		bridges.forEach(bridge -> bridge.updateDynamicProperties());
		notifyDirtyState();
	}

	@MireMexInternalAPI
	@Override
	public boolean isReady()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		return isReady(bridges.get(0));
	}

	@MireMexInternalAPI
	@Override
	public void onLoading(T agent)
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		onLoading(bridges.get(0), agent);
	}

	@Override
	public void onLoading(OverheadCraneBridge bridge, T agent)
	{
		descriptor.onLoading(bridge, agent);
	}

	@MireMexInternalAPI
	@Override
	public void onUnloading(T agent)
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		onUnloading(bridges.get(0), agent);
	}

	@Override
	public void onUnloading(OverheadCraneBridge bridge, T agent)
	{
		descriptor.onUnloading(bridge, agent);
	}

	@Override
	public void onRelease(OverheadCraneBridge bridge, T agent)
	{
		descriptor.onRelease(bridge, agent);
	}

	@Override
	public void onSeize(OverheadCraneBridge bridge, T agent)
	{
		descriptor.onSeize(bridge, agent);
	}

	// ----- Bounds -----------------------------------------------------------------------------

	@Override
	public boolean contains(double x, double y)
	{
		// The point is first shifted so the crane origin at (getX(), getY()) becomes (0, 0). It is
		// then rotated by minus the crane rotation into crane coordinates.
		Point pt = new Point(x - getX(), y - getY());
		// rotate the point into crane coordinates
		EngineUtilities.rotatePoint(0.0, 0.0, pt, Math.sin(-rotation), Math.cos(-rotation));
		// The test is an axis-aligned box in crane coordinates: X from 0 to the runway length, Y
		// from 0 to the crane width, with every edge counted as inside. For example, take a crane
		// at (100, 50) with rotation 0, runway 20 and width 10. The point (120, 60) is its far
		// corner and is contained, but (120.1, 60) is not.
		if (pt.x >= 0.0
			&& pt.x <= getRunwayLength()
			&& pt.y >= 0.0
			&& pt.y <= getCraneWidth())
		{
			return true;
		}
		return false;
	}

	@MireMexInternalAPI
	@Override
	public void resetStats(OverheadCraneBridge bridge)
	{
		descriptor.resetStats(bridge);
	}

	@MireMexInternalAPI
	@Override
	public double getUtilization(OverheadCraneBridge bridge)
	{
		return descriptor.getUtilization(bridge);
	}

	@MireMexInternalAPI
	@Override
	public void onFailed()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		onFailed(bridges.get(0));
	}

	@MireMexInternalAPI
	@Override
	public void onRepaired()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		onRepaired(bridges.get(0));
	}

	@MireMexInternalAPI
	@Override
	public boolean isFailed()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		return isFailed(bridges.get(0));
	}

	@MireMexInternalAPI
	@Override
	public void fail()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		fail(bridges.get(0));
	}

	@MireMexInternalAPI
	@Override
	public void repair()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}

		repair(bridges.get(0));
	}

	@MireMexInternalAPI
	@Override
	public boolean isFailed(OverheadCraneBridge bridge)
	{
		return descriptor.isFailed(bridge);
	}

	@MireMexInternalAPI
	@Override
	public boolean isReady(OverheadCraneBridge bridge)
	{
		return descriptor.isReady(bridge);
	}

	@Override
	public void onFailed(OverheadCraneBridge bridge)
	{
		descriptor.onFailed(bridge);
	}

	@Override
	public void onRepaired(OverheadCraneBridge bridge)
	{
		descriptor.onRepaired(bridge);
	}

	@MireMexInternalAPI
	@Override
	public void fail(OverheadCraneBridge bridge)
	{
		descriptor.fail(bridge);
	}

	@MireMexInternalAPI
	@Override
	public void repair(OverheadCraneBridge bridge)
	{
		descriptor.repair(bridge);
	}

	@MireMexInternalAPI
	@Override
	public boolean isLoaded(OverheadCraneBridge bridge)
	{
		return descriptor.isLoaded(bridge);
	}

	@Override
	public Position getAbsoluteHookPosition(OverheadCraneBridge bridge)
	{
		// The descriptor may return null. In that case the bridge's initial hook point is used
		// instead, moved by the crane position and rotation with a scale of 1.
		Position pos = descriptor.getAbsoluteHookPosition(bridge);
		if (pos == null)
		{
			Point pt = bridge.getInitialHookPoint();
			DefaultStyles.transformPoint(pt, getX(), getY(), rotation, 1.0, 1.0);
			pos = new Position(pt, getRotation(), 0.0);
		}
		// The level Z is added on both paths, to the descriptor result as well as the fallback. A
		// crane with no level gets no offset.
		pos.z += getLevel() != null ? getLevel().getZ() : 0.0;
		return pos;
	}

	/**
	 * Moves single bridge to the target point
	 *
	 * @param target             - target point
	 */
	@Override
	@MireMexInternalAPI
	public void moveBridge(OverheadCraneBridge bridge, Point target, double priority, boolean acceptUnloadedOnly)
	{
		descriptor.moveBridge(bridge, target, priority, acceptUnloadedOnly);
	}

	/**
	 * Moves with the specified program only
	 */
	@MireMexInternalAPI
	@Override
	public void moveBridgeByProgram(OverheadCraneBridge bridge, CraneProgram program)
	{
		descriptor.moveBridgeByProgram(bridge, program);
	}

	/**
	 * Returns the program the bridge is currently moving with
	 */
	@MireMexInternalAPI
	@Override
	public CraneProgram getBridgeProgram(OverheadCraneBridge bridge)
	{
		return descriptor.getBridgeProgram(bridge);
	}

	/**
	 * @return number of agents handled by specified bridge
	 */
	@MireMexInternalAPI
	@Override
	public int numberOfAgentsHandled(OverheadCraneBridge bridge)
	{
		return descriptor.numberOfAgentsHandled(bridge);
	}

	/**
	 * @return number of conflict for specified bridge
	 */
	@MireMexInternalAPI
	@Override
	public int numberOfConflicts(OverheadCraneBridge bridge)
	{
		return descriptor.numberOfConflicts(bridge);
	}

	/**
	 * @param bridge
	 * @param units
	 * @return distance made by bridge
	 */
	@MireMexInternalAPI
	@Override
	public double totalTravelledDistance(OverheadCraneBridge bridge, LengthUnits units)
	{
		return descriptor.totalTravelledDistance(bridge, units);
	}

	/**
	 * @param bridge
	 * @param units
	 * @return distance made by bridge transporting agents
	 */
	@MireMexInternalAPI
	@Override
	public double totalTransportationDistance(OverheadCraneBridge bridge, LengthUnits units)
	{
		return descriptor.totalTransportationDistance(bridge, units);
	}

	/**
	 * @param bridge
	 * @param units
	 * @return distance in conflict for specified bridge
	 */
	@MireMexInternalAPI
	@Override
	public double totalDistanceInConflict(OverheadCraneBridge bridge, LengthUnits units)
	{
		return descriptor.totalDistanceInConflict(bridge, units);
	}

	/**
	 * @param bridge
	 * @param units
	 * @return time the bridge was moving
	 */
	@MireMexInternalAPI
	@Override
	public double totalTravellingTime(OverheadCraneBridge bridge, TimeUnits units)
	{
		return descriptor.totalTravellingTime(bridge, units);
	}

	/**
	 * @param bridge
	 * @param units
	 * @return average cycle time for specified bridge
	 */
	@MireMexInternalAPI
	@Override
	public double averageCycleTime(OverheadCraneBridge bridge, TimeUnits units)
	{
		return descriptor.averageCycleTime(bridge, units);
	}

	/**
	 * @param bridge
	 * @param state
	 * @param units
	 * @return time that bridge has been in the given state
	 */
	@MireMexInternalAPI
	@Override
	public double timeInState(OverheadCraneBridge bridge, com.miremex.engine.markup.OverheadCraneBridgeState state, TimeUnits units)
	{
		return descriptor.timeInState(bridge, state, units);
	}

	/**
	 * @param bridge
	 * @param units
	 * @return total time in conflicts
	 */
	@MireMexInternalAPI
	@Override
	public double totalTimeInConflicts(OverheadCraneBridge bridge, TimeUnits units)
	{
		return descriptor.totalTimeInConflicts(bridge, units);
	}

	@MireMexInternalAPI
	public IOverheadCraneDescriptor<T> getLibraryDescriptor()
	{
		return descriptor;
	}

	@Override
	public OverheadCraneMovementMode getMovementMode()
	{
		return descriptor.getMovementMode();
	}

	/**
	 * Returns the drawing type for crane elements.
	 * @return drawing type for crane elements
	 */
	public OverheadCraneDrawingType getType()
	{
		return drawingType;
	}

	/**
	 * Returns the drawing type for girder supports.
	 * @return drawing type for girder supports
	 */
	public OverheadCraneGirderDrawingType getGirderType()
	{
		return girderDrawingType;
	}

	/**
	 * Returns body element color.
	 * @return body element color
	 */
	public Color getColor()
	{
		return color;
	}

	/**
	 * Sets crane color.
	 * @param color body element color
	 */
	public void setColor(Color color)
	{
		// Objects.equals handles null colors. An unchanged value returns early without marking a
		// change, so nothing is resent.
		if (Objects.equals(color, this.color))
		{
			return;
		}
		this.color = color;
		addSvgFlags(DefaultStyles.PROPERTY_COLOR);
	}

	/**
	 * Returns trolley color.
	 * @return trolley color
	 */
	public Color getTrolleyColor()
	{
		return trolleyColor;
	}

	/**
	 * Sets trolley color.
	 * @param color trolley color
	 */
	public void setTrolleyColor(Color color)
	{
		if (Objects.equals(color, this.trolleyColor))
		{
			return;
		}
		this.trolleyColor = color;
		addSvgFlags(DefaultStyles.PROPERTY_TROLLEY_COLOR);
	}

	/**
	 * Sets crane drawing type.
	 * @param type drawing type
	 */
	public void setType(OverheadCraneDrawingType type)
	{
		// The drawing type is compared by identity. Setting the same instance again does not mark
		// the geometry as changed.
		if (this.drawingType == type)
		{
			return;
		}
		this.drawingType = type;
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	/**
	 * Sets girder drawing type.
	 * @param type drawing type
	 */
	public void setGirderType(OverheadCraneGirderDrawingType type)
	{
		if (this.girderDrawingType == type)
		{
			return;
		}
		girderDrawingType = type;
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	/**
	 * Return the current rotation of the crane.
	 *
	 * @return crane rotation (given in radians)
	 */
	@Override
	public double getRotation()
	{
		return rotation;
	}

	/**
	 * Returns the width of the crane (along the Y axis in crane coordinates)
	 * @return the width of the crane
	 */
	public double getCraneWidth()
	{
		return craneWidth.getValue(this);
	}

	/**
	 * Returns the width of the crane (along the Y axis in crane coordinates)
	 * @param units LengthUnits
	 * @return the width of the crane
	 */
	public double getCraneWidth(LengthUnits units)
	{
		// These getters convert with the crane's space. The overloads without units call
		// getValue(this) instead.
		return craneWidth.getValue(getSpace(), units);
	}

	/**
	 * Sets the width of the crane (along the Y axis in crane coordinates)
	 * @param value the width of the crane
	 * @param units LengthUnits
	 */
	public void setCraneWidth(double value, LengthUnits units)
	{
		craneWidth.setValue(value, units);
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	/**
	 * Gets height of crane printed on presentation
	 * @param units LengthUnits
	 * @return height of crane printed on presentation
	 */
	@Override
	public double getCraneHeight(LengthUnits units)
	{
		return craneHeight.getValue(getSpace(), units);
	}

	/**
	 * Gets height of crane printed on presentation
	 * @return height of crane printed on presentation
	 */
	@Override
	public double getCraneHeight()
	{
		return craneHeight.getValue(this);
	}

	/**
	 * Sets height of crane printed on presentation
	 * @param value height of crane printed on presentation
	 * @param units LengthUnits
	 */
	public void setCraneHeight(double value, LengthUnits units)
	{
		craneHeight.setValue(value, units);
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	/**
	 * Returns the length of the runway in the crane local coordinates.
	 * It is a distance along the X axis which is covered by the crane.
	 * @return the length of the runway along the axis
	 */
	public double getRunwayLength()
	{
		return runwayLength.getValue(this);
	}

	/**
	 * Returns the length of the runway in the crane local coordinates.
	 * It is a distance along the X axis which is covered by the crane.
	 * @param units LengthUnits
	 * @return the length of the runway along the axis
	 */
	public double getRunwayLength(LengthUnits units)
	{
		return runwayLength.getValue(getSpace(), units);
	}

	/**
	 * Sets the length of the runway in the crane local coordinates.
	 * It is a distance along the X axis which is covered by the crane.
	 * @param value the length of the runway
	 * @param units LengthUnits
	 */
	public void setRunwayLength(double value, LengthUnits units)
	{
		runwayLength.setValue(value, units);
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	/**
	 * Sets the rotation of the crane.
	 *
	 * @param rotation crane rotation (given in radians)
	 */
	public void setRotation(double rotation)
	{
		// Rotation has no equality check, so every call marks the geometry as changed, even with
		// the same value.
		this.rotation = rotation;
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	@Override
	@MireMexInternalAPI
	public Point getInitialHookPoint()
	{
		// Unlike the other single-bridge shortcuts, this one has no check for multiple bridges and
		// always reads the first bridge.
		return bridges.get(0).getInitialHookPoint();
	}

	@Override
	@MireMexInternalAPI
	public Point getInitialHookPoint(LengthUnits units)
	{
		return bridges.get(0).getInitialHookPoint(units);
	}

	/**
	 * Returns crane bridges
	 * @return crane bridges
	 */
	public List<OverheadCraneBridge> getBridges()
	{
		// The returned list is a read-only view. Bridges added later through addBridge show up in
		// it.
		return Collections.unmodifiableList(bridges);
	}

	/**
	 * Returns number of bridges in the crane
	 * @return number of bridges in the crane
	 */
	public int getNumberOfBridges()
	{
		return bridges.size();
	}

	/**
	 * Returns bridge by index
	 *
	 * @param idx bridge index
	 * @return bridge by index
	 */
	public OverheadCraneBridge getBridge(int idx)
	{
		// After initialization, idx matches the index given to the bridge by sortBridges.
		return bridges.get(idx);
	}

	/**
	 * Returns width of a bridge
	 * @return width of a bridge
	 */
	public double getBridgeWidth()
	{
		return bridgeWidth.getValue(this);
	}

	/**
	 * Returns width of a bridge
	 * @param units LengthUnits
	 * @return width of a bridge
	 */
	public double getBridgeWidth(LengthUnits units)
	{
		return bridgeWidth.getValue(getSpace(), units);
	}

	/**
	 * Sets width of a bridge
	 * @param value width of a bridge
	 * @param units LengthUnits
	 */
	public void setBridgeWidth(double value, LengthUnits units)
	{
		// Bridge width changes the structure, so beforeStructureChange runs before the new value
		// is stored. The crane width, height and runway length setters only mark the geometry as
		// changed.
		checkNotInitialized();
		bridgeWidth.setValue(value, units);
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	/**
	 * Gets safety gap
	 * @return safety gap
	 */
	public double getSafetyGap()
	{
		return safetyGap.getValue(this);
	}

	/**
	 * Gets safety gap
	 * @param units LengthUnits
	 * @return safety gap
	 */
	public double getSafetyGap(LengthUnits units)
	{
		return safetyGap.getValue(getSpace(), units);
	}

	/**
	 * Sets safety gap
	 * @param value safety gap
	 * @param units LengthUnits
	 */
	public void setSafetyGap(double value, LengthUnits units)
	{
		// The safety gap is handled like the bridge width: structure notification first, then the
		// value, then the geometry change mark.
		checkNotInitialized();
		safetyGap.setValue(value, units);
		addSvgFlags(DefaultStyles.PROPERTY_GEOMETRY);
	}

	/**
	 * Returns coordinates of the current hook position relative to the overhead crane's one relative to corner.
	 *
	 * @see #getHookPosition
	 * @return coordinates of the current hook position relative to the overhead crane's one relative to corner
	 */
	@MireMexInternalAPI
	public Point getCurrentHookPosition()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}
		Point hookPoint = resolveHookPoint(bridges.get(0));
		// notifyDirtyState runs on every call, even when the hook has not moved.
		notifyDirtyState();
		return hookPoint;
	}

	/**
	 * Returns coordinates of the current hook position for a particular bridge
	 * @return coordinates of the current hook position for a particular bridge
	 */
	@Override
	@MireMexInternalAPI
	public Point getCurrentHookPosition(OverheadCraneBridge bridge)
	{
		Point hookPoint = resolveHookPoint(bridge);
		notifyDirtyState();
		return hookPoint;
	}

	/**
	 * Returns position of the single-bridge overhead crane's hook.
	 *
	 * @see #getCurrentHookPosition()
	 * @return position of the hook
	 */
	@Override
	@MireMexInternalAPI
	public Position getAbsoluteHookPosition()
	{
		if (bridges.size() > 1)
		{
			error("This method is only available for a single-bridge crane. Use the bridge's method of the same name.");
		}
		Position pos = descriptor.getAbsoluteHookPosition(bridges.get(0));
		if (pos == null)
		{
			// getInitialHookPoint() reads the first bridge, so this fallback matches the
			// per-bridge variant for a single-bridge crane.
			Point pt = getInitialHookPoint();
			DefaultStyles.transformPoint(pt, getX(), getY(), rotation, 1.0, 1.0);
			pos = new Position(pt, getRotation(), 0.0);
		}
		pos.z += getLevel() != null ? getLevel().getZ() : 0.0;
		return pos;
	}

	/**
	 * Returns the current hook point of the bridge, or its initial hook point if there is none yet
	 */
	private Point resolveHookPoint(OverheadCraneBridge bridge)
	{
		// The descriptor may return null. The bridge's initial hook point is used then, so callers
		// always get a point from the descriptor or the bridge.
		Point hookPoint = descriptor.getCurrentHookPosition(bridge);
		if (hookPoint == null)
		{
			hookPoint = bridge.getInitialHookPoint();
		}
		return hookPoint;
	}

	//region acceleration/deceleration
	/**
	 * Sets flag to enable or disable acceleration
	 * @param flag {@code true} to enable acceleration
	 */
	@Override
	public void setAccelerationEnabled(boolean flag)
	{
		descriptor.setAccelerationEnabled(flag);
	}

	/**
	 * @return speed of the trolley with or without agent
	 */
	@Override
	public double trolleySpeed(T agent, boolean isLoaded, SpeedUnits units)
	{
		return descriptor.trolleySpeed(agent, isLoaded, units);
	}

	/**
	 * @return speed of the hoist with or without agent
	 */
	@Override
	public double hoistSpeed(T agent, boolean isLoaded, SpeedUnits units)
	{
		return descriptor.hoistSpeed(agent, isLoaded, units);
	}

	/**
	 * @return speed of the bridge with or without agent
	 */
	@Override
	public double bridgeSpeed(T agent, boolean isLoaded, SpeedUnits units)
	{
		return descriptor.bridgeSpeed(agent, isLoaded, units);
	}

	/**
	 * Sets movement mode for crane bridges
	 */
	@Override
	public void setMovementMode(OverheadCraneMovementMode mode)
	{
		descriptor.setMovementMode(mode);
	}

	/**
	 * @return deceleration of the trolley with or without agent
	 */
	@Override
	public double trolleyDeceleration(T agent, boolean isLoaded, AccelerationUnits units)
	{
		// When acceleration is disabled this returns 0.0 without asking the descriptor. Speeds are
		// not gated this way.
		if (isAccelerationEnabled())
		{
			return descriptor.trolleyDeceleration(agent, isLoaded, units);
		}
		return 0.0;
	}

	/**
	 * @return acceleration of the trolley with or without agent
	 */
	@Override
	public double trolleyAcceleration(T agent, boolean isLoaded, AccelerationUnits units)
	{
		if (isAccelerationEnabled())
		{
			return descriptor.trolleyAcceleration(agent, isLoaded, units);
		}
		return 0.0;
	}

	/**
	 * @return deceleration of the bridge with or without agent
	 */
	@Override
	public double bridgeDeceleration(T agent, boolean isLoaded, AccelerationUnits units)
	{
		if (isAccelerationEnabled())
		{
			return descriptor.bridgeDeceleration(agent, isLoaded, units);
		}
		return 0.0;
	}

	/**
	 * @return acceleration of the bridge with or without agent
	 */
	@Override
	public double bridgeAcceleration(T agent, boolean isLoaded, AccelerationUnits units)
	{
		if (isAccelerationEnabled())
		{
			return descriptor.bridgeAcceleration(agent, isLoaded, units);
		}
		return 0.0;
	}

	/**
	 * Checks if given initial position is correct (for specified bridge).
	 *
	 * @param bridge            Which bridge value corresponds to.
	 * @param initialValueMeter Value of initial position to be validated.
	 */
	@Override
	@MireMexInternalAPI
	public void validateInitialPosition(OverheadCraneBridge bridge, double initialValueMeter)
	{
		descriptor.validateInitialPosition(bridge, initialValueMeter);
	}

	/**
	 * @return the time marker when statistics was reset last time.
	 */
	@Override
	@MireMexInternalAPI
	public double getStatisticsStartTime()
	{
		return descriptor.getStatisticsStartTime();
	}

	/**
	 * @return utilization of the all bridges.
	 */
	@Override
	public double getUtilization()
	{
		return descriptor.getUtilization();
	}

	/**
	 * Resets statistics for all crane bridges
	 */
	@Override
	public void resetStats()
	{
		descriptor.resetStats();
	}

	/**
	 * Returns total number of agent handled by all crane bridges.
	 * @return total number of agent handled
	 */
	public int numberOfAgentsHandled()
	{
		// This is the sum of the per-bridge counts from the descriptor. With an empty bridge list
		// it returns 0.
		return bridges
				.stream()
				.mapToInt(x -> numberOfAgentsHandled(x))
				.sum();
	}

	public void setObstacle(boolean value)
	{
		// The obstacle flag changes the structure but does not mark any presentation property as
		// changed.
		checkNotInitialized();
		this.obstacle = value;
	}

	/**
	 * Returns {@code true} if crane is obstacle, {@code false} otherwise
	 * @return {@code true} if crane is obstacle, {@code false} otherwise
	 */
	public boolean isObstacle()
	{
		return obstacle;
	}

	//endregion

	@MireMexInternalAPI
	public boolean isLoaded()
	{
		// The same single-bridge rule as the other shortcuts, with a differently worded error
		// message.
		if (bridges.size() > 1)
		{
			error("Method allowable only for OverheadCrane with one bridge. Use the method of Bridge.");
		}
		return isLoaded(bridges.get(0));
	}

	@Override
	public boolean isAccelerationEnabled()
	{
		return descriptor.isAccelerationEnabled();
	}

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle()
	{
		// The corners are built unrotated from the crane origin, using the same box as contains().
		// For example, a crane at (0, 0) with runway 20 and width 10 gives (0,0), (20,0), (20,10),
		// (0,10).
		Point[] pts = new Point[4];
		double sx = getX();
		double fx = getX() + getRunwayLength();
		double sy = getY();
		double fy = getY() + getCraneWidth();
		pts[0] = new Point(sx, sy);
		pts[1] = new Point(fx, sy);
		pts[2] = new Point(fx, fy);
		pts[3] = new Point(sx, fy);

		// The rotation pivot is the crane origin, the same point contains() translates to, so both
		// methods agree on the crane's footprint.
		EngineUtilities.rotatePoints(getX(), getY(), pts, rotation);

		return new BoundingRectangle(pts);
	}

	@Override
	protected String getSvgTagName()
	{
		return "MarkupOverheadCrane";
	}

	@Override
	protected void collectSvgAttributes(List<String> names, List<String> values)
	{
		super.collectSvgAttributes(names, values);

		// All geometry parameters are sent together whenever any geometry property changes,
		// including the bridge colors and sizes.
		if (hasSvgFlags(DefaultStyles.PROPERTY_GEOMETRY))
		{
			StringJoiner toJoin = new StringJoiner(" ");
			// The bridge colors are joined with single spaces in list order, which after
			// initialization is the sorted bridge order. For example, two bridges give "c0 c1",
			// with entry i belonging to bridge i.
			bridges.stream()
			       .map(x -> SharedUtils.svgColor(x.getBridgeColor()))
			       .forEach(toJoin::add);
			DefaultStyles.addParam(names, values, "bridge-colors", toJoin);

			DefaultStyles.addParam(names, values, "crane-height", getCraneHeight());
			DefaultStyles.addParam(names, values, "crane-width", getCraneWidth());
			DefaultStyles.addParam(names, values, "crane-safety-gap", getSafetyGap());
			DefaultStyles.addParam(names, values, "runway-length", getRunwayLength());
			DefaultStyles.addParam(names, values, "bridge-width", getBridgeWidth());
			// For the gantry drawing type with a non-null color, the rails are drawn gray.
			// Otherwise the rail color is the crane color, which may be null.
			DefaultStyles.addParam(names, values, "rail-color", drawingType == AgentConstants.OVERHEAD_CRANE_GANTRY && color != null ? UtilitiesColor.gray : color);
			// This is the number of pixels in one meter, so the receiver can convert the
			// pixel-based sizes above into 3D meters.
			DefaultStyles.addParam(names, values, "3d-to-pixels", LengthConversions.toPixels(1.0, LengthUnits.METER));
			DefaultStyles.addParam(names, values, "3d-type", drawingType);
			DefaultStyles.addParam(names, values, "girder-type", girderDrawingType);
		}

		if (hasSvgFlags(DefaultStyles.PROPERTY_COLOR))
		{
			DefaultStyles.addParam(names, values, "crane-color", color);
		}

		if (hasSvgFlags(DefaultStyles.PROPERTY_TROLLEY_COLOR))
		{
			DefaultStyles.addParam(names, values, "trolley-color", trolleyColor);
		}

		// There are three parallel lists with one entry per bridge, in list order. The X, Y and Z
		// of each bridge's hook point are sent under these three names.
		if (hasSvgFlags(DefaultStyles.PROPERTY_POSITION))
		{
			StringJoiner sjX = new StringJoiner(" ");
			StringJoiner sjY = new StringJoiner(" ");
			StringJoiner sjZ = new StringJoiner(" ");

			for (var item : bridges)
			{
				// The initial hook point is the fallback, so a bridge that has not moved yet still
				// produces an entry and the three lists stay the same length.
				Point pt = resolveHookPoint(item);
				sjX.add(SharedUtils.svgNumberFormat(pt.x));
				sjY.add(SharedUtils.svgNumberFormat(pt.y));
				sjZ.add(SharedUtils.svgNumberFormat(pt.z));
			}

			DefaultStyles.addParam(names, values, "bridge-x", sjX);
			DefaultStyles.addParam(names, values, "trolley-y", sjY);
			DefaultStyles.addParam(names, values, "hook-z", sjZ);
		}
	}

}
