/*
 * Holds an agent's place in space (coordinates, rotation, tilt, level and a presentation scale)
 * and copies it into a Point or Position the caller passes in, or into a new one when given null.
 */
package com.miremex.engine;

import com.miremex.engine.markup.Level;

import java.io.Serializable;

/**
 * Position presentation information within the space
 *
 * @miremex.engine.category Presentation
 */
public class AgentSpacePosition implements Serializable {
    private static final long serialVersionUID = -4042022606991151113L;
    double presentationScale = Double.NaN;
    double x;
    double y;
    double z;
    double rotation;
    double tilt;
    Level level;

    public Point getXYZ(Point targetPoint) {
        if (targetPoint != null) {
            return targetPoint.setLocation(x, y, z);
        } else {
            return new Point(x, y, z);
        }
    }

    /**
     * Rotation and tilt are copied along with x, y, z; level and scale are not.
     */
    public Position getPosition(Position position) {
        if (position != null) {
            return position.setPosition(x, y, z, rotation, tilt);
        } else {
            return new Position(x, y, z, rotation, tilt);
        }
    }
}
