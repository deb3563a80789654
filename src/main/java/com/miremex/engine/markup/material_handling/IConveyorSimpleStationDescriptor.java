/*
 * Declares the calls a conveyor simple station's markup element forwards to the library. The
 * library supplies the implementation through the factory and must override setMarkup before it
 * can be linked. Besides settings with getter and setter pairs, the interface covers the agents
 * held, failure and repair, resource seizing, state-time statistics and task preemption, and
 * includes callbacks the library answers. Most methods that take one T agent also take a List<T>,
 * and durations come back in whatever TimeUnits the caller passes.
 */
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.TaskPreemptionPolicy;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.ConveyorSimpleStationDelayType;
import com.miremex.engine.markup.ConveyorSimpleStationLoadingMode;
import com.miremex.engine.markup.ConveyorSimpleStationProcessingMode;
import com.miremex.engine.markup.ConveyorSimpleStationState;
import com.miremex.engine.markup.INode;

import java.util.List;

/**
 * Library side of a conveyor simple station: the library that moves the agents hands in an implementation through
 * {@link IMaterialLibraryDescriptorFactory}; the markup element delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.ConveyorSimpleStation},
 * which documents them.
 */
public interface IConveyorSimpleStationDescriptor<T extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(ConveyorSimpleStation<T> markup) {
		// Reached only when an implementation keeps this default, so linking such a descriptor to
		// its station fails with UnsupportedOperationException.
		throw new UnsupportedOperationException("setMarkup");
	}

	int getCapacity();
	void setCapacity(int value);
	ConveyorSimpleStationState getState();
	ConveyorSimpleStationLoadingMode getLoadingMode();
	void setLoadingMode(ConveyorSimpleStationLoadingMode value);
	ConveyorSimpleStationProcessingMode getProcessingMode();
	void setProcessingMode(ConveyorSimpleStationProcessingMode value);
	ConveyorSimpleStationDelayType getDelayType();
	void setDelayType(ConveyorSimpleStationDelayType value);
	/**
	 * The no-argument form and the per-agent form are separate overloads, so an implementation
	 * must handle both; the per-agent one accepts any Agent, not only T.
	 */
	void stopProcess();
	void stopProcess(Agent agent);
	boolean isProcessing();
	boolean isProcessing(Agent agent);
	/**
	 * The duration is returned as a plain double in the caller's timeUnits.
	 */
	double processTime(T agent, List<T> agents, TimeUnits timeUnits);
	void onProcessStarted(T agent, List<T> agents);
	void onProcessFinished(T agent, List<T> agents);
	int size();
	T getAgent(int n);
	List<T> getAgents();
	boolean contains(Agent agent);
	boolean removeAgent(Agent agent);
	void onLeadingEdgeEnter(T agent);
	void onTrailingEdgeEnter(T agent);
	void onLeadingEdgeExit(T agent);
	void onTrailingEdgeExit(T agent);
	boolean isFailed();
	void fail();
	void repair();
	void onFailed();
	void onRepaired();
	boolean isUseResources();
	void setUseResources(boolean value);
	boolean isSeizeFromOnePool();
	void setSeizeFromOnePool(boolean value);
	/**
	 * Resource answers are typed Object[][] and Object, so the caller casts what comes back.
	 */
	Object[][] resourceSets(T agent, List<T> agents);
	Object resourcePool(T agent, List<T> agents);
	int resourceQuantity(T agent, List<T> agents);
	boolean sendResources(T agent, List<T> agents, Agent resource);
	Object getResourceDestinationType();
	void setResourceDestinationType(Object value);
	/**
	 * Each destination form, whether node, attractor or separate X, Y and Z, is computed from the
	 * agent, its list and the resource being sent.
	 */
	INode<?, ?> resourceDestinationNode(T agent, List<T> agents, Agent resource);
	Attractor resourceDestinationAttractor(T agent, List<T> agents, Agent resource);
	double resourceDestinationX(T agent, List<T> agents, Agent resource);
	double resourceDestinationY(T agent, List<T> agents, Agent resource);
	double resourceDestinationZ(T agent, List<T> agents, Agent resource);
	boolean movingGoHome(T agent, List<T> agents, Agent resource);
	boolean isCustomizeResourceChoice();
	boolean getResourceChoiceCondition(T agent, List<T> agents, Agent resource, Object resources);
	double getStatisticsStartTime();
	void resetStats();
	/**
	 * Both state-time queries take a ConveyorSimpleStationState and report in the given TimeUnits.
	 */
	double totalStateTime(ConveyorSimpleStationState part, TimeUnits timeUnits);
	double meanStateTime(ConveyorSimpleStationState part, TimeUnits timeUnits);
	double priority(T agent, List<T> agents);
	boolean getTaskMayPreemptOtherTasks();
	void setTaskMayPreemptOtherTasks(boolean value);
	TaskPreemptionPolicy taskPreemptionPolicy(T agent, List<T> agents);
	/**
	 * The three task callbacks receive the task as a plain Agent alongside the agent and its list.
	 */
	void onTaskSuspended(T agent, List<T> agents, Agent task);
	void onTaskResumed(T agent, List<T> agents, Agent task);
	void onTaskTerminated(T agent, List<T> agents, Agent task);
}
