package com.miremex.engine;

/** Abstract implementation of agent movement that uses route providers
 *
 * @param <R> type provider of paths
 * @param <P> type of resulting path
 */
abstract class RoutedExtension<R extends IRouteProvider<P>, P extends IPathData> extends AgentMovement<R, P>
{
	private static final long serialVersionUID = 249537222233597411L;

	/**
	 * Stays null until a provider is passed or set.
	 */
	R routeProvider = null;

	RoutedExtension(MovingExtension agent, R routeProvider) {
		super(agent);
		this.routeProvider = routeProvider;
	}

	RoutedExtension(AgentMovement agent, R routeProvider) {
		super(agent);
		this.routeProvider = routeProvider;
	}

	@Override R getPathProvider() {
		return routeProvider;
	}

	@Override void setPathProvider(R routeProvider) {
		this.routeProvider = routeProvider;
	}

}
