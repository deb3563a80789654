package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.Random;

/**
 * A point on a conveyor path, at an offset from its start, where agents can be stopped or sent.
 *
 * @param <T> the agent type conveyed
 */
public class PositionOnConveyor<T extends Agent> extends ConveyorPathPart<T> {
	private static final long serialVersionUID = -8790227403813522409L;

	public PositionOnConveyor(ConveyorPath<? extends T> conveyor) {
		super(conveyor);
	}

	public PositionOnConveyor(ConveyorPath<? extends T> conveyor, ShapeDrawMode drawMode, boolean visible, double offset) {
		super(conveyor, drawMode, visible, offset);
	}

	/**
	 * Returns the position of this point: on its conveyor at its offset.
	 */
	public Position getPosition() {
		return conveyor.getPositionAtOffset(offset, null);
	}

	@Override
	public double getNearestPoint(Point point, Point result) {
		Position p = getPosition();
		if (result != null) {
			result.setLocation(p.x, p.y, p.z);
		}
		return p.distance(point);
	}

	@Override
	public Point randomPointInside(Random random, Point result) {
		Position p = getPosition();
		if (result == null) {
			result = new Point();
		}
		return result.setLocation(p.x, p.y, p.z);
	}

	@Override
	public boolean contains(double x, double y) {
		Position p = getPosition();
		return p.x == x && p.y == y;
	}

	@Override
	protected String getSvgTagName() {
		return "MarkupPositionOnConveyor";
	}
}
