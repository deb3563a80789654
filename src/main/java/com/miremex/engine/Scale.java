package com.miremex.engine;

import java.io.Serializable;

/**
 * Scale of a space: how many pixels one length unit occupies.
 *
 * @miremex.engine.category Agents And Space
 */
public class Scale implements DistanceScale, Serializable {

    private static final long serialVersionUID = -1791634620262946447L;

    /** Scale used when none is set: 10 pixels per meter */
    public static final Scale DEFAULT_SCALE = new Scale(10, LengthUnits.METER);

    private final double pixelsPerMeter;

    /**
     * Creates a scale of {@code pixels} pixels per one unit {@code units}.
     */
    public Scale(double pixels, LengthUnits units) {
        this.pixelsPerMeter = pixels / units.toBase();
    }

    @Override
    public double pixelsPerUnit(LengthUnits units) {
        return pixelsPerMeter * units.toBase();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Scale && Double.compare(((Scale) obj).pixelsPerMeter, pixelsPerMeter) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(pixelsPerMeter);
    }

    @Override
    public String toString() {
        return pixelsPerMeter + " px/m";
    }
}
