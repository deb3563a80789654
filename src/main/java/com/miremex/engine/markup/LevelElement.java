package com.miremex.engine.markup;

/**
 * An element (markup or shape) which can be placed on a {@link Level}.
 */
public interface LevelElement extends AggregatableAnimationElement, HasLevel {

	/**
	 * Sets the level of this element. Called by the level when the element is added to it.
	 */
	void setLevel(Level level);
}
