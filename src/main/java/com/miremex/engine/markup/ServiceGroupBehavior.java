package com.miremex.engine.markup;

/**
 * How a service serves pedestrians that come in groups.
 */
public enum ServiceGroupBehavior {
	SERVICE_GROUP_INDIVIDUAL_SERVING,
	SERVICE_GROUP_SERVING_AS_ONE
}
