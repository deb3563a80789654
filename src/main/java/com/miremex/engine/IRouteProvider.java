package com.miremex.engine;

import java.io.Serializable;

/**
 * Builds the paths that agents move along and measures them.
 *
 * @param <P> the type of path data this provider builds
 */
public interface IRouteProvider<P extends IPathData> extends Serializable {

	/**
	 * Builds the path from {@code from} to {@code to}.
	 *
	 * @param result path data that may be reused for the result, or {@code null}
	 * @return the path
	 */
	P getPathData(Point from, Point to, P result);

	/**
	 * Length of the given path.
	 */
	double getLength(P path);

	/**
	 * Distance from {@code from} to {@code to} along the path this provider would build.
	 */
	double getDistance(Point from, Point to);

	/**
	 * Position on the path at the given distance before its end.
	 *
	 * @param offset distance from the end of the path, measured along it
	 * @param result position that may be reused for the result, or {@code null}
	 */
	Position getPositionAtOffset(P path, double offset, Position result);
}
