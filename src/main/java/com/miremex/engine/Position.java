package com.miremex.engine;

/**
 * A point in 3D space together with an orientation: the rotation in the (x, y) plane and the
 * vertical rotation, both in radians. A rotation of {@code Double.NaN} means "not set".
 *
 * @miremex.engine.category Agents And Space
 */
public class Position extends Point {

	private static final long serialVersionUID = 6950316128469322158L;

	/** Rotation in the (x, y) plane, radians, clockwise */
	public double rotation;

	/** Vertical rotation (tilt), radians */
	public double verticalRotation;

	/**
	 * Creates a position at (0, 0, 0) with zero rotations.
	 */
	public Position() {
	}

	/**
	 * Creates a position at (x, y, 0) with the given rotation.
	 */
	public Position(double x, double y, double rotation) {
		super(x, y);
		this.rotation = rotation;
	}

	/**
	 * Creates a position at (x, y, z) with the given rotations.
	 */
	public Position(double x, double y, double z, double rotation, double verticalRotation) {
		super(x, y, z);
		this.rotation = rotation;
		this.verticalRotation = verticalRotation;
	}

	/**
	 * Creates a position at the given point with the given rotations.
	 */
	public Position(Point p, double rotation, double verticalRotation) {
		this(p.x, p.y, p.z, rotation, verticalRotation);
	}

	/**
	 * Creates a position at the given point; the rotations are copied when the point is a
	 * {@link Position}, otherwise they are zero.
	 */
	public Position(Point p) {
		super(p);
		if (p instanceof Position) {
			Position pos = (Position) p;
			this.rotation = pos.rotation;
			this.verticalRotation = pos.verticalRotation;
		}
	}

	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public double getVerticalRotation() {
		return verticalRotation;
	}

	public void setVerticalRotation(double verticalRotation) {
		this.verticalRotation = verticalRotation;
	}

	/**
	 * Sets the coordinates and both rotations.
	 *
	 * @return this position
	 */
	public Position setPosition(double x, double y, double z, double rotation, double verticalRotation) {
		setLocation(x, y, z);
		this.rotation = rotation;
		this.verticalRotation = verticalRotation;
		return this;
	}

	/**
	 * Copies the coordinates and both rotations of the given position into this one.
	 *
	 * @return this position
	 */
	public Position setLocation(Position p) {
		return setPosition(p.x, p.y, p.z, p.rotation, p.verticalRotation);
	}

	/**
	 * Copies this position into {@code result} (a new one if {@code null}) and returns it.
	 */
	public Position clone(Position result) {
		if (result == null) {
			result = new Position();
		}
		return result.setLocation(this);
	}

	@Override
	public Position clone() {
		return (Position) super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		Position p = (Position) obj;
		return Double.compare(rotation, p.rotation) == 0 && Double.compare(verticalRotation, p.verticalRotation) == 0;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + Double.hashCode(rotation);
		result = 31 * result + Double.hashCode(verticalRotation);
		return result;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ", rotation=" + rotation + ", verticalRotation=" + verticalRotation + ")";
	}
}
