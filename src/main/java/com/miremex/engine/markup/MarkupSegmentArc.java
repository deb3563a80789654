package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.presentation.SVGUtils;

import java.awt.geom.Path2D;
import java.io.Serializable;

/**
 * Curved markup segment made of two circular arcs (a start arc and an end arc) joined with a common tangent.
 * <p>
 * The start and end angles are the directions perpendicular to the segment at its ends:
 * the segment leaves its start point in the direction {@code startAngle - PI/2}
 * and arrives at its end point in the direction {@code endAngle + PI/2}.
 */
public class MarkupSegmentArc extends MarkupSegment {
	private static final long serialVersionUID = -4468402063359451224L;

	private static final double EPS = 1e-9;

	private final Piece startArc = new Piece();
	private final Piece endArc = new Piece();

	private double joinZ = Double.NaN;

	/**
	 * Creates the arc segment from the given start and end points, the angles at them and the ratio
	 * of the start arc part to the end arc part.
	 */
	public MarkupSegmentArc(double startX, double startY, double startZ, double endX, double endY, double endZ, double startAngle, double endAngle, double startEndRatio) {
		super(startX, startY, startZ, endX, endY, endZ);
		buildBiarc(startAngle - Math.PI / 2, endAngle + Math.PI / 2, startEndRatio > 0 ? startEndRatio : 1.0);
		initialize();
	}

	/**
	 * Creates the arc segment from explicitly given arc parts. Angles are in radians, arc angles are signed.
	 */
	public MarkupSegmentArc(double startX, double startY, double startZ, double endX, double endY, double endZ, double startAngle, double endAngle, double startEndRatio,
			double startArcCenterX, double startArcCenterY, double startArcRadius, double startArcStartAngle, double startArcAngle,
			double endArcCenterX, double endArcCenterY, double endArcRadius, double endArcStartAngle, double endArcAngle) {
		super(startX, startY, startZ, endX, endY, endZ);
		startArc.setArc(startArcCenterX, startArcCenterY, startArcRadius, startArcStartAngle, startArcAngle);
		endArc.setArc(endArcCenterX, endArcCenterY, endArcRadius, endArcStartAngle, endArcAngle);
		// a degenerate (zero radius) part is a straight piece between its neighbours' ends
		double jx, jy;
		if (!startArc.isLine()) {
			jx = startArc.ex;
			jy = startArc.ey;
		} else if (!endArc.isLine()) {
			jx = endArc.sx;
			jy = endArc.sy;
		} else {
			jx = (startX + endX) / 2;
			jy = (startY + endY) / 2;
		}
		if (startArc.isLine()) {
			startArc.setLine(startX, startY, jx, jy);
		}
		if (endArc.isLine()) {
			endArc.setLine(jx, jy, endX, endY);
		}
		initialize();
	}

	/**
	 * Computes the two arcs from the start point leaving in the direction {@code dirStart}
	 * to the end point arriving in the direction {@code dirEnd}.
	 */
	private void buildBiarc(double dirStart, double dirEnd, double ratio) {
		Piece[] pieces = biarc(startX, startY, dirStart, endX, endY, dirEnd, ratio);
		startArc.copy(pieces[0]);
		endArc.copy(pieces[1]);
	}

	/**
	 * Returns the two parts of a biarc from (x0, y0) leaving in direction a0 to (x1, y1) arriving in direction a1.
	 */
	static Piece[] biarc(double x0, double y0, double a0, double x1, double y1, double a1, double ratio) {
		double t0x = Math.cos(a0), t0y = Math.sin(a0);
		double t1x = Math.cos(a1), t1y = Math.sin(a1);
		double vx = x1 - x0, vy = y1 - y0;
		double tx = ratio * t0x + t1x, ty = ratio * t0y + t1y;
		double a = 2 * ratio * (t0x * t1x + t0y * t1y - 1);
		double b = -2 * (vx * tx + vy * ty);
		double c = vx * vx + vy * vy;
		double d2;
		if (Math.abs(a) < EPS) {
			d2 = Math.abs(b) < EPS ? Double.NaN : -c / b;
		} else {
			d2 = (-b - Math.sqrt(b * b - 4 * a * c)) / (2 * a);
		}
		double jx, jy;
		if (Double.isNaN(d2) || Double.isInfinite(d2) || d2 <= 0) {
			jx = (x0 + x1) / 2;
			jy = (y0 + y1) / 2;
		} else {
			double d1 = ratio * d2;
			double q1x = x0 + d1 * t0x, q1y = y0 + d1 * t0y;
			double q2x = x1 - d2 * t1x, q2y = y1 - d2 * t1y;
			jx = (d2 * q1x + d1 * q2x) / (d1 + d2);
			jy = (d2 * q1y + d1 * q2y) / (d1 + d2);
		}
		Piece p1 = new Piece();
		p1.setTangentArc(x0, y0, t0x, t0y, jx, jy);
		Piece p2 = new Piece();
		// the second part is built backwards from the end point
		p2.setTangentArc(x1, y1, -t1x, -t1y, jx, jy);
		p2.reverse();
		return new Piece[] { p1, p2 };
	}

	@Override
	void initialize() {
		cachedLength2D = startArc.len + endArc.len;
		if (Double.isNaN(joinZ)) {
			joinZ = cachedLength2D == 0 ? startZ : startZ + (endZ - startZ) * startArc.len / cachedLength2D;
		}
		updateLength();
	}

	private void updateLength() {
		cachedLength = Math.hypot(startArc.len, joinZ - startZ) + Math.hypot(endArc.len, endZ - joinZ);
	}

	private double startArcLength3D() {
		return Math.hypot(startArc.len, joinZ - startZ);
	}

	/**
	 * Sets z at the junction of the two arc parts.
	 */
	public void setJoinZ(double joinZ) {
		this.joinZ = joinZ;
		updateLength();
	}

	public double getJoinZ() {
		return joinZ;
	}

	/**
	 * Returns the angle perpendicular to the segment at its start, see the class description.
	 */
	public double getStartAngle() {
		return startArc.tangentAt(0) + Math.PI / 2;
	}

	/**
	 * Returns the angle perpendicular to the segment at its end, see the class description.
	 */
	public double getEndAngle() {
		return endArc.tangentAt(endArc.len) - Math.PI / 2;
	}

	public double getStartArcCenterX() {
		return startArc.cx;
	}

	public double getStartArcCenterY() {
		return startArc.cy;
	}

	public double getStartArcRadius() {
		return startArc.r;
	}

	public double getStartArcStartAngle() {
		return startArc.a0;
	}

	/** Returns the (unsigned) angle of the start arc part, see {@link #getStartArcSign()}. */
	public double getStartArcAngle() {
		return startArc.sweep;
	}

	/** Returns the direction of the start arc part: 1, -1 or 0 for a straight part. */
	public double getStartArcSign() {
		return startArc.sign;
	}

	public double getEndArcCenterX() {
		return endArc.cx;
	}

	public double getEndArcCenterY() {
		return endArc.cy;
	}

	public double getEndArcRadius() {
		return endArc.r;
	}

	public double getEndArcStartAngle() {
		return endArc.a0;
	}

	/** Returns the (unsigned) angle of the end arc part, see {@link #getEndArcSign()}. */
	public double getEndArcAngle() {
		return endArc.sweep;
	}

	/** Returns the direction of the end arc part: 1, -1 or 0 for a straight part. */
	public double getEndArcSign() {
		return endArc.sign;
	}

	@Override
	public double getOffsetFrom2D(double offset2D) {
		if (offset2D <= startArc.len) {
			return startArc.len == 0 ? 0 : offset2D * startArcLength3D() / startArc.len;
		}
		double rest = offset2D - startArc.len;
		return startArcLength3D() + (endArc.len == 0 ? 0 : rest * (length() - startArcLength3D()) / endArc.len);
	}

	/**
	 * Converts the offset along the segment into the offset along its XY projection.
	 */
	private double getOffset2D(double offset) {
		double l1 = startArcLength3D();
		if (offset <= l1) {
			return l1 == 0 ? 0 : offset * startArc.len / l1;
		}
		double l2 = length() - l1;
		return startArc.len + (l2 == 0 ? 0 : (offset - l1) * endArc.len / l2);
	}

	private double zAt2D(double offset2D) {
		if (offset2D <= startArc.len) {
			return startArc.len == 0 ? startZ : startZ + (joinZ - startZ) * offset2D / startArc.len;
		}
		return endArc.len == 0 ? endZ : joinZ + (endZ - joinZ) * (offset2D - startArc.len) / endArc.len;
	}

	@Override
	void fillPointAtOffset(double offset, Point p) {
		double s = clampOffset(getOffset2D(clampOffset(offset, length())), cachedLength2D);
		if (s <= startArc.len) {
			startArc.pointAt(s, p);
		} else {
			endArc.pointAt(s - startArc.len, p);
		}
		p.z = zAt2D(s);
	}

	@Override
	void fillPositionAtOffset(double offset, Position p) {
		fillPointAtOffset(offset, p);
		double s = clampOffset(getOffset2D(clampOffset(offset, length())), cachedLength2D);
		if (s <= startArc.len) {
			p.rotation = startArc.tangentAt(s);
			p.verticalRotation = verticalRotation(joinZ - startZ, startArc.len);
		} else {
			p.rotation = endArc.tangentAt(s - startArc.len);
			p.verticalRotation = verticalRotation(endZ - joinZ, endArc.len);
		}
	}

	@Override
	public double getNearestPoint(double x, double y, Point result) {
		Point p1 = new Point();
		Point p2 = new Point();
		double s1 = startArc.nearest(x, y, p1);
		double s2 = endArc.nearest(x, y, p2);
		double d1 = p1.distanceSq(x, y);
		double d2 = p2.distanceSq(x, y);
		if (d1 <= d2) {
			if (result != null) {
				result.setLocation(p1.x, p1.y, zAt2D(s1));
			}
			return d1;
		}
		if (result != null) {
			result.setLocation(p2.x, p2.y, zAt2D(startArc.len + s2));
		}
		return d2;
	}

	@Override
	public double getOffsetOfPoint(double x, double y) {
		Point p1 = new Point();
		Point p2 = new Point();
		double s1 = startArc.nearest(x, y, p1);
		double s2 = endArc.nearest(x, y, p2);
		double s = p1.distanceSq(x, y) <= p2.distanceSq(x, y) ? s1 : startArc.len + s2;
		return getOffsetFrom2D(s);
	}

	@Override
	public double getNearestPointOnRay2D(double originX, double originY, double directedPointX, double directedPointY, Point result) {
		double dx = directedPointX - originX;
		double dy = directedPointY - originY;
		double l = Math.hypot(dx, dy);
		if (l == 0) {
			return -1;
		}
		dx /= l;
		dy /= l;
		double t1 = startArc.rayHit(originX, originY, dx, dy);
		double t2 = endArc.rayHit(originX, originY, dx, dy);
		double t = t1 < 0 ? t2 : (t2 < 0 ? t1 : Math.min(t1, t2));
		if (t < 0) {
			return -1;
		}
		if (result != null) {
			result.setLocation(originX + dx * t, originY + dy * t);
		}
		return t;
	}

	@Override
	public void addTo(Path2D path) {
		startArc.addTo(path);
		endArc.addTo(path);
	}

	@Override
	public BoundingRectangle getBoundingRectangle() {
		BoundingRectangle r = new BoundingRectangle(startX, startY, startX, startY);
		startArc.addToBounds(r);
		endArc.addToBounds(r);
		return r;
	}

	@Override
	public String getSvgPathCommands() {
		return startArc.svg() + endArc.svg();
	}

	@Override
	public CharSequence toDataString() {
		return "A," + startX + "," + startY + "," + startZ + "," + endX + "," + endY + "," + endZ + "," + joinZ
				+ "," + startArc.cx + "," + startArc.cy + "," + startArc.r + "," + startArc.a0 + "," + startArc.sign * startArc.sweep
				+ "," + endArc.cx + "," + endArc.cy + "," + endArc.r + "," + endArc.a0 + "," + endArc.sign * endArc.sweep;
	}

	/**
	 * One part of the segment: a circular arc, or a straight piece when it has no radius.
	 */
	static final class Piece implements Serializable {
		private static final long serialVersionUID = 1L;

		double sx, sy, ex, ey;
		double cx, cy, r;
		/** angle of the start point as seen from the center, radians */
		double a0;
		/** unsigned angle of the arc */
		double sweep;
		/** 1 for increasing angles, -1 for decreasing, 0 for a straight piece */
		double sign;
		/** planar length */
		double len;

		boolean isLine() {
			return sign == 0 || r <= EPS;
		}

		void copy(Piece p) {
			sx = p.sx; sy = p.sy; ex = p.ex; ey = p.ey;
			cx = p.cx; cy = p.cy; r = p.r; a0 = p.a0; sweep = p.sweep; sign = p.sign; len = p.len;
		}

		void setLine(double x0, double y0, double x1, double y1) {
			sx = x0; sy = y0; ex = x1; ey = y1;
			r = 0; sweep = 0; sign = 0;
			cx = x0; cy = y0;
			len = Math.hypot(x1 - x0, y1 - y0);
		}

		void setArc(double centerX, double centerY, double radius, double startAngle, double signedSweep) {
			cx = centerX; cy = centerY; r = radius; a0 = startAngle;
			sweep = Math.abs(signedSweep);
			sign = Math.signum(signedSweep);
			if (r <= EPS || sweep <= EPS) {
				sign = 0;
			}
			sx = cx + r * Math.cos(a0);
			sy = cy + r * Math.sin(a0);
			double a1 = a0 + sign * sweep;
			ex = cx + r * Math.cos(a1);
			ey = cy + r * Math.sin(a1);
			len = isLine() ? 0 : r * sweep;
		}

		/** Arc from (x0, y0) leaving in direction (tx, ty) and ending at (x1, y1). */
		void setTangentArc(double x0, double y0, double tx, double ty, double x1, double y1) {
			double chx = x1 - x0, chy = y1 - y0;
			double chSq = chx * chx + chy * chy;
			double cross = tx * chy - ty * chx;
			if (chSq < EPS * EPS || Math.abs(cross) < EPS * Math.sqrt(chSq)) {
				setLine(x0, y0, x1, y1);
				return;
			}
			double radius = chSq / (2 * cross);
			sx = x0; sy = y0; ex = x1; ey = y1;
			cx = x0 - radius * ty;
			cy = y0 + radius * tx;
			r = Math.abs(radius);
			sign = Math.signum(cross);
			a0 = Math.atan2(y0 - cy, x0 - cx);
			double a1 = Math.atan2(y1 - cy, x1 - cx);
			sweep = normalize(sign * (a1 - a0));
			len = r * sweep;
		}

		/** Makes this piece run in the opposite direction. */
		void reverse() {
			double t;
			t = sx; sx = ex; ex = t;
			t = sy; sy = ey; ey = t;
			if (!isLine()) {
				a0 = a0 + sign * sweep;
				sign = -sign;
			}
		}

		static double normalize(double a) {
			double twoPi = 2 * Math.PI;
			a = a % twoPi;
			return a < 0 ? a + twoPi : a;
		}

		void pointAt(double s, Point p) {
			if (isLine()) {
				double t = len == 0 ? 0 : s / len;
				p.setLocation(sx + (ex - sx) * t, sy + (ey - sy) * t);
			} else {
				double a = a0 + sign * s / r;
				p.setLocation(cx + r * Math.cos(a), cy + r * Math.sin(a));
			}
		}

		double tangentAt(double s) {
			if (isLine()) {
				return Math.atan2(ey - sy, ex - sx);
			}
			return a0 + sign * s / r + sign * Math.PI / 2;
		}

		/** Writes the nearest point into p and returns its planar offset along this piece. */
		double nearest(double x, double y, Point p) {
			if (isLine()) {
				double dx = ex - sx, dy = ey - sy;
				double lsq = dx * dx + dy * dy;
				double t = lsq == 0 ? 0 : ((x - sx) * dx + (y - sy) * dy) / lsq;
				t = t < 0 ? 0 : (t > 1 ? 1 : t);
				p.setLocation(sx + dx * t, sy + dy * t);
				return t * len;
			}
			double a = Math.atan2(y - cy, x - cx);
			double rel = normalize(sign * (a - a0));
			if (rel <= sweep) {
				double s = rel * r;
				pointAt(s, p);
				return s;
			}
			// outside the arc: the nearer end
			if (Math.hypot(x - sx, y - sy) <= Math.hypot(x - ex, y - ey)) {
				p.setLocation(sx, sy);
				return 0;
			}
			p.setLocation(ex, ey);
			return len;
		}

		/** Returns the distance along the unit ray to its first hit of this piece, or -1. */
		double rayHit(double ox, double oy, double dx, double dy) {
			if (isLine()) {
				MarkupSegmentLine l = new MarkupSegmentLine(sx, sy, 0, ex, ey, 0);
				return l.getNearestPointOnRay2D(ox, oy, ox + dx, oy + dy, null);
			}
			double fx = ox - cx, fy = oy - cy;
			double b = fx * dx + fy * dy;
			double c = fx * fx + fy * fy - r * r;
			double disc = b * b - c;
			if (disc < 0) {
				return -1;
			}
			double sq = Math.sqrt(disc);
			double[] ts = { -b - sq, -b + sq };
			for (double t : ts) {
				if (t < 0) {
					continue;
				}
				double a = Math.atan2(oy + dy * t - cy, ox + dx * t - cx);
				if (normalize(sign * (a - a0)) <= sweep + EPS) {
					return t;
				}
			}
			return -1;
		}

		void addTo(Path2D path) {
			if (isLine()) {
				path.lineTo(ex, ey);
				return;
			}
			// approximated with short lines, one per 5 degrees at most
			int n = Math.max(1, (int) Math.ceil(sweep / Math.toRadians(5)));
			Point p = new Point();
			for (int i = 1; i <= n; i++) {
				pointAt(len * i / n, p);
				path.lineTo(p.x, p.y);
			}
		}

		void addToBounds(BoundingRectangle b) {
			b.add(sx, sy);
			b.add(ex, ey);
			if (isLine()) {
				return;
			}
			for (int k = 0; k < 4; k++) {
				double a = k * Math.PI / 2;
				if (normalize(sign * (a - a0)) <= sweep) {
					b.add(cx + r * Math.cos(a), cy + r * Math.sin(a));
				}
			}
		}

		String svg() {
			if (isLine()) {
				return "L" + SVGUtils.svgNumberFormat(ex) + " " + SVGUtils.svgNumberFormat(ey) + " ";
			}
			return "A" + SVGUtils.svgNumberFormat(r) + " " + SVGUtils.svgNumberFormat(r) + " 0 " + (sweep > Math.PI ? 1 : 0) + " " + (sign > 0 ? 1 : 0)
					+ " " + SVGUtils.svgNumberFormat(ex) + " " + SVGUtils.svgNumberFormat(ey) + " ";
		}
	}
}
