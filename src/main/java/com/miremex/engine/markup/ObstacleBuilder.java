/*
 * Turns the walls, escalator groups and elevators of a level into straight obstacle segments.
 * Callers chain the with methods, which all append to one list, then call build for a copy of it.
 * Plain wall segments become one obstacle each, and arcs become several short ones. Rotated
 * rectangular walls become four sides, while other bounded walls, escalator groups and elevators
 * add the four sides of their axis-aligned bounding box.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the {@link Obstacle}s of a level from its walls, escalator groups and elevators.
 */
class ObstacleBuilder {

	/** Maximum length of the straight pieces arcs are split into */
	private static final double ARC_PIECE = 10;

	/**
	 * Kept in the order the with calls add to it; build copies it, so it can be called again after
	 * more additions.
	 */
	private final List<Obstacle> obstacles = new ArrayList<>();

	/**
	 * Adds the obstacles of the walls among the given markups.
	 */
	ObstacleBuilder withMarkups(List<? extends LevelMarkup> markups) {
		for (LevelMarkup markup : markups) {
			if (markup instanceof Wall) {
				Wall wall = (Wall) markup;
				for (int i = 0; i < wall.getSegmentCount(); i++) {
					addSegment(wall.getSegment(i));
				}
			} else if (markup instanceof RectangularWall) {
				RectangularWall wall = (RectangularWall) markup;
				addRectangle(wall.getX(), wall.getY(), wall.getWidth(), wall.getHeight(), wall.getRotation());
			} else if (markup instanceof AbstractWall && markup instanceof Bounded) {
				addBounds(((Bounded) markup).getBoundingRectangle());
			}
		}
		return this;
	}

	/**
	 * Adds the borders of the given escalator group.
	 */
	ObstacleBuilder withEscalatorGroup(EscalatorGroup group) {
		addBounds(group.getBoundingRectangle());
		return this;
	}

	/**
	 * Adds the borders of the given elevator.
	 */
	ObstacleBuilder withElevator(Elevator<?> elevator) {
		addBounds(elevator.getBoundingRectangle());
		return this;
	}

	Collection<Obstacle> build() {
		return new ArrayList<>(obstacles);
	}

	private void addSegment(MarkupSegment segment) {
		if (segment instanceof MarkupSegmentLine) {
			obstacles.add(new Obstacle(segment.getStart(new Point()), segment.getEnd(new Point())));
			return;
		}
		// Splits the arc into equal pieces no longer than ARC_PIECE: a length of 25 gives
		// ceil(2.5) = 3 pieces of about 8.33, and a zero length still gives one piece.
		int n = Math.max(1, (int) Math.ceil(segment.length2D() / ARC_PIECE));
		Point prev = segment.getStart(new Point());
		for (int i = 1; i <= n; i++) {
			Point next = new Point();
			segment.getPointAtOffset2D(segment.length2D() * i / n, next);
			// Neighbouring pieces share the same Point object as their common end.
			obstacles.add(new Obstacle(prev, next));
			prev = next;
		}
	}

	private void addRectangle(double x, double y, double width, double height, double rotation) {
		double cos = Math.cos(rotation);
		double sin = Math.sin(rotation);
		double[][] corners = { { 0, 0 }, { width, 0 }, { width, height }, { 0, height } };
		Point[] points = new Point[4];
		for (int i = 0; i < 4; i++) {
			double cx = corners[i][0];
			double cy = corners[i][1];
			// Rotates each corner about (x, y): with width 10 and rotation π/2, the second corner
			// lands at (x, y + 10).
			points[i] = new Point(x + cx * cos - cy * sin, y + cx * sin + cy * cos);
		}
		for (int i = 0; i < 4; i++) {
			obstacles.add(new Obstacle(points[i], points[(i + 1) % 4]));
		}
	}

	private void addBounds(BoundingRectangle r) {
		// A missing bounding rectangle adds no obstacles.
		if (r == null) {
			return;
		}
		addRectangle(r.getMinX(), r.getMinY(), r.getMaxX() - r.getMinX(), r.getMaxY() - r.getMinY(), 0);
	}
}
