package com.miremex.engine.markup;

/**
 * An element that groups rack units, such as a storage or a storage system.
 */
public interface RackUnitAggregator {

	/**
	 * Returns the name of this element.
	 *
	 * @return the name
	 */
	String getName();
}
