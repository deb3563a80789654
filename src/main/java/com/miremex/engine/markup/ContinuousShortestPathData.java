package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

/**
 * Shortest route in a network of {@link Node}s and {@link Path}s in continuous space.
 */
public class ContinuousShortestPathData extends ShortestPathData<Node, Path> {
	private static final long serialVersionUID = -6066297563315883931L;

	MarkupSegmentLine toSourceSegment;
	MarkupSegmentLine fromTargetSegment;

	@Override
	public void setFromTargetDirection(Point from) {
		// runs from the given point to the target, so offsets end at the target
		fromTargetSegment = new MarkupSegmentLine(from.x, from.y, from.z, target.x, target.y, target.z);
	}

	@Override
	public void setToSourceDirection(Point to) {
		toSourceSegment = new MarkupSegmentLine(source.x, source.y, source.z, to.x, to.y, to.z);
	}

	@Override
	public Position getToSourcePosition(double offset, Position resultTo) {
		if (resultTo == null) {
			resultTo = new Position();
		}
		toSourceSegment.fillPositionAtOffset(sourceSegmentDistance - offset, resultTo);
		return resultTo;
	}

	@Override
	public Position getFromTargetPosition(double offset, Position resultTo) {
		if (resultTo == null) {
			resultTo = new Position();
		}
		fromTargetSegment.fillPositionAtOffset(targetSegmentDistance - offset, resultTo);
		return resultTo;
	}

	@Override
	public void resetFromTargetDirection() {
		fromTargetSegment = null;
	}

	@Override
	public void resetToSourceDirection() {
		toSourceSegment = null;
	}
}
