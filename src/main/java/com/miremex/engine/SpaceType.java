package com.miremex.engine;

/**
 * Kind of space an agent or environment lives in.
 *
 * @miremex.engine.category Agents And Space
 */
public enum SpaceType {
    /** Continuous 2D/3D space */
    SPACE_CONTINUOUS,
    /** Discrete space made of rectangular cells */
    SPACE_DISCRETE,
    /** Geographic space on a GIS map */
    SPACE_GIS;

    /**
     * Readable name of this space type, e.g. "Continuous" for {@link #SPACE_CONTINUOUS}.
     */
    public String formatName() {
        return LayoutType.readableName(name(), "SPACE_");
    }
}
