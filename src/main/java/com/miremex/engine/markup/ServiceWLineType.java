package com.miremex.engine.markup;

/**
 * Whether the services of a service with lines are points or lines.
 */
public enum ServiceWLineType {
	SERVICE_TYPE_POINT,
	SERVICE_TYPE_LINEAR
}
