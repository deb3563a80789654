/*
 * Stores a slope anchored at x, y, given either as a direction dx, dy, dz or as horizontal and
 * vertical angles. The constructor used sets the type, and the fields of the other form stay zero.
 */
package com.miremex.engine.markup;

import java.io.Serializable;

public class Slope implements Serializable {

	private static final long serialVersionUID = 1L;

	private SlopeType type;
	private double x;
	private double y;
	private double dx;
	private double dy;
	private double dz;
	private double horizontalAngle;
	private double verticalAngle;

	public Slope(double x, double y, double dx, double dy, double dz) {
		this.type = SlopeType.SLOPE_TYPE_LINE;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	/**
	 * In the angle form dx, dy and dz keep their default of zero.
	 */
	public Slope(double x, double y, double horizontalAngle, double verticalAngle) {
		this.type = SlopeType.SLOPE_TYPE_ANGLE;
		this.x = x;
		this.y = y;
		this.horizontalAngle = horizontalAngle;
		this.verticalAngle = verticalAngle;
	}

	public SlopeType getType() {
		return type;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getDx() {
		return dx;
	}

	public double getDy() {
		return dy;
	}

	public double getDz() {
		return dz;
	}

	public double getHorizontalAngle() {
		return horizontalAngle;
	}

	public double getVerticalAngle() {
		return verticalAngle;
	}

}
