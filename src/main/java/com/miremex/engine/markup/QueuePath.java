package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.SVGUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A queue of a {@link ServiceWLine}: the polyline along which pedestrians wait, from its first
 * point (at the service) to its last. A reverse queue is walked in the opposite direction of a
 * bidirectional service.
 */
public class QueuePath implements QueueUnit, Bounded, Serializable {
	private static final long serialVersionUID = -6233715498406152873L;

	private List<Point> points;
	private ServiceWLine<?> service;
	private boolean reverse;

	/**
	 * Creates a queue along the given points.
	 *
	 * @param points the points of the queue line, at least two
	 */
	public QueuePath(Point... points) {
		this.points = new ArrayList<>();
		for (Point p : points) {
			this.points.add(new Point(p.x, p.y, p.z));
		}
	}

	void setService(ServiceWLine<?> service) {
		this.service = service;
	}

	/** @return the service this queue belongs to */
	public ServiceWLine<?> getService() {
		return service;
	}

	void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	/** @return <code>true</code> for a reverse queue of a bidirectional service */
	public boolean isReverse() {
		return reverse;
	}

	/**
	 * Checks the queue line when its service is initialized.
	 */
	void initializeQueue() {
		if (points.size() < 2) {
			throw EngineUtilities.formatRuntimeError(Messages.ARGUMENT_OUT_OF_RANGE, "points", points.size());
		}
	}

	/**
	 * Called once the level of the service is initialized: from then on the queue line is fixed.
	 */
	void postInitializeQueue() {
		points = Collections.unmodifiableList(points);
	}

	/** @return the points of the queue line */
	public List<Point> getPoints() {
		return Collections.unmodifiableList(points);
	}

	/**
	 * Returns the points as "x1 y1 x2 y2 ..." for the 2D animation.
	 */
	String getMarkupPoints() {
		StringBuilder sb = new StringBuilder();
		for (Point p : points) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(SVGUtils.svgNumberFormat(p.x)).append(' ').append(SVGUtils.svgNumberFormat(p.y));
		}
		return sb.toString();
	}

	/**
	 * Returns the points as "x1 y1 z1 x2 y2 z2 ..." for the 3D animation.
	 */
	String getMarkupPoints3D() {
		StringBuilder sb = new StringBuilder();
		for (Point p : points) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(SVGUtils.svgNumberFormat(p.x)).append(' ').append(SVGUtils.svgNumberFormat(p.y)).append(' ').append(SVGUtils.svgNumberFormat(p.z));
		}
		return sb.toString();
	}

	@Override
	public BoundingRectangle getBoundingRectangle() {
		return new BoundingRectangle(points);
	}
}
