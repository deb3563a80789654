package com.miremex.engine;

import com.miremex.engine.markup.AbstractCurve;
import com.miremex.engine.markup.MarkupSegment;

/**
 * An implementation of the route that uses a markup curve.
 * 
 */
class MarkupCurveRoute extends RoutedExtension<LineCurveBuilder, AbstractCurve<MarkupSegment>> {

	private static final long serialVersionUID = 5089814565703405200L;

	MarkupCurveRoute(MovingExtension movingExt, LineCurveBuilder routeBuilder) {
		super(movingExt, routeBuilder);
	}

	MarkupCurveRoute(AgentMovement agentMovement, LineCurveBuilder routeBuilder) {
		super(agentMovement, routeBuilder);
	}

	void placeCurve(double x, double y, double z, double rotation, double verticalRotation, Path2D curve, double time) {
		AbstractCurve<MarkupSegment> pc = routeProvider.makePathCurve(agent.getX(), agent.getY(), agent.getZ(), x, y, z, curve);
		// pathData holds the curve built for this move, and the agent moves along that same curve.
		pathData = pc;
		// The curve is built from the agent's coordinates read before position is set to the
		// target.
		position.setLocation(x, y, z);
		position.rotation = rotation;
		position.verticalRotation = verticalRotation;
		startMoving(routeProvider.getLength(pc), time);
	}

	@Override
	void moveToPoint(Point point, double time) {
		Position finish = new Position(point);
		moveAlongPath(finish, time);
	}
}
