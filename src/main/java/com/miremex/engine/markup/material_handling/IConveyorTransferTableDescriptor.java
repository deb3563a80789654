package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.ConveyorTransferTable;

import java.util.List;

/**
 * Library side of a conveyor transfer table: the library that moves the agents hands in an implementation through
 * {@link IMaterialLibraryDescriptorFactory}; the markup element delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.ConveyorTransferTable},
 * which documents them.
 */
public interface IConveyorTransferTableDescriptor<T extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(ConveyorTransferTable<T> markup) {
		throw new UnsupportedOperationException("setMarkup");
	}

	boolean isTakeSpeedOfConnectedConveyors();
	void setTakeSpeedOfConnectedConveyors(boolean takeSpeedOfConnectedConveyors);
	double getSpeed(SpeedUnits units);
	void setSpeed(double speed, SpeedUnits units);
	void setSwitchingDelay(double delay, TimeUnits timeUnits);
	double getSwitchingDelay(TimeUnits timeUnits);
	int size();
	T getAgent(int i);
	List<T> getAgents();
	boolean contains(Agent obj);
	boolean removeAgent(Agent agent);
	void onLeadingEdgeEnter(T obj);
	void onTrailingEdgeEnter(T obj);
	void onLeadingEdgeExit(T obj);
	void onTrailingEdgeExit(T obj);
	boolean isFailed();
	void fail();
	void repair();
	void onFailed();
	void onRepaired();
	void recalculatePriorities();
}
