package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.ConveyorTurntable;

import java.util.List;

/**
 * Library side of a conveyor turntable: the library that moves the agents hands in an implementation through
 * {@link IMaterialLibraryDescriptorFactory}; the markup element delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.ConveyorTurntable},
 * which documents them.
 */
public interface IConveyorTurntableDescriptor<T extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(ConveyorTurntable<T> markup) {
		throw new UnsupportedOperationException("setMarkup");
	}

	double getSpeed(SpeedUnits units);
	void setSpeed(double speed, SpeedUnits units);
	void setRotationSpeed(double rotationSpeed, RotationSpeedUnits units);
	double getRotationSpeed(RotationSpeedUnits units);
	int size();
	T getAgent(int index);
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
	void recalculatePriorities();
}
