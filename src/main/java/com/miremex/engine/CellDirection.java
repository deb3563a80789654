package com.miremex.engine;

/**
 * The moving object can make a step from the current cell one of the
 * neighboring cells in one of four or eight possible directions. This enum
 * defines the neighbors of this cell and contains the relative angle of the
 * agent/object looking in that direction (in radians).
 *
 * @miremex.builder-api usage=REF_ONLY
 * @miremex.engine.category Agents And Space
 */
public enum CellDirection {
    /**
     * Angles in radians, growing clockwise from north: EAST is π/2 and WEST is 3π/2.
     */
    NORTH(0 * Math.PI / 2),
    EAST(1 * Math.PI / 2),
    SOUTH(2 * Math.PI / 2),
    WEST(3 * Math.PI / 2),

    /**
     * Diagonals lie at odd multiples of π/4; for example, SOUTHWEST is 5π/4, which is 225°.
     */
    NORTHEAST(Math.PI / 4),
    SOUTHEAST(3 * Math.PI / 4),
    SOUTHWEST(5 * Math.PI / 4),
    NORTHWEST(7 * Math.PI / 4);

    private double angle;

    private CellDirection(double angle) {
        this.angle = angle;
    }

    public double getAngle() {
        return angle;
    }
}
