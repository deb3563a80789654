package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Path3D;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Curve made of markup lines and arcs ({@link MarkupSegment}s), in pixels.
 * <p>
 * Markup elements keep their geometry in such a curve and take part in its lifecycle through the hooks:
 * {@link #onPathChanged()} before the segments change, {@link #onPathReset()} before a curve read unbuilt is built,
 * {@link #checkModifiable()}, {@link #ensureInitialized()} and the error factories.
 */
@MireMexInternalAPI
public abstract class CircularCurve extends AbstractCurve<MarkupSegment> {
	private static final long serialVersionUID = 2961358640924436811L;

	/**
	 * Length of this curve in pixels, set when it is initialized: animation shifts are given as shares of it.
	 */
	double pixelSize = 1;

	/** Current point of the drawing methods {@link #startDrawing}, {@link #lineTo}, {@link #arcTo} */
	private transient Point drawingPoint;

	// ---------------------------------------------------------------------
	// Hooks

	/**
	 * Called before the segments of this curve change.
	 */
	void onPathChanged() {
	}

	/**
	 * Called when the curve is read before it is built, just before it is built (initialized).
	 */
	void onPathReset() {
	}

	@Override
	RuntimeException newError(String text) {
		return new RuntimeException(text);
	}

	@Override
	RuntimeException newFormattedError(String text, Object... args) {
		return newError(SharedUtils.formatSafe(text, args));
	}

	/**
	 * Builds the curve if it isn't built yet (see {@link #onPathReset()}).
	 */
	@Override
	void ensureInitialized() {
		if (!isInitialized()) {
			onPathReset();
			initialize();
		}
	}

	@Override
	void initialize() {
		super.initialize();
		pixelSize = length;
	}

	@Override
	void checkModifiable() {
		onPathChanged();
		if (isInitialized()) {
			throw newError(Messages.CURVE_ALREADY_INITIALIZED);
		}
	}

	// ---------------------------------------------------------------------
	// Drawing

	/**
	 * Starts drawing the curve at the given point.
	 */
	public void startDrawing(double x, double y, double z) {
		drawingPoint = new Point(x, y, z);
	}

	/**
	 * Adds a line from the current drawing point to the given one.
	 */
	public void lineTo(double x, double y, double z) {
		Point p = drawingStart();
		addSegment(new MarkupSegmentLine(p.x, p.y, p.z, x, y, z));
		drawingPoint = new Point(x, y, z);
	}

	/**
	 * Adds an arc around the center (centerX, centerY) with the given radius from the angle {@code startAngle}
	 * to the angle {@code endAngle} (radians), rising to z.
	 */
	public void arcTo(double centerX, double centerY, double radius, double z, double startAngle, double endAngle) {
		Point p = drawingStart();
		double ex = centerX + radius * Math.cos(endAngle);
		double ey = centerY + radius * Math.sin(endAngle);
		addSegment(new MarkupSegmentArc(p.x, p.y, p.z, ex, ey, z, 0, 0, 0,
				centerX, centerY, radius, startAngle, endAngle - startAngle,
				ex, ey, 0, endAngle, 0));
		drawingPoint = new Point(ex, ey, z);
	}

	private Point drawingStart() {
		if (drawingPoint == null) {
			throw newError(Messages.NOT_INITIALIZED);
		}
		return drawingPoint;
	}

	// ---------------------------------------------------------------------
	// Geometry

	public Position getStartPosition(Position p) {
		return getStartPosition2(p);
	}

	public Position getEndPosition(Position p) {
		return getEndPosition2(p);
	}

	/**
	 * Returns the point at the given offset along the curve.
	 */
	public Point getPointAtOffset(double offset, Point p) {
		if (p == null) {
			p = new Point();
		}
		fillPointAtOffset(offset, p);
		return p;
	}

	void fillPositionAtOffset(double offset, Position p) {
		fillPointAtOffset(offset, p);
	}

	/**
	 * Returns true if the given point is not farther than sqrt(distSq) from the curve.
	 */
	public boolean containsSq(double x, double y, double distSq) {
		for (MarkupSegment s : segments) {
			if (s.getDistanceSq(x, y) <= distSq) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes into {@code result} the point of the curve nearest to (x, y) and returns the squared planar distance to it.
	 */
	public double getNearestPoint(double x, double y, Point result) {
		double min = Double.POSITIVE_INFINITY;
		Point tmp = new Point();
		for (MarkupSegment s : segments) {
			double d = s.getNearestPoint(x, y, tmp);
			if (d < min) {
				min = d;
				if (result != null) {
					result.setLocation(tmp);
				}
			}
		}
		return min;
	}

	public double getNearestPoint(Point p, Point result) {
		return getNearestPoint(p.x, p.y, result);
	}

	/**
	 * Writes into {@code result} the point of the curve nearest to (x, y, z) and returns the squared distance to it.
	 */
	public double getNearestPoint(double x, double y, double z, Point result) {
		double min = Double.POSITIVE_INFINITY;
		Point tmp = new Point();
		for (MarkupSegment s : segments) {
			double d = s.getNearestPoint(x, y, tmp);
			d += (tmp.z - z) * (tmp.z - z);
			if (d < min) {
				min = d;
				if (result != null) {
					result.setLocation(tmp);
				}
			}
		}
		return min;
	}

	/**
	 * Returns the offset along the curve of the nearest intersection with the ray from (x, y) through the point (dx, dy),
	 * written into {@code result}, or -1 if the ray doesn't hit the curve.
	 */
	public double getNearestPointOnRay(double x, double y, double dx, double dy, Point result) {
		ensureInitialized();
		double min = -1, offset = -1;
		Point tmp = new Point();
		for (int i = 0; i < segments.size(); i++) {
			MarkupSegment s = segments.get(i);
			double d = s.getNearestPointOnRay2D(x, y, dx, dy, tmp);
			if (d >= 0 && (min < 0 || d < min)) {
				min = d;
				offset = (i > 0 ? offsets[i - 1] : 0) + s.getOffsetOfPoint(tmp.x, tmp.y);
				if (result != null) {
					result.setLocation(tmp.x, tmp.y);
				}
			}
		}
		return offset;
	}

	/**
	 * Returns the 3D polyline of this curve (arcs approximated with short lines).
	 */
	public Path3D toPath3D() {
		ensureInitialized();
		ArrayList<Point> points = new ArrayList<>();
		for (MarkupSegment s : segments) {
			if (points.isEmpty()) {
				points.add(s.getStart(new Point()));
			}
			int n = s instanceof MarkupSegmentLine ? 1 : Math.max(2, (int) Math.ceil(s.length2D() / 5));
			for (int i = 1; i <= n; i++) {
				Point p = new Point();
				s.fillPointAtOffset(s.length() * i / n, p);
				points.add(p);
			}
		}
		return new Polyline(points);
	}

	/**
	 * 3D polyline given by its points; the first point is the base point.
	 */
	private static final class Polyline implements Path3D, Serializable {
		private static final long serialVersionUID = 1L;

		private final Point[] points;

		Polyline(List<Point> points) {
			this.points = points.toArray(new Point[0]);
		}

		@Override
		public double getX() {
			return points.length == 0 ? 0 : points[0].x;
		}

		@Override
		public double getY() {
			return points.length == 0 ? 0 : points[0].y;
		}

		@Override
		public double getZ() {
			return points.length == 0 ? 0 : points[0].z;
		}

		@Override
		public int getNPoints() {
			return points.length;
		}

		@Override
		public double getPointDx(int i) {
			return points[i].x - getX();
		}

		@Override
		public double getPointDy(int i) {
			return points[i].y - getY();
		}

		@Override
		public double getPointDz(int i) {
			return points[i].z - getZ();
		}
	}

	/**
	 * Returns the SVG path data of this curve.
	 */
	public String toSvgPath() {
		return MarkupSegmentOps.toSvgPath(segments);
	}

	/**
	 * Returns the z coordinates of the ends of the segments of this curve, as sent with the SVG path data.
	 */
	public String toSvgPath3D() {
		return MarkupSegmentOps.to3dPath(segments);
	}

}
