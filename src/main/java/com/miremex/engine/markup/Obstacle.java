package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * A straight piece of a border agents can't pass (a wall side, an edge of an escalator or an elevator).
 */
@MireMexInternalAPI
public final class Obstacle implements Serializable {
	private static final long serialVersionUID = -5417340624389003461L;

	private final Point p1;
	private final Point p2;

	Obstacle(Point p1, Point p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	/**
	 * Returns the start of this obstacle.
	 */
	public Point getP1() {
		return p1;
	}

	/**
	 * Returns the end of this obstacle.
	 */
	public Point getP2() {
		return p2;
	}

	@Override
	public String toString() {
		return "Obstacle[" + p1 + " - " + p2 + "]";
	}
}
