package com.miremex.engine.routing;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.HasLevel;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;

/**
 * One piece of a route: a movement inside one network element.
 */
public interface IMovement extends HasLevel {

	/**
	 * Returns the agent whose space the movement is in.
	 */
	Agent getSpace();

	/**
	 * Returns the network element of the movement.
	 */
	INetworkMarkupElement getNetworkElement();

	/**
	 * Returns the network of the movement, or null.
	 */
	INetwork<?, ?> getNetwork();

	MovementType getType();

	/**
	 * Returns the distance of the movement in the given units.
	 */
	double distance(LengthUnits units);

	/**
	 * Returns whether the movement goes forward along its element.
	 */
	boolean isMovingForward();

	/**
	 * Returns the location at the given distance from the start of the movement, reusing the given location if possible.
	 */
	IRouteLocation getLocationAtOffset(double offset, LengthUnits units, IRouteLocation location);

	/**
	 * Returns whether the given location lies on this movement.
	 */
	boolean contains(IRouteLocation location);
}
