package com.miremex.engine.markup;

import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the segments that join markup paths: the arcs between path ends and the connectors of nodes.
 */
final class SegmentFactory {

	private SegmentFactory() {
	}

	/**
	 * Parameters of a circular arc, angles in degrees as in {@link java.awt.geom.Arc2D}
	 * (counted counterclockwise on the screen, that is, with the y axis pointing down).
	 */
	static final class ArcParameters implements Serializable {
		private static final long serialVersionUID = 1L;

		double centerX;
		double centerY;
		double radius;
		double startAngle;
		double sweepAngle;
	}

	/**
	 * Calculates two arcs joining point {@code a} (left towards {@code p}) with point {@code b}
	 * (arrived at from the side of {@code q}).
	 */
	static ArcParameters[] calculateArcs(Point a, Point p, Point b, Point q) {
		double dirStart = Math.atan2(p.y - a.y, p.x - a.x);
		double dirEnd = Math.atan2(b.y - q.y, b.x - q.x);
		MarkupSegmentArc.Piece[] pieces = MarkupSegmentArc.biarc(a.x, a.y, dirStart, b.x, b.y, dirEnd, 1.0);
		ArcParameters[] result = new ArcParameters[pieces.length];
		for (int i = 0; i < pieces.length; i++) {
			MarkupSegmentArc.Piece piece = pieces[i];
			ArcParameters arc = new ArcParameters();
			if (piece.isLine()) {
				// no arc: a zero radius arc at the piece end
				arc.centerX = i == 0 ? piece.sx : piece.ex;
				arc.centerY = i == 0 ? piece.sy : piece.ey;
			} else {
				arc.centerX = piece.cx;
				arc.centerY = piece.cy;
				arc.radius = piece.r;
				arc.startAngle = -Math.toDegrees(piece.a0);
				arc.sweepAngle = -Math.toDegrees(piece.sign * piece.sweep);
			}
			result[i] = arc;
		}
		return result;
	}

	/**
	 * Creates the connectors of the given node joining every pair of the given path ends
	 * which aren't connected by the already present connectors.
	 */
	static List<PathConnector<Path, Node>> createConnectors(PathEnd<Path>[] pathEnds, List<PathConnector<Path, Node>> existing, Node node) {
		List<PathConnector<Path, Node>> result = new ArrayList<>();
		if (pathEnds == null) {
			return result;
		}
		for (int i = 0; i < pathEnds.length; i++) {
			for (int j = i + 1; j < pathEnds.length; j++) {
				Path p1 = pathEnds[i].getPath();
				Path p2 = pathEnds[j].getPath();
				if (p1 == p2 || isConnected(existing, p1, p2) || isConnected(result, p1, p2)) {
					continue;
				}
				Point a = endPoint(p1, pathEnds[i].getType(), true);
				Point pa = endPoint(p1, pathEnds[i].getType(), false);
				Point b = endPoint(p2, pathEnds[j].getType(), true);
				Point pb = endPoint(p2, pathEnds[j].getType(), false);
				// leave the first path end outwards (away from its inner point), arrive at the second one inwards
				Point aheadA = new Point(2 * a.x - pa.x, 2 * a.y - pa.y, a.z);
				List<MarkupSegment> segments = MarkupSegmentOps.connectingSegments(a, aheadA, b, new Point(2 * b.x - pb.x, 2 * b.y - pb.y, b.z));
				result.add(new PathConnector<>(p1, p2, true, segments.toArray(new MarkupSegment[0])));
			}
		}
		return result;
	}

	private static boolean isConnected(List<PathConnector<Path, Node>> connectors, Path p1, Path p2) {
		for (PathConnector<Path, Node> c : connectors) {
			if ((c.getStartPath() == p1 && c.getEndPath() == p2) || (c.getStartPath() == p2 && c.getEndPath() == p1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the end point of the given path at the given end, or a point just inside the path near that end.
	 * Works on the segments, so the path needn't be initialized yet.
	 */
	private static Point endPoint(Path path, PathEndType type, boolean end) {
		boolean begin = type == PathEndType.BEGIN;
		MarkupSegment segment = path.getSegment(begin ? 0 : path.getSegmentCount() - 1);
		if (end) {
			return begin ? segment.getStart(new Point()) : segment.getEnd(new Point());
		}
		double len = segment.length();
		double off = Math.min(1.0, len / 2);
		Point p = new Point();
		segment.fillPointAtOffset(begin ? off : len - off, p);
		return p;
	}
}
