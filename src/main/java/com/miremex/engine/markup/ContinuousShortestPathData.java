package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

/**
 * Shortest route in a network in continuous space (such as {@link Network} of {@link Node}s and {@link Path}s),
 * where the route ends are joined to the network by straight lines.
 *
 * @param <N> type of the nodes
 * @param <P> type of the paths
 */
public class ContinuousShortestPathData<N extends INode<N, P>, P extends IPath<N>> extends ShortestPathData<N, P> {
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
