package com.miremex.engine.markup;

/**
 * An element that may belong to a {@link Level}.
 */
public interface HasLevel {

	/**
	 * Returns the level this element belongs to, or null.
	 */
	Level getLevel();
}
