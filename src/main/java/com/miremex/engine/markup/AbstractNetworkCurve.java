package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;

/**
 * An {@link AbstractCurve} with some additional functions available on it.
 */
@MireMexInternalAPI
public abstract class AbstractNetworkCurve<T extends AbstractMarkupSegment> extends AbstractCurve<T> {
	private static final long serialVersionUID = 6231419285507362446L;

	/**
	 * Checks if any segment of the curve is within the given squared distance from the given point.
	 */
	public boolean containsSq(double x, double y, double squaredR) {
		ensureInitialized();
		
		Point pt = new Point(x, y);
		for (IMarkupSegment seg : this.segments) {
			// Compares squared distances, so no square root is needed. For example, radius 2 means
			// squaredR 4. Stops at the first segment in range.
			if (seg.getDistanceSq(pt) <= squaredR) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the nearest intersection of this curve with the ray originating at (x,y) and returns its offset along the curve.
	 * Also fills <code>nearestPoint</code> with that point on the curve.
	 * 
	 * @param x            position point of the ray
	 * @param y            position point of the ray
	 * @param dirX         direction vector of the ray
	 * @param dirY         direction vector of the ray
	 * @param nearestPoint result parameter into which coordinates of the found
	 *                     point will be written.
	 * @return offset of the found point along the curve, -1 if no intersection
	 *         with the curve found
	 */
	public double getNearestPointOnRay(double x, double y, double dirX, double dirY, Point nearestPoint) {
		ensureInitialized();
		double minDist = Double.POSITIVE_INFINITY;
		// Scratch point reused for every segment; it is copied to nearestPoint only on a new best.
		Point np = new Point();
		int index = -1;
		double t;
		// go through the curve to find a closest point to all its segments
		for (int i = 0; i < segments.size(); i++) {
			t = segments.get(i).getNearestPointOnRay2D(x, y, dirX, dirY, np);
			// Only positive t counts, and the smallest wins. A strict less-than keeps the earlier
			// segment on ties.
			if (t > 0 && t < minDist) {
				index = i;
				minDist = t;
				nearestPoint.setLocation(np);
			}
		}
		if (index < 0) {
			return -1;
		}

		// Curve offset is the end of the preceding segment plus the offset within the hit segment.
		// For example, offsets {3, 7, 12}, a hit on segment 2 at local 1.5 gives 8.5.
		double off = index > 0 ? this.offsets[index - 1] : 0.0;

		return off + this.segments.get(index).getOffsetOfPoint(nearestPoint.x, nearestPoint.y);
	}

	
	T getFirstSegment() {
		return this.segments.get(0);
	}

	T getLastSegment() {
		return this.segments.get(this.segments.size() - 1);
	}

	/**
	 * Returns whether this curve forms a closed chain, that is, the end of its last segment equals the start of its first segment.
	 */
	public boolean isClosed() {
		// An empty curve is never closed.
		return !this.segments.isEmpty() && this.getLastSegment().getEnd(null).equals(this.getFirstSegment().getStart(null));
	}
	
	public abstract void lineTo(Point endPoint);

	/**
	 * Sets the start of the given segment: next to the last segment, or from {@link #offsets} if there are no segments yet.
	 *
	 * @param segment the segment to connect
	 */
	protected void connectSegment(T segment) {
		if (this.segments.isEmpty()) {
			if (offsets == null) {
				throw newFormattedError("Please call %s before calling this function.", "startPath()");
			}
			segment.setStart(new Point(offsets[0], offsets[1], offsets[2]));
		} else {
			segment.setStartNextTo(this.segments.get(this.segments.size() - 1));
		}
		offsets = null;
	}

	public abstract void startDrawing(Point startPoint);

	/**
	 * Fills in a point that is the closest to the given. If there are several such closest points, the first one is chosen.
	 * <p>
	 * The distance from the given point to the curve is returned.
	 * 
	 * 
	 * @param p        the given point
	 * @param closestP resultant point, may be null
	 * @return distance from the given point to the curve
	 */
	public double getNearestPoint(Point p, Point closestP) {
		ensureInitialized();

		double minDistance = Double.POSITIVE_INFINITY;

		Point np = new Point();
		for (IMarkupSegment seg : this.segments) {
			double distance = seg.getNearestPoint(p, np);
			// Strict less-than keeps the first of equally close segments. With no segments, this
			// returns positive infinity and leaves closestP untouched.
			if (distance < minDistance) {
				minDistance = distance;
				if (closestP != null) {
					closestP.setLocation(np);
				}
			}
		}

		return minDistance;
	}

}
