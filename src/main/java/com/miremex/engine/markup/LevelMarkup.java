package com.miremex.engine.markup;

/**
 * A markup element which belongs to a {@link Level}.
 */
public interface LevelMarkup extends LevelElement {
}
