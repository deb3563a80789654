/*
 * Makes one end of a path act as a node: building a port registers it as the source or the target
 * of its path, chosen by the type of the path end. The port stores no location of its own. Every
 * geometry query reads the start or end point of the path again, so the port follows the path.
 * Pairing with another port is mutual: setting a partner clears the previous one and links the new
 * partner back to this port.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.Random;

/**
 * A port at an end of a {@link Path}: a point node that becomes the source or the target of the path.
 */
public class NetworkPortImpl extends Node implements NetworkPort {
	private static final long serialVersionUID = 3868524150843117096L;

	private final PathEnd<Path> pathEnd;
	private MarkupPort pairedPort;

	public NetworkPortImpl(Agent owner, ShapeDrawMode drawMode, boolean visible, PathEnd<Path> pathEnd) {
		super(owner, drawMode, visible, null, false, 1, DEFAULT_PATH_ENDS);
		this.pathEnd = pathEnd;
		Path path = pathEnd.getPath();
		if (pathEnd.getType() == PathEndType.BEGIN) {
			path.setSource(this);
		} else {
			path.setTarget(this);
		}
	}

	@Override
	public void setPairedPort(MarkupPort pairedPort) {
		// Returning at once when the partner is unchanged ends the chain of mutual calls when a
		// partner calls back with the value already stored.
		if (this.pairedPort == pairedPort) {
			return;
		}
		if (this.pairedPort != null && pairedPort != null) {
			// Replacing one partner with another only produces a warning; the replacement still
			// goes ahead.
			warn(Messages.PORT_ALREADY_PAIRED, getFullName(), this.pairedPort.getFullName());
		}
		MarkupPort previous = this.pairedPort;
		this.pairedPort = pairedPort;
		if (previous != null) {
			previous.setPairedPort(null);
		}
		if (pairedPort != null) {
			pairedPort.setPairedPort(this);
		}
	}

	@Override
	public MarkupPort getPairedPort() {
		return pairedPort;
	}

	@Override
	public Point getXYZ() {
		Path path = pathEnd.getPath();
		// Builds a new Point on each call from the path's start or end, whichever end this port
		// sits on.
		return pathEnd.getType() == PathEndType.BEGIN ? path.getStartPoint(new Point()) : path.getEndPoint(new Point());
	}

	@Override
	public double getZ() {
		return getXYZ().z;
	}

	@Override
	public Level getLevel() {
		Level level = super.getLevel();
		// A port with no level of its own uses its path's level.
		return level != null ? level : pathEnd.getPath().getLevel();
	}

	@Override
	public boolean contains(double x, double y) {
		Point p = getXYZ();
		// Squared distances are compared, so for example a TOLERANCE of 2 accepts (x, y) up to
		// squared distance 4 from the port.
		return p.distanceSq(x, y) <= TOLERANCE * TOLERANCE;
	}

	@Override
	public double getNearestPoint(double x, double y, Point result) {
		Point p = getXYZ();
		// result is written without a null check, so callers must pass a point.
		result.setLocation(p);
		return p.distanceSq(x, y);
	}

	@Override
	public double getNearestPoint(double x, double y, double z, Point result) {
		Point p = getXYZ();
		result.setLocation(p);
		return p.distanceSq(x, y, z);
	}

	@Override
	public Point randomPointInside(Random rnd, Point result) {
		// The random source is not used, because the only point inside a port is its own location.
		if (result == null) {
			result = new Point();
		}
		return result.setLocation(getXYZ());
	}
}
