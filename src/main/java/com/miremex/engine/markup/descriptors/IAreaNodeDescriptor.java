package com.miremex.engine.markup.descriptors;

import com.miremex.engine.Agent;

/**
 * Behaviour of an area node, handed in by the library that uses the markup.
 *
 * @param <T> type of the agents in the area
 */
public interface IAreaNodeDescriptor<T extends Agent> {
}
