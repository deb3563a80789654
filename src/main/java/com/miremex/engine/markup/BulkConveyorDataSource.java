package com.miremex.engine.markup;

import java.awt.Color;

/**
 * Fluid library side of a bulk conveyor belt: the batches of material on the belt.
 */
public interface BulkConveyorDataSource {

	/** @return the number of batches on the belt */
	int numberOfBatches();

	/** @return the total length of the belt, in the units of the batch lengths */
	double getLength();

	/**
	 * @param index the index of the batch
	 * @return the length the batch occupies on the belt
	 */
	double getBatchLength(int index);

	/**
	 * @param index the index of the batch
	 * @return the color of the batch
	 */
	Color getBatchColor(int index);

	/**
	 * @param index the index of the batch
	 * @return the density with which the batch is drawn
	 */
	int getBatchDensity(int index);

	/**
	 * Returns the shift of the belt animation, as a fraction of the given base, for the distance
	 * the belt has moved.
	 *
	 * @param base the length of the animation period
	 * @return the shift
	 */
	double calculateMarkupShift(double base);
}
