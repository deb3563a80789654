package com.miremex.engine.markup;

import com.miremex.engine.Agent;

import java.util.Collection;

/**
 * Source of the pedestrians on a level, handed in by the library that moves them.
 */
public interface LevelDataSource {

	/**
	 * Returns the pedestrians on the level.
	 */
	Collection<Agent> getPeds();

	/**
	 * Returns the number of pedestrians on the level.
	 */
	int size();
}
