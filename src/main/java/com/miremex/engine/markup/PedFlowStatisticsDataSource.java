package com.miremex.engine.markup;

/**
 * Pedestrian library side of pedestrian flow statistics: counts the pedestrians crossing the line.
 */
public interface PedFlowStatisticsDataSource {

	/** @return the traffic through the line: pedestrians per unit of time */
	double traffic();

	/** @return the intensity of the flow: pedestrians per unit of time and of line length */
	double intensity();

	/** Resets the statistics. */
	void reset();

	/** @return the number of pedestrians that have crossed the line */
	long countPeds();
}
