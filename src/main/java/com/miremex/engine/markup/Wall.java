/*
 * Represents a wall whose geometry lives in an embedded CircularCurve. The curve reports back to
 * the wall: each path change runs the wall's not-initialized check, each reset runs its
 * initialized check, and curve errors are built by the wall's error helpers. Drawing, containment,
 * nearest-point, length and path conversion calls pass straight to the curve. Initialization runs
 * the parent's setup before the curve's. SVG export adds the curve's path data and the outside
 * level according to the wall's style flags.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Path3D;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class Wall extends AbstractWall implements Bounded {

	private static final long serialVersionUID = -1734189566556441330L;

	/**
	 * The anonymous subclass ties each curve callback to this wall's checks and error messages.
	 */
	private final CircularCurve curve = new CircularCurve() {
		private static final long serialVersionUID = 5783980319575335873L;
		@Override
		void onPathChanged() {
			Wall.this.checkNotInitialized();
		}

		@Override
		void onPathReset() {
			Wall.this.checkInitialized();
		}

		@Override
		RuntimeException newError(String key) {
			return Wall.this.error(key);
		}

		@Override
		RuntimeException newFormattedError(String key, Object... params) {
			return Wall.this.formatError(key, params);
		}
	};

	public Wall() {
		super();
	}

	@Deprecated
	public Wall(Agent parent, ShapeDrawMode drawMode, boolean layoutVisible, WallFillingType fillingType, Paint wallColor,
			double lineWidth, double zHeight, MarkupSegment... segments) {
		super(parent, drawMode, layoutVisible, fillingType, wallColor, lineWidth, zHeight);

		// Segments are added in the order given; a null varargs array throws NullPointerException
		// here.
		for (MarkupSegment segment : segments) {
			curve.addSegment(segment);
		}
	}

	@Override
	void doInitialize() {
		// The parent's initialization runs first, then the curve is initialized.
		super.doInitialize();
		curve.initialize();
	}

	@Override
	public boolean contains(double x, double y) {
		// Uses a squared threshold of 1e-8, which is a distance tolerance of 1e-4.
		return containsSq(x, y, 1e-8);
	}

	public boolean contains(double x, double y, double tolerance) {
		// The tolerance is squared to match containsSq: for example, 0.5 becomes 0.25.
		return containsSq(x, y, Utilities.sqr(tolerance));
	}

	public boolean containsSq(double x, double y, double threshold2) {
		return curve.containsSq(x, y, threshold2);
	}

	public void startDrawing(double x, double y, double z) {
		curve.startDrawing(x, y, z);
	}

	public void lineTo(double x, double y, double z) {
		curve.lineTo(x, y, z);
	}

	public void arcTo(double x, double y, double r, double z, double fromAngle, double toAngle) {
		curve.arcTo(x, y, r, z, fromAngle, toAngle);
	}

	public void addSegment(MarkupSegment segment) {
		curve.addSegment(segment);
	}

	public int getSegmentCount() {
		return curve.getSegmentCount();
	}

	public MarkupSegment getSegment(int index) {
		return curve.getSegment(index);
	}

	public Iterator<MarkupSegment> iterator() {
		return curve.iterator();
	}

	public final double length() {
		return curve.length();
	}

	public double getNearestPoint(double x, double y, Point result) {
		return curve.getNearestPoint(x, y, result);
	}

	public double getNearestPoint(double x, double y, double z, Point result) {
		return curve.getNearestPoint(x, y, z, result);
	}

	public Path3D toPath3D() {
		return curve.toPath3D();
	}

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		// Unions the rectangles of the non-null segments; a wall without segments returns a new,
		// unfilled rectangle.
		BoundingRectangle r = new BoundingRectangle();
		curve.segments.stream()
			.filter(Objects::nonNull)
			.forEach(x -> r.add(x.getBoundingRectangle()));
		return r;
	};
	
	@Override
	protected String getSvgTagName() {
		return "MarkupPathWall";
	}

	@Override
	protected void collectSvgAttributes(List<String> keys, List<String> values) {
		super.collectSvgAttributes(keys, values);

		// Both the 2D and the 3D path strings are written only when the PATH_DATA flag is set.
		if (hasSvgFlags(DefaultStyles.PATH_DATA)) {
			DefaultStyles.addProperty(keys, values, "d", curve.toSvgPath());
			DefaultStyles.addProperty(keys, values, "3d-d", curve.toSvgPath3D());
		}
		// The outside level is exported only when the LEVEL_Z flag is set.
		if (hasSvgFlags(DefaultStyles.LEVEL_Z)) {
			DefaultStyles.addProperty(keys, values, "3d-z", getOutsideLevelZ());
		}
	}

}
