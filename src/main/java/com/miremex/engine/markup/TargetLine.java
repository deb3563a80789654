/*
 * Models a polyline placed at an origin, with points kept as offsets from it, and answers offset
 * sampling, random-point, nearest-point and hit queries. Points come either as two arrays from the
 * deprecated constructor or one at a time through addPoint. addPoint packs them into a temporary
 * array that doInitialize unpacks. doInitialize then requires at least two points and builds
 * cumulative segment lengths. computePointAt binary-searches these lengths to turn a distance
 * along the line into coordinates.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Path2D;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class TargetLine extends AbstractLevelMarkup implements Bounded {

	private static final long serialVersionUID = -5644504854285254364L;
	protected double posX;
	protected double posY;
	/**
	 * Offsets relative to posX/posY; before initialization pointDxs may hold addPoint's packed
	 * form while pointDys is still null.
	 */
	protected double[] pointDxs;
	protected double[] pointDys;
	protected Color color;
	private double length;
	/**
	 * cumulativeLengths[i] is the path length from the first point to point i+1; its last element
	 * equals length.
	 */
	private double[] cumulativeLengths;
	/**
	 * Lazily built view over this line, not serialized.
	 */
	private transient Path2D pathCache;
	public TargetLine() {
		this.color = UtilitiesColor.markupDefaultPedestrian;
		this.pathCache = null;
	}
	@Deprecated
	public TargetLine(Agent agent, ShapeDrawMode drawMode, boolean visible, double x, double y, double[] dx, double[] dy, Color color) {
		super(agent, drawMode, visible);
		this.color = UtilitiesColor.markupDefaultPedestrian;
		this.pathCache = null;
		this.posX = x;
		this.posY = y;
		this.color = color;
		// The arrays are stored as given, and only when both are non-null, non-empty and of equal
		// length.
		if (dx != null && dy != null && dx.length != 0 && dx.length == dy.length) {
			this.pointDxs = dx;
			this.pointDys = dy;
			return;
		}
		throw error("Error: Invalid dx, dy arguments: should be not empty arrays with equal sizes");
	}
	@Override
	void resetColorsToRed() {
		this.setColor(UtilitiesColor.red);
	}
	public double getX() {
		return this.posX;
	}
	public double getY() {
		return this.posY;
	}
	public void setPos(double x, double y) {
        checkNotInitialized();
		this.posX = x;
		this.posY = y;
		addSvgFlags(DefaultStyles.GEOMETRY);
	}
	public void addPoint(double x, double y) {
        checkNotInitialized();
		// until initialization the first element holds the point count, followed by x, y pairs
		if (this.pointDxs == null) {
			this.pointDxs = new double[11];
			this.pointDxs[0] = 0;
		}
		// Bumps the count, and 2n+1 is one past the slot pair for point n. Example: the 6th point
		// gives 13 > 11, so the array grows to 25 and its first 11 entries (count plus 5 pairs)
		// are copied; the point lands at 11 and 12.
		int n = (int) ++this.pointDxs[0];
		int index = n * 2 + 1;
		if (index > this.pointDxs.length) {
			double[] oldPoints = this.pointDxs;
			this.pointDxs = new double[n * 4 + 1];
			System.arraycopy(oldPoints, 0, this.pointDxs, 0, (n - 1) * 2 + 1);
		}
		index = index - 2;
		this.pointDxs[index++] = x;
		this.pointDxs[index++] = y;
		addSvgFlags(DefaultStyles.GEOMETRY);
	}
	@Override
	void doInitialize() {
		super.doInitialize();
		// A null pointDys marks addPoint's packed form; arrays from the constructor skip
		// unpacking.
		if (this.pointDys == null) {
			if (this.pointDxs == null || this.pointDxs[0] < 2) {
				throw error("Error: line should have at least 2 points");
			}
			// unpack the points collected by addPoint
			int size = (int)this.pointDxs[0];
			double[] packed = this.pointDxs;
			this.pointDxs = new double[size];
			this.pointDys = new double[size];
			int n = 1;
			for (int i = 0; i < size; i++) {
				this.pointDxs[i] = packed[n++];
				this.pointDys[i] = packed[n++];
			}
		}
		int size = this.pointDxs.length;
		if (size < 2) {
			throw error("Error: line should have at least 2 points");
		}
		// Example: points (0,0),(3,0),(3,4) give cumulativeLengths [3, 7] and length 7.
		this.cumulativeLengths = new double[size - 1];
		double sum = 0;
		for (int i = 0; i < this.cumulativeLengths.length; i++) {
			double di = Utilities.getDistance(this.pointDxs[i], this.pointDys[i], this.pointDxs[i + 1], this.pointDys[i + 1]);
			if (di == 0) {
				this.error("Empty segment in line");
			}
			sum += di;
			this.cumulativeLengths[i] = sum;
		}
		this.length = sum;
		if (this.length == 0) {
			this.error("Empty line");
		}
	}
	public int getNPoints() {
		return this.pointDxs.length;
	}
	public double getPointDx(int i) {
		return this.pointDxs[i];
	}
	public double getPointDy(int i) {
		return this.pointDys[i];
	}
	/**
	 * An equal colour leaves the COLOR flag untouched, avoiding a redundant SVG update.
	 */
	public void setColor(Color color) {
		if (Objects.equals(color, this.color)) {
			return;
		}
		this.color = color;
		this.addSvgFlags(DefaultStyles.COLOR);
	}
	public Color getColor() {
		return this.color instanceof Color ? (Color)this.color : null;
	}
	public final double length() {
		this.checkInitialized();
		return this.length;
	}
	public final Point getPointAtOffset(double offset, Point point) {
		if (point == null) {
			point = new Point();
		}
		this.computePointAt(offset, point);
		return point;
	}
	private void computePointAt(double pDistance, Point pPoint) {
		this.checkInitialized();
		// offsets slightly outside the line are clamped to its ends
		if (pDistance > this.length) {
			if (pDistance < this.length + 0.0001) {
				pDistance = this.length;
			} else {
				this.formatError("Offset (%s) is greater than length (%s)", pDistance, this.length);
			}
		} else if (pDistance < 0) {
			if (pDistance > -0.0001) {
				pDistance = 0;
			} else {
				this.formatError("Offset (%s) is negative", pDistance);
			}
		}
		// A miss returns -(insertion point)-1, turned back into the index of the first cumulative
		// length >= the distance, which is the segment holding it. Example with [3, 7]: distance 5
		// gives i=1, segment start 3, fraction 0.5, point (3, 2) plus the origin; an exact hit on
		// 3 gives i=0 and fraction 1.
		int i = Arrays.binarySearch(this.cumulativeLengths, pDistance);
		if (i < 0) {
			i = -i - 1;
		}
		double segmentStart = i > 0 ? this.cumulativeLengths[i - 1] : 0;
		double fraction = (pDistance - segmentStart) / (this.cumulativeLengths[i] - segmentStart);
		pPoint.x = this.posX + this.pointDxs[i] + fraction * (this.pointDxs[i + 1] - this.pointDxs[i]);
		pPoint.y = this.posY + this.pointDys[i] + fraction * (this.pointDys[i + 1] - this.pointDys[i]);
	}
	@Override
	public boolean contains(double x, double y) {
		// 1e-08 is a squared tolerance, so the point must lie within 1e-4 of a segment.
		return this.containsSq(x, y, 1e-08);
	}
	public boolean contains(double x, double y, double d) {
		return this.containsSq(x, y, Utilities.sqr(d));
	}
	/**
	 * Shifts the query point into offset space once instead of shifting every segment.
	 */
	public boolean containsSq(double x, double y, double dSquared) {
		this.checkInitialized();
		x -= this.posX;
		y -= this.posY;
		for (int i = 1; i < this.pointDxs.length; i++) {
			if (Utilities.getDistanceFromPointToSegmentSq(this.pointDxs[i - 1], this.pointDys[i - 1], this.pointDxs[i], this.pointDys[i], x, y) <= dSquared) {
				return true;
			}
		}
		return false;
	}
	public Point randomPointInside() {
		return this.randomPointInside(this.owner.getEngine().getDefaultRandomGenerator(), null);
	}
	/**
	 * Uniform over path length, so longer segments receive proportionally more points.
	 */
	public final Point randomPointInside(Random random, Point point) {
		double offset = Utilities.uniform(0, this.length(), random);
		if (point == null) {
			point = new Point();
		}
		this.computePointAt(offset, point);
		return point;
	}
	/**
	 * Returns the squared distance to the nearest point and writes that point, in absolute
	 * coordinates, into the given point, which must be non-null.
	 */
	public double getNearestPoint(double x, double y, Point point) {
		this.checkInitialized();
		double minDistSq = Double.POSITIVE_INFINITY;
		Point relativePoint = new Point();
		x -= this.posX;
		y -= this.posY;
		for (int i = 1; i < this.pointDxs.length; i++) {
			Utilities.getNearestPointOnSegment(relativePoint, this.pointDxs[i - 1], this.pointDys[i - 1], this.pointDxs[i], this.pointDys[i], x, y);
			double distSq = relativePoint.distanceSq(x, y);
			if (distSq < minDistSq) {
				minDistSq = distSq;
				point.setLocation(relativePoint);
			}
		}
		point.x += this.posX;
		point.y += this.posY;
		return minDistSq;
	}
	public Path2D toPath2D() {
		if (this.pathCache == null) {
			this.checkInitialized();
			// The view reads the live fields on each call rather than copying the points.
			this.pathCache = new Path2D() {
				@Override
				public double getY() {
					return TargetLine.this.posY;
				}
				@Override
				public double getX() {
					return TargetLine.this.posX;
				}
				@Override
				public double getPointDy(int i) {
					return TargetLine.this.pointDys[i];
				}
				@Override
				public double getPointDx(int i) {
					return TargetLine.this.pointDxs[i];
				}
				@Override
				public int getNPoints() {
					return TargetLine.this.pointDxs.length;
				}
			};
		}
		return this.pathCache;
	}
	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		BoundingRectangle bounds;
		bounds = new BoundingRectangle();
		// The origin is included even when no point offset is zero.
		bounds.add(this.posX, this.posY);
		for (int i = 0; i < this.pointDxs.length; i++) {
			bounds.add(this.posX + this.pointDxs[i], this.posY + this.pointDys[i]);
		}
		return bounds;
	}
	@Override
	protected String getSvgTagName() {
		return "MarkupTargetLine";
	}
	@Override
	protected void collectSvgAttributes(List<String> keys, List<String> values) {
		super.collectSvgAttributes(keys, values);
		if (this.hasSvgFlags(DefaultStyles.COLOR)) {
			DefaultStyles.addAttribute(keys, values, "color", this.color);
		}
		if (this.hasSvgFlags(DefaultStyles.GEOMETRY)) {
			StringBuilder b;
			DefaultStyles.addPosition(keys, values, this.getX(), this.getY());
			b = new StringBuilder("");
			// Points are written as relative "dx,dy " pairs; the origin goes separately through
			// addPosition.
			for (int i2 = 0; i2 < this.getNPoints(); i2++) {
				b.append(SVGUtils.svgNumberFormat(this.getPointDx(i2)) + "," + SVGUtils.svgNumberFormat(this.getPointDy(i2)) + " ");
			}
			DefaultStyles.addAttribute(keys, values, "points", b.toString());
		}
	}
}
