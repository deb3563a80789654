package com.miremex.engine.markup;

import com.miremex.engine.IPathData;
import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.util.ArrayList;

/**
 * Describes a route over a network: start and end paths, offsets, nodes, coordinates and
 * directions, plus the total distance. An instance is reused by calling reset.
 */
public abstract class ShortestPathData<N extends INode<N, P>, P extends IPath<N>> implements IPathData {

	private static final long serialVersionUID = 3232565619184163949L;

	public P fromPath;

	public double fromOffset;

	public N fromNode;

	public double fromX;

	public double fromY;

	public double fromZ;

	public SimpleDirection fromDirection;

	public P toPath;

	public double toOffset;

	public N toNode;

	public double toX;

	public double toY;

	public double toZ;

	public SimpleDirection toDirectionReverse;

	public P toHubIncomingPath;

	public double distance;

	public Point source;

	public double sourceRotation;

	public double sourceVerticalRotation;

	public double sourceSegmentDistance;

	public Point target;

	public double targetRotation;

	public double targetVerticalRotation;

	public double targetSegmentDistance;

	public INetwork<N, P> network;

	/**
	 * Package-private caches, cleared by reset together with the public fields.
	 */
	P cachedFromPath;

	P cachedToPath;

	/** Paths of the route between fromNode and toNode, in the order of movement. */
	final ArrayList<P> routePaths = new ArrayList<>();

	/** Directions of the movement along the paths of {@link #routePaths}. */
	final ArrayList<SimpleDirection> routeDirections = new ArrayList<>();

	/**
	 * Rotations reset to NaN rather than 0, so an unset rotation is never mistaken for an angle of
	 * zero. The subclass direction state is reset last.
	 */
	public void reset() {
		fromPath = null;
		fromOffset = 0;
		fromNode = null;
		fromX = 0;
		fromY = 0;
		fromZ = 0;
		fromDirection = null;
		toPath = null;
		toOffset = 0;
		toNode = null;
		toX = 0;
		toY = 0;
		toZ = 0;
		toDirectionReverse = null;
		toHubIncomingPath = null;
		distance = 0;
		source = null;
		sourceVerticalRotation = Double.NaN;
		sourceRotation = Double.NaN;
		sourceSegmentDistance = 0;
		target = null;
		targetVerticalRotation = Double.NaN;
		targetRotation = Double.NaN;
		targetSegmentDistance = 0;
		cachedFromPath = null;
		cachedToPath = null;
		routePaths.clear();
		routeDirections.clear();
		resetToSourceDirection();
		resetFromTargetDirection();
	}

	public INetwork<N, P> getNetwork() {
		return network;
	}

	/**
	 * Returns whether the movement is plain, i.e. the distance of this path data is zero.
	 * 
	 * For plain data the position can be computed with
	 * {@link #getFromTargetPosition(double, Position)} and {@link #getToSourcePosition(double,Position)}
	 * methods.
	 * 
	 * @return true if the distance is zero (plain movement), false otherwise
	 */
	public boolean isPlainMovement() {
		// Exact comparison: only a distance of exactly 0 counts as plain.
		return distance == 0;
	}

	public abstract void setFromTargetDirection(Point from);

	public abstract void setToSourceDirection(Point to);

	public abstract void resetFromTargetDirection();

	public abstract void resetToSourceDirection();

	public abstract Position getToSourcePosition(double destOffset, Position result);

	public abstract Position getFromTargetPosition(double sourceOffset, Position position);

}
