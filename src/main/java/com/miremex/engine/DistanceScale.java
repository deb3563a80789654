package com.miremex.engine;

/**
 * Converts lengths between space pixels and length units.
 *
 * @miremex.engine.category Agents And Space
 */
public interface DistanceScale {

    /**
     * Number of pixels in one length unit {@code units}.
     */
    double pixelsPerUnit(LengthUnits units);

    /**
     * Converts a length given in {@code units} into pixels.
     */
    default double toPixels(double length, LengthUnits units) {
        return length * pixelsPerUnit(units);
    }

    /**
     * Converts a length given in pixels into {@code units}.
     */
    default double toLengthUnits(double pixels, LengthUnits units) {
        return pixels / pixelsPerUnit(units);
    }
}
