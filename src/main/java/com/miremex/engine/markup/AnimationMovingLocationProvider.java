package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;

/**
 * A markup element along which the animation places items: a moving item by its progress, or a
 * number of waiting items spread over the element.
 */
public interface AnimationMovingLocationProvider {

	/**
	 * Returns the length of this element, in pixels.
	 *
	 * @return the length
	 */
	double length();

	/**
	 * Returns the length of this element in the given units.
	 *
	 * @param units the length units
	 * @return the length
	 */
	double length(LengthUnits units);

	/**
	 * Returns the position of an item that has gone the given part of the way along this element.
	 *
	 * @param value the progress of the item
	 * @param maxValue the progress at which the item reaches the end
	 * @param result the position to write the result to, or <code>null</code> to create one
	 * @return the position
	 */
	Position getPosition(double value, double maxValue, Position result);

	/**
	 * Returns the position of the item with the given index among the given number of items spread
	 * over this element; the item with index 0 stands at the end.
	 *
	 * @param index the index of the item
	 * @param count the number of items
	 * @param result the position to write the result to, or <code>null</code> to create one
	 * @return the position
	 */
	Position getPosition(int index, int count, Position result);
}
