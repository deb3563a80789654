package com.miremex.engine.markup.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.ConveyorDirection;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorType;

import java.util.List;

/**
 * Library side of a conveyor path: the library that moves the agents hands in an implementation through
 * {@link IMaterialLibraryDescriptorFactory}; the markup element delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.ConveyorPath},
 * which documents them.
 */
public interface IConveyorPathDescriptor<T extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(ConveyorPath<T> markup) {
		throw new UnsupportedOperationException("setMarkup");
	}

	boolean isReversible();
	void setReversible(boolean value);
	ConveyorDirection getDirection();
	void setDirection(ConveyorDirection value);
	boolean isChangingDirection();
	void onDirectionChanged(List<T> entities);
	ConveyorType getType();
	void setType(ConveyorType value);
	boolean isStopped();
	void stop();
	void run();
	double getMaxSpeed(SpeedUnits units);
	void setMaxSpeed(double value, SpeedUnits units);
	double getInitialSpeed(SpeedUnits units);
	void setInitialSpeed(double initialSpeed, SpeedUnits units);
	double getCurrentSpeed(SpeedUnits units);
	double getCurrentAcceleration(AccelerationUnits units);
	double getAcceleration(AccelerationUnits units);
	void setAcceleration(double value, AccelerationUnits units);
	double getDeceleration(AccelerationUnits units);
	double getCellSize(LengthUnits units);
	void setCellSize(double value, LengthUnits units);
	void setDeceleration(double value, AccelerationUnits units);
	double getGap(LengthUnits units);
	void setGap(double value, LengthUnits units);
	int size();
	T getAgent(int index);
	List<T> getAgents();
	T getAgent(double offset, LengthUnits units);
	List<T> getAgents(double startOffset, double endOffset, LengthUnits units);
	boolean removeAgent(Agent agent);
	boolean contains(Agent agent);
	void onLeadingEdgeEnter(T item);
	void onTrailingEdgeEnter(T item);
	void onLeadingEdgeExit(T item);
	void onTrailingEdgeExit(T item);
	void onStarted();
	void onStopped();
	boolean isFailed();
	void fail();
	void repair();
	void onFailed();
	void onRepaired();
	boolean isMaximumPriority();
	void setMaximumPriority(boolean value);
	double priority(T entity);
}
