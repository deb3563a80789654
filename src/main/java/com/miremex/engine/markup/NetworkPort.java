package com.miremex.engine.markup;

/**
 * A port at an end of a network path, through which the path joins elements of other networks.
 */
public interface NetworkPort extends MarkupPort {
}
