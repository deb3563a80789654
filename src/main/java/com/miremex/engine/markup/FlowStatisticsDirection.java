package com.miremex.engine.markup;

/**
 * Direction of the flow counted by pedestrian flow statistics, relative to the line from its start to its end.
 */
public enum FlowStatisticsDirection {
	FLOW_STATISTICS_BOTH,
	FLOW_STATISTICS_RIGHT,
	FLOW_STATISTICS_LEFT
}
