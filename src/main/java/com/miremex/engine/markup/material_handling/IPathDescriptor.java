package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;

import java.util.List;

/**
 * Library side of a network path: the material handling library reports through it the
 * transporters on the path. Created through {@link IMaterialLibraryDescriptorFactory}.
 */
public interface IPathDescriptor<T extends Agent> {

	/** @return the number of transporters on the path */
	int getNumberOfTransporters();

	/**
	 * @param index the index of the transporter
	 * @return the transporter with the given index
	 */
	T getTransporter(int index);

	/** @return the transporters on the path */
	List<T> getTransporters();
}
