package com.miremex.engine.markup;

import java.awt.Color;

/**
 * Fluid library side of a storage tank: the batches of fluid in the tank.
 */
public interface StorageTankDataSource {

	/** @return the number of batches in the tank */
	int numberOfBatches();

	/**
	 * @param index the index of the batch
	 * @return the amount of the batch
	 */
	double getBatchSize(int index);

	/** @return the capacity of the tank, in the units of the batch sizes */
	double getCapacity();

	/**
	 * @param index the index of the batch
	 * @return the color of the batch
	 */
	Color getBatchColor(int index);

	/** @return the progress of the processing in the tank, from 0 to 1 */
	double getProcessingProgress();
}
