package com.miremex.engine.markup;

/**
 * Whether the group behavior of a service is the same for all groups or depends on the incoming group.
 */
public enum ServiceGroupBehaviorMode {
	SERVICE_GROUP_BEHAVIOR_SAME_FOR_ALL_GROUPS,
	SERVICE_GROUP_BEHAVIOR_DEPENDS_ON_INCOMING_GROUP
}
