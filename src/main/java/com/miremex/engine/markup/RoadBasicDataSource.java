package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.List;

/**
 * Road library side of a road network element: the cars on it.
 */
public interface RoadBasicDataSource {

	/** @return the number of cars on the element */
	int nCars();

	/** @return the cars on the element */
	List<Agent> getCars();
}
