package com.miremex.engine.markup.road.descriptors;

import com.miremex.engine.Agent;

/**
 * Library side of a stop line: the library that moves the cars hands it in; the stop line
 * delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.StopLine},
 * which documents them.
 */
public interface IStopLineDescriptor<T extends Agent> {

	void onCarPassed(T car, int laneIndex);
}
