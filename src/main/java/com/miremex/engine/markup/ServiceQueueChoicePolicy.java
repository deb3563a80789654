package com.miremex.engine.markup;

/**
 * How a pedestrian chooses a queue of a service.
 */
public enum ServiceQueueChoicePolicy {
	SERVICE_QUEUE_SHORTEST,
	SERVICE_QUEUE_LONGEST,
	SERVICE_QUEUE_NEAREST,
	SERVICE_QUEUE_RANDOM
}
