package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalLibraryAPI;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A connection through an {@link Intersection} from a lane of one road to a lane of another,
 * optionally along a given guideline. It counts the cars on it and holds the signal they see.
 */
public class RoadLanesConnector implements Serializable {
	private static final long serialVersionUID = -3060473011928367071L;

	final Road inRoad;
	final int inLane;
	final Road outRoad;
	final int outLane;
	/** The guideline cars follow, null for the default one. */
	final List<MarkupSegment> guideline;

	private TrafficLightSignal signal;

	/** Cars that have passed the connector since the statistics were reset. */
	private int traffic;
	/** Cars on the connector now. */
	private int carCount;

	public RoadLanesConnector(Road inRoad, int inLane, Road outRoad, int outLane) {
		this(inRoad, inLane, outRoad, outLane, (List<MarkupSegment>) null);
	}

	public RoadLanesConnector(Road inRoad, int inLane, Road outRoad, int outLane, MarkupSegment... guideline) {
		this(inRoad, inLane, outRoad, outLane, guideline == null || guideline.length == 0 ? null : Arrays.asList(guideline));
	}

	public RoadLanesConnector(Road inRoad, int inLane, Road outRoad, int outLane, List<MarkupSegment> guideline) {
		this.inRoad = inRoad;
		this.inLane = inLane;
		this.outRoad = outRoad;
		this.outLane = outLane;
		this.guideline = guideline;
	}

	/** @return the number of cars that have passed the connector since the last reset */
	public int traffic() {
		return traffic;
	}

	/** @return the number of cars on the connector */
	public int countCars() {
		return carCount;
	}

	/** Resets the count of passed cars. */
	public void resetStats() {
		traffic = 0;
	}

	/** Called by the road library when a car enters the connector. */
	@MireMexInternalLibraryAPI
	public void onCarEntered() {
		carCount++;
	}

	/** Called by the road library when a car leaves the connector. */
	@MireMexInternalLibraryAPI
	public void onCarExited() {
		carCount--;
		traffic++;
	}

	/** Sets the signal the cars on this connector see, set by the road library. */
	@MireMexInternalLibraryAPI
	public void setSignal(TrafficLightSignal signal) {
		this.signal = signal;
	}

	/** @return the signal the cars on this connector see, null if none */
	public TrafficLightSignal getSignal() {
		return signal;
	}

	@Override
	public String toString() {
		return "[" + (inRoad == null ? null : inRoad.getName()) + ":" + inLane + " -> "
				+ (outRoad == null ? null : outRoad.getName()) + ":" + outLane + "]";
	}
}
