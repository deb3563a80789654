/*
 * A conveyor station markup that hands capacity, state, loading, processing and delay modes, agent
 * storage, failures, resource use, statistics, task preemption and the edge callbacks to a library
 * descriptor. Each constructor obtains that descriptor, either from
 * IMaterialLibraryDescriptorFactory or from its caller, and links it back with setMarkup(this).
 * The station itself holds only the fill and line paints. Their setters raise style flags, and
 * collectSvgAttributes reads those flags to emit fill and stroke attributes after the superclass's
 * own.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IConveyorSimpleStationDescriptor;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;
import java.util.Objects;

public class ConveyorSimpleStation<T extends Agent> extends ConveyorStation<T> implements IConveyorSimpleStationDescriptor<T> {

	private static final long serialVersionUID = 5240806769910675756L;

	/**
	 * Every delegating method below dereferences this field, so it must be set and linked before
	 * any of them runs.
	 */
	private IConveyorSimpleStationDescriptor<T> descriptor;

	/**
	 * Null by default, so getFillColor and getFillTexture both return null until a fill is set.
	 */
	protected Paint fillPaint = null;
	protected Paint linePaint = ColorConstants.markupDefaultNetwork;

	public ConveyorSimpleStation(ConveyorPath<? extends T> conveyor) {
		super(conveyor);
		// The descriptor is created for the descriptor interface and linked to this station before
		// the constructor returns.
		this.descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorSimpleStationDescriptor.class);
		this.descriptor.setMarkup(this);
	}

	/**
	 * @deprecated use ConveyorSimpleStation(ConveyorPath<? extends T> conveyor) instead
	 */
	@Deprecated
	public ConveyorSimpleStation(ConveyorPath<? extends T> conveyor,
			  ShapeDrawMode drawMode,
			  boolean presentationEnabled,
			  double position,
			  double length) {
		// position is given in meters and converted with the scale of the conveyor's space. At 10
		// pixels per meter, 2 m becomes 20 pixels. The internal constructor below passes
		// position unconverted.
		super(conveyor, drawMode, presentationEnabled,
				conveyor.getSpace().toPixels(position, LengthUnits.METER),
				length);
		// Same descriptor set-up as the primary constructor, run after the superclass has taken
		// the converted position.
		this.descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorSimpleStationDescriptor.class);
		this.descriptor.setMarkup(this);
	}

	/**
	 * @deprecated use ConveyorSimpleStation(ConveyorPath<? extends T> conveyor) instead
	 */
	@Deprecated
	@MireMexInternalAPI
	public ConveyorSimpleStation(ConveyorPath<? extends T> conveyor,
			  ShapeDrawMode drawMode,
			  boolean presentationEnabled,
			  double position,
			  double length,
			  Paint fill,
			  Paint stroke,
			  IConveyorSimpleStationDescriptor<T> descriptor) {
		// Position and length go to the superclass exactly as given.
		super(conveyor, drawMode, presentationEnabled, position, length);
		// The caller's descriptor is used as is. A null one fails at setMarkup.
		this.descriptor = descriptor;
		this.descriptor.setMarkup(this);
		// The paints are stored directly without calling addSvgFlags, so unlike the setters this
		// marks no style for collectSvgAttributes.
		this.fillPaint = fill;
		this.linePaint = stroke;
	}

	public Color getLineColor() {
		// A Paint may be a Color, a Texture or another kind. For example, with a Texture stroke
		// this returns null, and getLineTexture returns that texture.
		return (linePaint instanceof Color) ? (Color)linePaint : null;
	}

	public Texture getLineTexture() {
		return (linePaint instanceof Texture) ? (Texture)linePaint : null;
	}

	public void setLineColor(Paint newColor) {
		// Objects.equals also covers null, so setting the current value again, null included,
		// leaves the style flags untouched.
		if (Objects.equals(newColor, linePaint)) return;

		linePaint = newColor;

		// Flags the line style so that collectSvgAttributes writes a stroke attribute.
		addSvgFlags(DefaultStyles.LINE_STYLE);
	}

	public Color getFillColor() {
		return (fillPaint instanceof Color) ? (Color)fillPaint : null;
	}

	public Texture getFillTexture() {
		return (fillPaint instanceof Texture) ? (Texture)fillPaint : null;
	}

	public void setFillColor(Paint newColor) {
		// Like setLineColor: an unchanged fill returns before the fill style is flagged.
		if (Objects.equals(newColor, fillPaint)) return;

		fillPaint = newColor;

		addSvgFlags(DefaultStyles.FILL_STYLE);
	}

	@MireMexInternalAPI
	public IConveyorSimpleStationDescriptor<T> getLibraryDescriptor() {
		return descriptor;
	}

	@Override
	public int getCapacity() {
		return descriptor.getCapacity();
	}

	@Override
	public void setCapacity(int value) {
		descriptor.setCapacity(value);
	}

	@Deprecated
	public int getQuantity() {
		return descriptor.getCapacity();
	}

	@Deprecated
	public void setQuantity(int value) {
		descriptor.setCapacity(value);
	}

	@Override
	public ConveyorSimpleStationState getState() {
		return descriptor.getState();
	}

	@Override
	public ConveyorSimpleStationLoadingMode getLoadingMode() {
		return descriptor.getLoadingMode();
	}

	@Override
	public void setLoadingMode(ConveyorSimpleStationLoadingMode value) {
		descriptor.setLoadingMode(value);
	}

	@Override
	public ConveyorSimpleStationProcessingMode getProcessingMode() {
		return descriptor.getProcessingMode();
	}

	@Override
	public void setProcessingMode(ConveyorSimpleStationProcessingMode value) {
		// The mode is checked to be still changeable before the descriptor is updated.
		checkNotInitialized();
		// The descriptor is updated only if the check above returns normally.
		descriptor.setProcessingMode(value);
	}

	@Override
	public ConveyorSimpleStationDelayType getDelayType() {
		return descriptor.getDelayType();
	}

	@Override
	public void setDelayType(ConveyorSimpleStationDelayType value) {
		descriptor.setDelayType(value);
	}

	@Override
	public void stopProcess() {
		descriptor.stopProcess();
	}

	@Override
	public void stopProcess(Agent agent) {
		descriptor.stopProcess(agent);
	}

	@Override
	public boolean isProcessing() {
		return descriptor.isProcessing();
	}

	@Override
	public boolean isProcessing(Agent agent) {
		return descriptor.isProcessing(agent);
	}

	@MireMexInternalCodegenAPI
	@Override
	public double processTime(T agent, List<T> agents, TimeUnits timeUnits) {
		// The agent, the agent list and the time units are all passed on, so the duration is
		// computed entirely by the descriptor.
		return descriptor.processTime(agent, agents, timeUnits);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onProcessStarted(T agent, List<T> agents) {
		descriptor.onProcessStarted(agent, agents);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onProcessFinished(T agent, List<T> agents) {
		descriptor.onProcessFinished(agent, agents);
	}

	@Override
	public int size() {
		// Agent storage is held by the descriptor: size, getAgent, getAgents, contains and
		// removeAgent all query the same descriptor state.
		return descriptor.size();
	}

	@Override
	public T getAgent(int n) {
		return descriptor.getAgent(n);
	}

	@Override
	public List<T> getAgents() {
		return descriptor.getAgents();
	}

	@Override
	public boolean contains(Agent agent) {
		return descriptor.contains(agent);
	}

	@Override
	public boolean removeAgent(Agent agent) {
		return descriptor.removeAgent(agent);
	}

	@Override
	public void onLeadingEdgeEnter(T agent) {
		// The four edge callbacks are passed to the descriptor here, whereas the point and port
		// nodes leave theirs empty.
		descriptor.onLeadingEdgeEnter(agent);
	}

	@Override
	public void onTrailingEdgeEnter(T agent) {
		descriptor.onTrailingEdgeEnter(agent);
	}

	@Override
	public void onLeadingEdgeExit(T agent) {
		descriptor.onLeadingEdgeExit(agent);
	}

	@Override
	public void onTrailingEdgeExit(T agent) {
		descriptor.onTrailingEdgeExit(agent);
	}

	@Override
	public boolean isFailed() {
		return descriptor.isFailed();
	}

	@Override
	public void fail() {
		// fail and repair are forwarded just like the onFailed and onRepaired hooks. Any link
		// between the commands and the hooks lies in the descriptor.
		descriptor.fail();
	}

	@Override
	public void repair() {
		descriptor.repair();
	}

	@Override
	public void onFailed() {
		descriptor.onFailed();
	}

	@Override
	public void onRepaired() {
		descriptor.onRepaired();
	}

	@Override
	public boolean isUseResources() {
		// The resource settings and callbacks from here down only forward their arguments and
		// return the descriptor's answer unchanged.
		return descriptor.isUseResources();
	}

	@Override
	public void setUseResources(boolean value) {
		descriptor.setUseResources(value);
	}

	@Override
	public boolean isSeizeFromOnePool() {
		return descriptor.isSeizeFromOnePool();
	}

	@Override
	public void setSeizeFromOnePool(boolean value) {
		descriptor.setSeizeFromOnePool(value);
	}

	@Override
	public Object[][] resourceSets(T agent, List<T> agents) {
		return descriptor.resourceSets(agent, agents);
	}

	@Override
	public Object resourcePool(T agent, List<T> agents) {
		return descriptor.resourcePool(agent, agents);
	}

	@Override
	public int resourceQuantity(T agent, List<T> agents) {
		return descriptor.resourceQuantity(agent, agents);
	}

	@Override
	public boolean sendResources(T agent, List<T> agents, Agent resource) {
		return descriptor.sendResources(agent, agents, resource);
	}

	@Override
	public Object getResourceDestinationType() {
		return descriptor.getResourceDestinationType();
	}

	@Override
	public void setResourceDestinationType(Object value) {
		descriptor.setResourceDestinationType(value);
	}

	@Override
	public INode<?, ?> resourceDestinationNode(T agent, List<T> agents, Agent resource) {
		return descriptor.resourceDestinationNode(agent, agents, resource);
	}

	@Override
	public Attractor resourceDestinationAttractor(T agent, List<T> agents, Agent resource) {
		return descriptor.resourceDestinationAttractor(agent, agents, resource);
	}

	@Override
	public double resourceDestinationX(T agent, List<T> agents, Agent resource) {
		return descriptor.resourceDestinationX(agent, agents, resource);
	}

	@Override
	public double resourceDestinationY(T agent, List<T> agents, Agent resource) {
		return descriptor.resourceDestinationY(agent, agents, resource);
	}

	@Override
	public double resourceDestinationZ(T agent, List<T> agents, Agent resource) {
		return descriptor.resourceDestinationZ(agent, agents, resource);
	}

	@Override
	public boolean movingGoHome(T agent, List<T> agents, Agent resource) {
		return descriptor.movingGoHome(agent, agents, resource);
	}

	@Override
	public boolean isCustomizeResourceChoice() {
		return descriptor.isCustomizeResourceChoice();
	}

	@Override
	public boolean getResourceChoiceCondition(T agent, List<T> agents, Agent resource, Object resources) {
		return descriptor.getResourceChoiceCondition(agent, agents, resource, resources);
	}

	@Override
	@MireMexInternalAPI
	public double getStatisticsStartTime() {
		// The statistics start time, like resetStats and the state-time figures below, comes from
		// the descriptor.
		return descriptor.getStatisticsStartTime();
	}

	@Override
	public void resetStats()
	{
		descriptor.resetStats();
	}

	@Override
	public double totalStateTime(ConveyorSimpleStationState part, TimeUnits timeUnits) {
		// The state to measure and the time units are both passed through, so unit conversion
		// happens inside the descriptor.
		return descriptor.totalStateTime(part, timeUnits);
	}

	@Override
	public double meanStateTime(ConveyorSimpleStationState part, TimeUnits timeUnits) {
		return descriptor.meanStateTime(part, timeUnits);
	}

	@Override
	public double priority(T agent, List<T> agents) {
		return descriptor.priority(agent, agents);
	}

	@Override
	public boolean getTaskMayPreemptOtherTasks() {
		// The preemption flag, the policy and the suspend, resume and terminate callbacks are all
		// forwarded with their original arguments.
		return descriptor.getTaskMayPreemptOtherTasks();
	}

	@Override
	public void setTaskMayPreemptOtherTasks(boolean value) {
		descriptor.setTaskMayPreemptOtherTasks(value);
	}

	@Override
	public TaskPreemptionPolicy taskPreemptionPolicy(T agent, List<T> agents) {
		return descriptor.taskPreemptionPolicy(agent, agents);
	}

	@Override
	public void onTaskSuspended(T agent, List<T> agents, Agent task) {
		descriptor.onTaskSuspended(agent, agents, task);
	}

	@Override
	public void onTaskResumed(T agent, List<T> agents, Agent task) {
		descriptor.onTaskResumed(agent, agents, task);
	}

	@Override
	public void onTaskTerminated(T agent, List<T> agents, Agent task) {
		descriptor.onTaskTerminated(agent, agents, task);
	}

	@Override
	protected void collectSvgAttributes(List<String> names, List<String> values) {
		// The superclass attributes are collected first. Fill and then stroke are appended only
		// when their style flags have been raised, and either may be skipped on its own.
		super.collectSvgAttributes(names, values);

		if (hasSvgFlags(DefaultStyles.FILL_STYLE))
			DefaultStyles.addAttribute(names, values, "fill", fillPaint);
		if (hasSvgFlags(DefaultStyles.LINE_STYLE))
			DefaultStyles.addAttribute(names, values, "stroke", linePaint);
	}
}
