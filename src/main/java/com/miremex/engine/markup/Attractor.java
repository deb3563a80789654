package com.miremex.engine.markup;

import com.miremex.engine.Position;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * A markup element that represents an attractor inside an {@link AreaNode}:
 * a point with an orientation, placed relative to the owning node.
 *
 */
public class Attractor extends AbstractMarkupSubunit<AreaNode> {

	private static final long serialVersionUID = -4030795472455605411L;

	/**
	 * x-coordinate of the attractor relative to the owning node
	 */
	protected final double relativeX;

	/**
	 * y-coordinate of the attractor relative to the owning node
	 */
	protected final double relativeY;

	/**
	 * orientation of the attractor
	 */
	protected final double orientation;

	public Attractor(double relativeX, double relativeY, double orientation) {
		this.relativeX = relativeX;
		this.relativeY = relativeY;
		this.orientation = orientation;
	}

	public double getRelativeX() {
		return relativeX;
	}

	public double getRelativeY() {
		return relativeY;
	}

	public double getX() {
		// The absolute position is the owner's position plus the relative offset, and it needs an
		// owner. For example, an owner at (100, 50) with relative (10, -5) gives (110, 45).
		return this.owner.getX() + relativeX;
	}

	public double getY() {
		return this.owner.getY() + relativeY;
	}

	public double getZ() {
		// z is taken from the owner's surface at the relative point, not from the owner's z plus
		// an offset.
		return this.owner.getZAt(relativeX, relativeY);
	}

	public double getOrientation() {
		return orientation;
	}

	private static final Ellipse2D.Double markerShape = new Ellipse2D.Double(-3, -3, 6, 6);

	void drawMarker(Graphics2D graphics) {
		// Each translate and rotate is undone in reverse order, so the caller's graphics transform
		// comes back unchanged.
		graphics.translate(relativeX, relativeY);
		graphics.draw(markerShape);
		if (orientation != 0)
			graphics.rotate(orientation);
		graphics.drawLine(0, -3, 0, -7); // ⬆
		if (orientation != 0)
			graphics.rotate(-orientation);
		graphics.translate(-relativeX, -relativeY);
	}

	public Position getPosition(Position out) {
		// A supplied Position is filled and returned; a new one is created only when none is
		// passed.
		if (out == null)
			out = new Position();
		out.setLocation(getX(), getY(), getZ());
		out.rotation = orientation;
		// Only horizontal orientation is defined, so vertical rotation is NaN.
		out.verticalRotation = Double.NaN;
		return out;
	}

}
