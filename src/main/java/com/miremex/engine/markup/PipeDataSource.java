package com.miremex.engine.markup;

import java.awt.Color;

/**
 * Fluid library side of a pipe: the batches of fluid in the pipe.
 */
public interface PipeDataSource {

	/** @return the number of batches in the pipe */
	int numberOfBatches();

	/** @return the capacity of the pipe, in the units of the batch sizes */
	double getCapacity();

	/**
	 * @param index the index of the batch
	 * @return the amount of the batch
	 */
	double getBatchSize(int index);

	/**
	 * @param index the index of the batch
	 * @return the color of the batch
	 */
	Color getBatchColor(int index);

	/**
	 * Returns the shift of the flow animation, as a fraction of the given base, for the amount that
	 * has flowed.
	 *
	 * @param base the length of the animation period
	 * @return the shift
	 */
	double calculateMarkupShift(double base);
}
