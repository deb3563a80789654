/*
 * A conveyor node that occupies a single point: moving between its connected paths costs no
 * distance, and both the nearest point and any random point inside it are the node's own
 * coordinates. Its position is reported with both rotations cleared before orientation is applied,
 * and the four edge callbacks do nothing. addConnection lets the base class record the path first
 * and only then warns when more than two conveyors are attached, so a third connection is still
 * kept.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.Random;

public class ConveyorPointNode extends ConveyorNode<Agent> {

	private static final long serialVersionUID = 5012650706327779000L;

	public ConveyorPointNode() {
	}

	@Deprecated
	public ConveyorPointNode(
			Agent owner,
			ShapeDrawMode drawMode,
			boolean presentationEnabled) {
		super(owner, drawMode, presentationEnabled);
	}

	@Deprecated
	@MireMexInternalAPI
	@SafeVarargs
	public ConveyorPointNode(
			Agent owner,
			ShapeDrawMode drawMode,
			boolean presentationEnabled,
			double xPos, double yPos, double zPos,
			PathEnd<ConveyorPath<?>> ... pathEnd) {
		super(owner, drawMode, presentationEnabled, xPos, yPos, zPos, pathEnd);
	}

	@Override
	void doInitialize() {
		super.doInitialize();
	}

	@Override
	public double getTransferDistance(ConveyorPath<?> from, ConveyorPath<?> to) {
		//Transfer is always instant
		return 0;
	}

	@Override
	public double getNearestPoint(Point origin, Point output) {
		// The output point is overwritten with the node position whatever the origin is. The
		// result is the squared distance, so an origin at (3,4,0) with the node at (0,0,0) returns
		// 25, not 5.
		output.x = posX;
		output.y = posY;
		output.z = posZ;
		return Utilities.getDistanceSq(origin.x, origin.y, origin.z, posX, posY, posZ);
	}

	@Override
	public Point randomPointInside(Random rng, Point out) {
		// The generator is not used, because a point node has only one point inside it.
		return getXYZ(out);
	}

	@Override
	public Position getPosition(int n, int m, Position position) {
		// The indices n and m are ignored. A null argument gets a fresh Position; otherwise the
		// caller's object is reused and returned.
		if (position == null) {
			position = new Position();
		}

		position.setLocation(posX, posY, posZ);
		// Both rotations are reset to NaN so that angles left in a reused Position are not carried
		// into applyOrientation.
		position.verticalRotation = Double.NaN;
		position.rotation = Double.NaN;

		applyOrientation(position);
		return position;
	}

	@Override
	public boolean contains(double x, double y) {
		// Exact equality on x and y only, with z ignored. For example, x = posX + 1e-9 returns
		// false.
		return x == posX && y == posY;
	}

	@Override
	void onLeadingEdgeEnter(Agent agent) {
	}

	@Override
	void onTrailingEdgeEnter(Agent agent) {
	}

	@Override
	void onLeadingEdgeExit(Agent agent) {
	}

	@Override
	void onTrailingEdgeExit(Agent agent) {
	}

	@Override
	public void addConnection(ConveyorPath<?> path, PathEndType pathEnd) {
		super.addConnection(path, pathEnd);
		// The check runs after super.addConnection, so the extra path is already connected when
		// the warning is issued.
		if (getConnectionsCount() > 2) {
			warn("The element ConveyorPointNode: '%s' must connect no more than two conveyors", getFullName());
		}
	}

}
