package com.miremex.engine.routing;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.HasLevel;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;

/**
 * A location on a route: a place in a network element of some space.
 */
public interface IRouteLocation extends HasLevel {

	/**
	 * Returns the agent whose space this location is in.
	 */
	Agent getSpace();

	/**
	 * Returns the position of this location.
	 */
	Position getPosition();

	/**
	 * Returns the network of this location, or null.
	 */
	INetwork<?, ?> getNetwork();

	/**
	 * Returns the network element this location is in.
	 */
	INetworkMarkupElement getNetworkElement();
}
