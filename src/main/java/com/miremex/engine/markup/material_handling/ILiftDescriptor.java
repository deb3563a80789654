package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftSelectionMode;

/**
 * Library side of a lift: the library that moves the agents hands in an implementation through
 * {@link IMaterialLibraryDescriptorFactory}; the markup element delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.Lift},
 * which documents them.
 */
public interface ILiftDescriptor<A extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(Lift<A> markup) {
		throw new UnsupportedOperationException("setMarkup");
	}

	double getPlatformZ();
	Lift<?> getPlatformFloor();
	void setMainLanding(boolean state);
	void setMainLanding(Lift<?> mainLanding);
	boolean isFailed();
	void fail();
	void repair();
	double getFloorElevation(LengthUnits units);
	void setFloorElevation(double elevation, LengthUnits units);
	double getLiftingSpeed(SpeedUnits units);
	void setLiftingSpeed(double liftingSpeed, SpeedUnits units);
	double pickingUpTime(A agent, TimeUnits timeUnits);
	double droppingOffTime(A agent, TimeUnits timeUnits);
	LiftSelectionMode getSelectionMode();
	void setSelectionMode(LiftSelectionMode selectionMode);
	double priority(A agent);
	boolean comparison(A thisAgent, A otherAgent);
	void onFailed();
	void onRepaired();
	void onPickupStarted(A agent);
	void onDropoffFinished(A agent);
	boolean isMainLanding();
	Lift<?> getMainLanding();
	int queueSize();
	Agent getAgentFromQueue(int index);
}
