package com.miremex.engine.markup;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

/**
 * Kind of elements a traffic light controls.
 */
public enum TrafficLightType {
	/** The traffic light controls stop lines. */
	STOP_LINE;

	/**
	 * Returns the type of a traffic light whose signal elements are of the given class.
	 *
	 * @param elementClass the class of the signal elements
	 * @return the traffic light type
	 */
	public static TrafficLightType valueOf(Class<?> elementClass) {
		// stop lines are the only signal elements, so an array typed by the interface holds them too
		if (elementClass == ISignalable.class || (elementClass != null && StopLine.class.isAssignableFrom(elementClass))) {
			return STOP_LINE;
		}
		throw EngineUtilities.formatRuntimeError(Messages.ARGUMENT_OUT_OF_RANGE, "signalElements", elementClass);
	}
}
