package com.miremex.engine;

/**
 * How an environment places its agents in space.
 *
 * @miremex.engine.category Agents And Space
 */
public enum LayoutType {
    /** Agents are placed at random points of the space */
    LAYOUT_RANDOM,
    /** Agents keep the positions the user gives them */
    LAYOUT_USER_DEFINED,
    /** Agents are placed evenly on a ring */
    LAYOUT_RING,
    /** Agents are placed on a regular grid */
    LAYOUT_ARRANGED,
    /** Agents are placed by a spring-mass layout of their connections */
    LAYOUT_SPRING_MASS;

    /**
     * Readable name of this layout type, e.g. "Spring mass" for {@link #LAYOUT_SPRING_MASS}.
     */
    public String formatName() {
        return readableName(name(), "LAYOUT_");
    }

    /**
     * Turns a constant name such as {@code LAYOUT_SPRING_MASS} into "Spring mass"; a short
     * abbreviation such as {@code GIS} stays as it is.
     */
    static String readableName(String constant, String prefix) {
        String s = constant.startsWith(prefix) ? constant.substring(prefix.length()) : constant;
        if (s.length() <= 3) {
            return s;
        }
        s = s.replace('_', ' ').toLowerCase();
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
