package com.miremex.engine;

import java.io.Serializable;

/**
 * Told how a movement of an agent ends: on arrival, on cancellation, or when the movement is
 * destroyed together with the agent.
 *
 * @see ExtAgentWithSpatialMetrics#setArrivalCallback(ArrivalCallback)
 */
public interface ArrivalCallback extends Serializable {

    /**
     * Called when the agent arrives at the destination of the movement.
     */
    void onArrival(Agent agent);

    /**
     * Called when the movement is cancelled before arrival (the agent is stopped or sent
     * elsewhere). Does nothing by default.
     */
    default void onCancel(Agent agent) {
    }

    /**
     * Called when the movement is destroyed before arrival, with its agent. Does nothing by
     * default.
     */
    default void onDestroy(Agent agent) {
    }
}
