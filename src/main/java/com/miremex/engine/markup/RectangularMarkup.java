package com.miremex.engine.markup;

/**
 * A rectangular markup element: its anchor corner (x, y), size and rotation around the anchor.
 */
public interface RectangularMarkup extends Bounded {

	double getX();

	double getY();

	double getWidth();

	double getHeight();

	double getRotation();
}
