package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * Represents a rectangle that may or may not contain any points.
 */
@MireMexInternalAPI
public final class BoundingRectangle implements Serializable {
    private static final long serialVersionUID = -5482883059523967614L;
    /**
     * Null min and max mean an empty rectangle. The coordinate getters dereference them, so call
     * those only when isDefined is true.
     */
    private Point min;
    private Point max;

    /**
     * Creates a rectangle with given coordinates.
     *
     * @param minX min x coordinate of the rectangle
     * @param minY min y coordinate of the rectangle
     * @param maxX max x coordinate of the rectangle
     * @param maxY max y coordinate of the rectangle
     */
    BoundingRectangle(double minX, double minY, double maxX, double maxY) {
        min = new Point();
        max = new Point();

        min.x = minX;
        min.y = minY;
        max.x = maxX;
        max.y = maxY;
    }

    BoundingRectangle(BoundingRectangle rect) {
        // The source must be defined. Its values are copied into new Points, so the two rectangles
        // share no state.
        this(rect.min.x, rect.min.y, rect.max.x, rect.max.y);
    }

    /**
     * Creates an empty rectangle. One without predefined min and max coordinates.
     */
    BoundingRectangle() {
    }

    /**
     * Creates a rectangle that contains given set of points.
     *
     * @param points points to contain
     */
    BoundingRectangle(Point[] points) {
        // A null or empty array leaves the rectangle undefined.
        if (points == null || points.length == 0) {
            return;
        }

        for (Point pt : points) {
            add(pt.x, pt.y);
        }
    }

    /**
     * Creates a rectangle that contains given points.
     *
     * @param points points to contain
     */
    BoundingRectangle(Iterable<Point> points) {
        // An empty iterable leaves the rectangle undefined.
        points.forEach(p -> add(p.x, p.y));
    }

    /**
     * Creates a square rectangle with the given center and half-width.
     *
     * @param centerX x coordinate of the center of the rectangle
     * @param centerY y coordinate of the center of the rectangle
     * @param width   half of the side length of the rectangle
     */
    BoundingRectangle(double centerX, double centerY, double width) {
        // width is the half-side. For example, center (10, 10) with width 5 gives (5, 5) to (15,
        // 15).
        this(centerX - width, centerY - width, centerX + width, centerY + width);
    }

    boolean isDefined() {
        return this.min != null && this.max != null;
    }

    @MireMexInternalAPI
    public double getMinX() {
        return min.x;
    }

    @MireMexInternalAPI
    public double getMinY() {
        return min.y;
    }

    @MireMexInternalAPI
    public double getMaxX() {
        return max.x;
    }

    @MireMexInternalAPI
    public double getMaxY() {
        return max.y;
    }

    /**
     * Updates this rectangle to also contain given rectangle.
     * Treats given rectangle as empty if it is undefined.
     *
     * @param rect given bounding rectangle
     */
    @MireMexInternalAPI
    public void add(BoundingRectangle rect) {
        if (rect == null || !rect.isDefined()) {
            return;
        }

        // Adding both corners covers the whole given rectangle.
        add(rect.max.x, rect.max.y);
        add(rect.min.x, rect.min.y);
    }

    /**
     * Updates this rectangle to also contain given point.
     *
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     */
    @MireMexInternalAPI
    public void add(double x, double y) {
        if (!isDefined()) {
            // The first point yields a zero-size rectangle. Separate Point objects keep min and
            // max from aliasing each other.
            min = new Point(x, y);
            max = new Point(x, y);
        } else {
            if (x < min.x)
                min.x = x;
            if (x > max.x)
                max.x = x;

            if (y < min.y)
                min.y = y;
            if (y > max.y)
                max.y = y;
        }
    }

    /**
     * Enlarges rectangle so that its boundaries move by given offset.
     * If undefined - creates a square centered at the origin, extending by given offset in each direction
     *
     * @param offset offset to expand source rectangle by.
     */
    @MireMexInternalAPI
    public BoundingRectangle expandByOffset(double offset) {
        if (!isDefined()) {
            // An undefined rectangle becomes a square of side 2 × offset centered on the origin.
            min = new Point(-offset, -offset);
            max = new Point(offset, offset);
        } else {
            min.x -= offset;
            min.y -= offset;
            max.x += offset;
            max.y += offset;
        }

        // The rectangle is changed in place and returned for chaining.
        return this;
    }
}
