package com.miremex.engine.markup;

import java.io.Serializable;

/**
 * Storage of the data collected by a {@link DensityMap}.
 */
public interface DensityMapDataStorage extends Serializable {

	/**
	 * Changes how the stored values fade with time.
	 *
	 * @param type the attenuation type
	 */
	void setAttenuationType(DensityMapGridDataStorage.AttenuationType type);

	/**
	 * Resets the collected statistics to the current values.
	 */
	void reset();
}
