package com.miremex.engine;

import java.io.Serializable;

/**
 * Data of a path that a route provider builds and an agent moves along (a curve, a route over a
 * network).
 *
 * @see IRouteProvider
 */
public interface IPathData extends Serializable {
}
