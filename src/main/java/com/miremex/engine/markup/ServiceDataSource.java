package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.List;

/**
 * Pedestrian library side of a service: the pedestrians in its queues and the state of its units.
 *
 * @param <Q> the queue type
 */
public interface ServiceDataSource<Q extends QueueUnit> {

	/**
	 * @param queue a queue of the service
	 * @return the number of pedestrians in the queue
	 */
	int queueSize(Q queue);

	/**
	 * @param queue a queue of the service
	 * @return the pedestrians in the queue
	 */
	List<Agent> getPeds(Q queue);

	/**
	 * @param service a service unit
	 * @return the queue closest to the service unit
	 */
	Q getClosestQueue(ServiceUnit<Q> service);

	/**
	 * @param service a service unit
	 * @return the non-empty queue closest to the service unit
	 */
	Q getClosestQueueNotEmpty(ServiceUnit<Q> service);

	/**
	 * Returns the queue with the fewest pedestrians.
	 *
	 * @param agent the pedestrian choosing a queue
	 * @param considerReverseQueues whether queues going the other way are considered too
	 * @return the shortest queue
	 */
	Q getShortestQueue(Agent agent, boolean considerReverseQueues);

	/**
	 * @param service a service unit
	 * @return the queue of the service unit with the most pedestrians
	 */
	Q getLongestQueue(ServiceUnit<Q> service);

	/**
	 * @param service a service unit
	 * @return <code>true</code> if the service at the unit is suspended
	 */
	boolean isServiceSuspended(ServiceUnit<Q> service);

	/**
	 * @param service a service unit
	 * @param suspended <code>true</code> to suspend, <code>false</code> to resume the service
	 */
	void setServiceSuspended(ServiceUnit<Q> service, boolean suspended);
}
