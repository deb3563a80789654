package com.miremex.engine;

/**
 * What happens to a task that is in progress when a task of higher priority arrives.
 */
public enum TaskPreemptionPolicy {
    /** The task in progress is not preempted */
    NO_PREEMPTION,
    /** The task in progress is suspended and resumed later */
    WAIT_FOR_ORIGINAL_RESOURCE,
    /** The task in progress is terminated */
    TERMINATE_SERVING
}
