package com.miremex.engine.routing;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.AbstractNetwork;
import com.miremex.engine.markup.HasLevel;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;

import java.util.Objects;

/**
 * A location on a path
 * 
 */
@MireMexInternalAPI
public class PathRouteLocation implements IRouteLocation {

    private static final long serialVersionUID = -3074919272072955272L;

    /**
     * Transient, so default serialization skips these two fields. The annotation marks them for
     * custom handling.
     */
    @MireMexCustomSerialization
    private transient INetworkMarkupElement networkElement;
    
    @MireMexCustomSerialization
    private transient IPath<?> path;

    private double offset;

    private LengthUnits units;

    private PathMovementDirection direction;

    // Cached position, reset whenever the location is updated.
    private Position position = null;

    /**
     * Construct the location based on just a path 
     * @param path the path to generate this location for
     * @param offset the current offset on the path
     * @param units the length units for the offset
     */
    public PathRouteLocation(IPath<?> path, double offset, LengthUnits units) {
        // The path also serves as its own network element.
        this(path, path, offset, units);
    }

    /**
     * Construct the location based on just a path 
     * @param path the path to generate this location for
     * @param offset the current offset on the path
     * @param units the length units for the offset
     */
    public PathRouteLocation(IPath<?> path, double offset, LengthUnits units, PathMovementDirection direction) {
        this(path, path, offset, units, direction);
    }

    /**
     * Construct the location
     * @param networkElement the network element (e.g. an arc) that the location is on
     * @param path the path to generate this location for
     * @param offset the current offset on the path
     * @param units the length units for the offset
     */
    public PathRouteLocation(INetworkMarkupElement networkElement, IPath<?> path, double offset, LengthUnits units) {
        // A null direction is treated like FORWARD in getPosition, so the heading is not flipped.
        this(networkElement, path, offset, units, null);
    }

    /**
     * Construct the location
     * @param networkElement the network element (e.g. an arc) that the location is on
     * @param path the path to generate this location for
     * @param offset the current offset on the path
     * @param units the length units for the offset
     */
    public PathRouteLocation(INetworkMarkupElement networkElement, IPath<?> path, double offset, LengthUnits units, PathMovementDirection direction) {
        // All constructors end here, so null checks and field assignment live in one place.
        updateLocation(this, networkElement, path, offset, units, direction);
    }

    @Override
    public Agent getSpace() {
        return path.getSpace();
    }

    @Override
    public Position getPosition() {
        // Computed once and cached until updateLocation clears it. Callers receive the cached
        // object itself, so modifying it changes what later calls return.
        if (position == null) {
            // Offsets outside 0..length are evaluated at the nearest end and then extrapolated.
            // For example, on a 10 m path an offset of 12 m takes the end position and moves it 2
            // m, converted to pixels, along the end rotation.
            double clampedOffset = clampOffset(offset, path.length(units));
            position = path.getPositionAtOffset(clampedOffset, units, null);
            if (offset != clampedOffset) {
                // Extend beyond the path end along the current rotation
                double excessOffsetPx = path.getSpace().toPixels(offset - clampedOffset, units);
                double rotation = position.getRotation();
                position.x += excessOffsetPx * Math.cos(rotation);
                position.y += excessOffsetPx * Math.sin(rotation);
            }
            // Applied after extrapolation, so the extrapolation follows the path's own heading.
            // Only BACKWARD flips the heading. For example, rotation 0.5 becomes 0.5 + π ≈ 3.64,
            // which wraps to ≈ -2.64.
            if (direction == PathMovementDirection.BACKWARD) {
                position.verticalRotation = -position.verticalRotation;
                position.rotation = EngineUtilities.wrapAngleSigned(position.rotation + Math.PI);
            }
        }
        return position;
    }

    private static double clampOffset(double offset, final double pathLength) {
        double clampedOffset = offset;
        // Example with length 10: 12 gives 10, -3 gives 0, and 4 stays 4.
        if (offset > pathLength) {
            clampedOffset = pathLength;
        }
        if (offset < 0) {
            clampedOffset = 0;
        }
        return clampedOffset;
    }

    @Override
    public Level getLevel() {
        // The level comes from the path, not from the network element. It is null when the path
        // has no level.
        return path instanceof HasLevel ? ((HasLevel) path).getLevel() : null;
    }

    @Override
    public INetwork<?, ?> getNetwork() {
        return path.getNetwork();
    }

    @Override
    public INetworkMarkupElement getNetworkElement() {
        return this.networkElement;
    }

    /**
     * @return the path for this location
     */
    public IPath<?> getPath() {
        return this.path;
    }

    /**
     * Get the offset in meters, feet or some other units
     * @param units the length units for the offset
     * @return the offset
     */
    public double getOffset(LengthUnits units)  {
        // The offset is stored in the units given at the last update and converted on every read.
        return this.units.convertTo(this.offset, units);
    }

    /**
     * @return the direction of movement along the path (i.e., forward from the first vertex to the last, or backward in the opposite direction)
     */
    public PathMovementDirection getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
                "{space=" + (getSpace() == null ? null : getSpace().getName()) +
                ", level=" + (getLevel() == null ? null : getLevel().getName()) +
                ", network=" + (getNetwork() instanceof AbstractNetwork ? ((AbstractNetwork) getNetwork()).getName() : getNetwork()) +
                ", networkElement=" + (getNetworkElement() instanceof AbstractMarkup ? ((AbstractMarkup) getNetworkElement()).getName() : getNetworkElement()) +
                ", path=" + this.path.getName() + 
                ", offset=" + getOffset(LengthUnits.METER) + " " + LengthUnits.METER +
                ", direction=" + this.direction +
                "}";
    }

    // Reinitializes the given location in place.
    @MireMexInternalAPI
    static PathRouteLocation updateLocation(PathRouteLocation location, IPath<?> path, double offset, LengthUnits units) {
        // The path doubles as the network element, and the direction becomes null.
        return updateLocation(location, path, path, offset, units);
    }

    // Reinitializes the given location in place.
    @MireMexInternalAPI
    static PathRouteLocation updateLocation(PathRouteLocation location, IPath<?> path, double offset, LengthUnits units, PathMovementDirection direction) {
        return updateLocation(location, path, path, offset, units, direction);
    }

    // Reinitializes the given location in place.
    @MireMexInternalAPI
    static PathRouteLocation updateLocation(PathRouteLocation location, INetworkMarkupElement networkElement, IPath<?> path, double offset, LengthUnits units) {
        return updateLocation(location, networkElement, path, offset, units, null);
    }

    // Checks for null and resets the cached position
    @MireMexInternalAPI
    static PathRouteLocation updateLocation(PathRouteLocation location, INetworkMarkupElement networkElement, IPath<?> path, double offset, LengthUnits units, PathMovementDirection direction) {
        // Units and direction are not checked and may be null.
        Objects.requireNonNull(location);
        Objects.requireNonNull(networkElement);
        Objects.requireNonNull(path);
        location.networkElement = networkElement;
        location.path = path;
        location.offset = offset;
        location.units = units;
        location.direction = direction;
        // Clears the cached position so the next getPosition recomputes it from the new values.
        location.position = null;
        return location;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. The cached position is left out because it
        // derives from them.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((direction == null) ? 0 : direction.hashCode());
        result = prime * result + ((networkElement == null) ? 0 : networkElement.hashCode());
        long temp;
        temp = Double.doubleToLongBits(offset);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((units == null) ? 0 : units.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PathRouteLocation other = (PathRouteLocation) obj;
        if (direction != other.direction)
            return false;
        if (networkElement == null) {
            if (other.networkElement != null)
                return false;
        } else if (!networkElement.equals(other.networkElement))
            return false;
        // Compared by bit pattern, matching hashCode: 0.0 and -0.0 differ, and NaN equals NaN.
        if (Double.doubleToLongBits(offset) != Double
                .doubleToLongBits(other.offset))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (units != other.units)
            return false;
        return true;
    }

}
