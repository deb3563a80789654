/*
 * Represents a polyline or polygon whose points are stored in local coordinates and placed in the
 * world by x, y, rotation and scale. getCache builds a PathCache lazily and rebuilds it whenever
 * changeCount no longer matches the cache's version. That cache holds the path, the local bounds
 * and the length, and hit testing, random sampling, bounds queries, length and positions along the
 * path all read from it. The rotation and scale setters drop only the cached transformed bounds.
 * Random sampling rejects points outside the path and falls back to a point on a line when every
 * point is collinear.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.List;
import java.util.Random;

public class ShapePolyLine extends ShapeMultiplePoints {

    private static final long serialVersionUID = 8128094320579191353L;

    /**
     * Transient, so it is null after deserialization and getCache rebuilds it on first use.
     */
    private transient PathCache cache = null;

    public ShapePolyLine() {
    }

    public ShapePolyLine(boolean publicAccess, double x, double y, Paint linePaint, Paint fillPaint, int points, double[] xPoints, double[] yPoints, boolean closed, double lineWidth, LineStyle lineStyle) {
        this(DRAW_MODE_2D, publicAccess, x, y, 0d, linePaint, fillPaint, points, xPoints, yPoints, newArrayLike(xPoints, yPoints), closed, 0d, lineWidth, lineStyle);
    }

    public ShapePolyLine(ShapeDrawMode drawMode, boolean publicAccess, double x, double y, double z, Paint linePaint, Paint fillPaint, int points, double[] xPoints, double[] yPoints, double[] zPoints, boolean closed, double zHeight, double lineWidth, LineStyle lineStyle) {
        setDrawMode(drawMode);
        this.publicAccess = publicAccess;
        this.x = x;
        this.y = y;
        this.z = z;
        this.linePaint = linePaint;
        this.fillPaint = fillPaint;
        this.nPoints = points;
        this.xs = xPoints;
        this.ys = yPoints;
        this.zs = zPoints;
        this.closed = closed;
        this.zHeight = zHeight;
        this.lineWidth = (float) lineWidth;
        this.lineStyle = lineStyle;
    }

    @Override
    public boolean contains(double x, double y) {
        // Converts the world point into the shape's local frame, where the cached path is built.
        double x_ = DefaultStyles.toLocalX(x, y, this.x, this.y, this.rotation, this.scaleX);
        double y_ = DefaultStyles.toLocalY(x, y, this.x, this.y, this.rotation, this.scaleY);
        GeneralPath path = getCache().path;
        // An empty polyline has no path, so it never contains a point.
        return path != null && path.contains(x_, y_);
    }

    @Override
    public Point randomPointInside() {
        return super.randomPointInside();
    }

    @Override
    public Point randomPointInside(Random random) {
        double rx = 0;
        double ry = 0;
        PathCache cache = getCache();
        // Rejection sampling: random points are drawn in the local bounding box until one falls
        // inside the path.
        if (!cache.degenerate) {
            int count = 0;
            while (true) {
                rx = Utilities.uniform(cache.bounds.x1, cache.bounds.x2, random);
                ry = Utilities.uniform(cache.bounds.y1, cache.bounds.y2, random);
                //to prevent an endless loop for a vertical or horizontal lines
                count++;
                // After 1000 rejected draws, checks whether every point lies on the line through
                // the first two; if so, the shape is marked degenerate for this and later calls
                // and sampling switches to the line below.
                if (count == 1000) {
                    boolean withinSameLine = true;
                    if (nPoints > 2) {
                        for (int i = 2; i < nPoints; i++) {
                            if (!Utilities.isPointOnTheSameLine(xs[0], ys[0], xs[1], ys[1], xs[i], ys[i])) {
                                withinSameLine = false;
                                break;
                            }
                        }
                    }
                    if (withinSameLine) {
                        cache.degenerate = true;
                        break;
                    }
                }
                // The path is closed even when the closed flag is false, so this tests the
                // enclosed polygon area.
                if (cache.path.contains(rx, ry)) {
                    break;
                }
            }
        }
        // Also reached straight away when the cache was built with no points.
        if (cache.degenerate) {
            //this means all polyline points are on the same line
            if (nPoints >= 2) {
                //two or more points
                //select a random point on the line
                if (cache.bounds.x1 != cache.bounds.x2) {
                // Interpolates between bounds corners (x1,y1) and (x2,y2), or (x1,y2) and (x2,y1)
                // when the line descends. For example, rising bounds (0,0)-(10,5) and rx=4 give ry=2.
                rx = Utilities.uniform(cache.bounds.x1, cache.bounds.x2, random);
                ry = cache.bounds.y1 + (rx - cache.bounds.x1) * (cache.bounds.y2 - cache.bounds.y1) / (cache.bounds.x2 - cache.bounds.x1);
                for (int i = 1; i < nPoints; i++) {
                    // Any point whose offset from the first point has opposite x and y signs means
                    // the line descends. Here ry is mirrored within the bounds. For points
                    // (0,5),(10,0) and rx=4, ry=2 becomes 0+5-2=3.
                    if ((xs[i] - xs[0]) * (ys[i] - ys[0]) < 0) {
                        ry = cache.bounds.y1 + cache.bounds.y2 - ry;
                        break;
                    }
                }
                }
                else if (cache.bounds.y1 != cache.bounds.y2) {
                    // Vertical line: y is drawn at random and x stays at bounds.x1, since x2-x1 is
                    // zero.
                    ry = Utilities.uniform(cache.bounds.y1, cache.bounds.y2, random);
                    rx = cache.bounds.x1 + (ry - cache.bounds.y1) * (cache.bounds.x2 - cache.bounds.x1) / (cache.bounds.y2 - cache.bounds.y1);
                }
                else {
                    // All points coincide, so the single location is returned.
                    rx = cache.bounds.x1;
                    ry = cache.bounds.y1;
                }
            }
            else if (nPoints == 1){
                //single point
                rx = xs[0];
                ry = ys[0];
            }
            else if (nPoints == 0) {
                //0 points
                return null;
            }
        }
        // Local point at the shape's z, then moved into the world by position, rotation and scale.
        Point p = new Point(rx, ry, z);
        DefaultStyles.transformPoint(p, x, y, rotation, scaleX, scaleY);
        return p;
    }

    @Override
    public void setRotation(double rotation) {
        // Transformed bounds depend on rotation and scale, so they are discarded before the
        // change. The path and the local bounds are kept.
        if (cache != null && rotation != this.rotation)
            cache.transformed = null;
        super.setRotation(rotation);
    }

    @Override
    public void setScaleX(double scaleX) {
        if (cache != null && this.scaleX != scaleX)
            cache.transformed = null;
        super.setScaleX(scaleX);
    }

    @Override
    public void setScaleY(double scaleY) {
        if (cache != null && this.scaleY != scaleY)
            cache.transformed = null;
        super.setScaleY(scaleY);
    }

    @Override
    public void setScale(double scale) {
        if (cache != null && (this.scaleX != scale || this.scaleY != scale))
            cache.transformed = null;
        super.setScale(scale);
    }

    @Override
    public void setScale(double scaleX, double scaleY) {
        if (cache != null && (this.scaleX != scaleX || this.scaleY != scaleY))
            cache.transformed = null;
        super.setScale(scaleX, scaleY);
    }

    /**
     * Recomputes only when no cache exists or changeCount differs from the version the cache was
     * built at. Otherwise the same instance is returned, so the degenerate flag and transformed
     * bounds persist.
     */
    PathCache getCache() {
        PathCache cache = this.cache;
        if (cache == null || cache.version != changeCount) {
            GeneralPath path = new GeneralPath();
            double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            double length = 0;
            // With no points, the cache is degenerate with null bounds and path, and length 0.
            if (nPoints > 0) {
                path.moveTo(xs[0], ys[0]);
                x1 = x2 = xs[0];
                y1 = y2 = ys[0];
                for (int i = 1; i < nPoints; i++) {
                    double x = xs[i];
                    double y = ys[i];
                    path.lineTo(x, y);
                    // Length is summed in 3D using zs. For example, (0,0,0) to (3,4,0) adds 5.
                    length += segmentLength(i - 1, i);
                    if (x < x1) x1 = x;
                    if (x > x2) x2 = x;
                    if (y < y1) y1 = y;
                    if (y > y2) y2 = y;
                }
                // Only the length counts the closing segment. For the two points above, a closed
                // shape has length 10.
                if (closed) {
                    length += segmentLength(nPoints - 1, 0);
                }
                path.closePath();
                // Bounds are stored as a Line2D whose (x1,y1) is the minimum corner and (x2,y2)
                // the maximum corner.
                cache = new PathCache(changeCount, new Line2D.Double(x1, y1, x2, y2), length, path, false);
            }
            else {
                cache = new PathCache(changeCount, null, 0, null, true);
            }
            this.cache = cache;
        }
        return cache;
    }

    double segmentLength(int i1, int i2) {
        return Utilities.getDistance(xs[i1], ys[i1], zs[i1], xs[i2], ys[i2], zs[i2]);
    }

    /**
     * Transformed local bounds offset by the shape position. The value is NaN when there are no
     * points.
     */
    public double getXMin() {
        return x + getCache().getTransformedBounds().x1;
    }

    public double getXMax() {
        return x + getCache().getTransformedBounds().x2;
    }

    public double getYMin() {
        return y + getCache().getTransformedBounds().y1;
    }

    public double getYMax() {
        return y + getCache().getTransformedBounds().y2;
    }

    public double length() {
        return getCache().length;
    }

    @Override
    public ShapePolyLine clone() {
        return (ShapePolyLine) super.clone();
    }

    public Position getPosition(int i, int length, Position result) {
        // Index i of length evenly spaced stops maps to distance i*total/(length-1). For example,
        // i=2 of 5 stops on a path of length 8 gives 4. Indices out of range, or length below 2,
        // give 0.
        double dist = i >= 0 && length > 1 && i < length ? i * length() / (length - 1) : 0;
        return EngineUtilities.positionAlongPath(this, dist, result);
    }

    public Position getPosition(double position, double length, boolean startAtEnd, Position result) {
        // position is clamped to 0..length, with NaN and negatives becoming 0, then scaled to the
        // path. For example, position 15 of length 10 on a path of 8 gives 8.
        double dist = length > 0 ? (!(position >= 0) ? 0 : (position > length ? length : position)) * length() / length : 0;
        return EngineUtilities.positionAlongPath(this, dist, result);
    }

    @Override
    protected String getSVGTag() {
        // The SVG element is chosen by isClosed(), not by the cache.
        return isClosed() ? "polygon" : "polyline";
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> attributes, List<String> values, boolean isRun) {
        super.postSVGShapeSpecificAttributes(attributes, values, isRun);

        StringBuilder sb;
        sb = new StringBuilder("");
        // Writes "dx,dy " per point with a trailing space. The z values go to a separate attribute
        // because SVG points are 2D.
        for (int i = 0; i < nPoints; i++) {
            sb.append(SVGUtils.svgNumberFormat(getPointDx(i)) + "," + SVGUtils.svgNumberFormat(getPointDy(i)) + " ");
        }
        DefaultStyles.addAttribute(attributes, values, "points", sb.toString());

        sb = new StringBuilder("");
        for (int i = 0; i < nPoints; i++) {
            sb.append(SVGUtils.svgNumberFormat(getPointDz(i)) + " ");
        }
        DefaultStyles.addAttribute(attributes, values, "3d-points-z", sb.toString());
    }

    /**
     * Inner class, so it reads the outer shape's points, rotation and scale directly.
     */
    class PathCache {
        /**
         * The changeCount value this cache was built from, compared in getCache.
         */
        final long version;
        final Line2D.Double bounds;
        /**
         * Lazily filled by getTransformedBounds and cleared by the rotation and scale setters.
         */
        private Line2D.Double transformed = null;
        final double length;
        final GeneralPath path;
        /**
         * Not final: randomPointInside sets it once sampling shows all points are collinear.
         */
        boolean degenerate;

        private PathCache(long version, Line2D.Double bounds, double length, GeneralPath path, boolean degenerate) {
            this.version = version;
            this.bounds = bounds;
            this.length = length;
            this.path = path;
            this.degenerate = degenerate;
        }

        Line2D.Double getTransformedBounds() {
            Line2D.Double result = transformed;
            if (result == null) {
                result = new Line2D.Double();
                if (nPoints > 0) {
                    // Starts at opposite infinities so the first transformed point sets every
                    // edge.
                    result.y1 = result.x1 = Double.POSITIVE_INFINITY;
                    result.y2 = result.x2 = Double.NEGATIVE_INFINITY;
                    // Sine and cosine are computed once and reused for every point. Points are
                    // rotated and scaled about the local origin, and the shape position is added
                    // by the callers.
                    double c = Math.cos(rotation);
                    double s = Math.sin(rotation);
                    Point p1 = new Point();
                    for (int i = 0; i < nPoints; i++) {
                        p1.x = xs[i];
                        p1.y = ys[i];
                        DefaultStyles.transformPointWithSinCos(p1, 0, 0, c, s, scaleX, scaleY);
                        if (p1.x < result.x1) result.x1 = p1.x;
                        if (p1.x > result.x2) result.x2 = p1.x;
                        if (p1.y < result.y1) result.y1 = p1.y;
                        if (p1.y > result.y2) result.y2 = p1.y;
                    }
                }
                else {
                    // No points gives NaN for every edge of the bounds.
                    result.y1 = result.x1 = result.y2 = result.x2 = Double.NaN;
                }
                transformed = result;
            }
            return result;
        }
    }

}
