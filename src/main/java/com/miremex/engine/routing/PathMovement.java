package com.miremex.engine.routing;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.HasLevel;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;

import java.util.Objects;

/**
 * A movement along a path
 * 
 */
public class PathMovement implements IMovement {

    private static final long serialVersionUID = 8740552144948339288L;

    @MireMexCustomSerialization
    private final transient INetworkMarkupElement networkElement;

    @MireMexCustomSerialization
    private final transient IPath<?> path;

    private final double sourceOffset;

    private final double targetOffset;

    private final LengthUnits units;

    private final PathMovementDirection direction;

    /**
     * Construct the movement based on just a path - uses the entire path
     * @param path the path to generate this movement for
     * @param sourceOffset the initial offset on the path
     * @param targetOffset the final offset on the path
     * @param units the length units for the source and target offsets
     */
    public PathMovement(IPath<?> path, double sourceOffset, double targetOffset, LengthUnits units) {
        // The path also serves as its own network element.
        this(path, path, sourceOffset, targetOffset, units);
    }

    /**
     * Construct the movement
     * @param networkElement the network element (e.g. an arc) that the movement is on
     * @param path the path to generate this movement for
     * @param sourceOffset the initial offset on the path
     * @param targetOffset the final offset on the path
     * @param units the length units for the source and target offsets
     */
    public PathMovement(INetworkMarkupElement networkElement, IPath<?> path, double sourceOffset, double targetOffset, LengthUnits units) {
        // Direction comes from the order of the offsets, and equal offsets count as FORWARD. For
        // example, 10 to 4 is BACKWARD and 4 to 4 is FORWARD.
        this(networkElement, path, sourceOffset, targetOffset,
                sourceOffset <= targetOffset ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD, units);
    }

    /**
     * Construct the movement, explicitly specifying the direction
     * @param networkElement the network element (e.g. an arc) that the movement is on
     * @param path the path to generate this movement for
     * @param sourceOffset the initial offset on the path
     * @param targetOffset the final offset on the path
     * @param direction the direction of movement along the path
     * @param units the length units for the source and target offsets
     */
    @MireMexInternalAPI
    public PathMovement(INetworkMarkupElement networkElement, IPath<?> path, double sourceOffset, double targetOffset, 
            PathMovementDirection direction, LengthUnits units) {
        // Only the element and the path are checked. A null units value throws later, at the first
        // offset conversion.
        Objects.requireNonNull(networkElement);
        Objects.requireNonNull(path);
        this.networkElement = networkElement;
        this.path = path;
        this.units = units;
        this.direction = direction;
        this.sourceOffset = sourceOffset;
        this.targetOffset = targetOffset;
    }

    @Override
    public Level getLevel() {
        // The level comes from the network element, not from the path. It is null when the element
        // has no level.
        return getNetworkElement() instanceof HasLevel ? ((HasLevel) getNetworkElement()).getLevel() : null;
    }

    /**
     * @return the path for this movement
     */
    public IPath<?> getPath() {
        return this.path;
    }

    /**
     * Get the source offset in meters, feet or some other units
     * @param units the length units for the offset
     * @return the source offset
     */
    public double getSourceOffset(LengthUnits units)  {
        // Offsets are stored in the construction units and converted on every read.
        return this.units.convertTo(this.sourceOffset, units);
    }

    /**
     * Get the target offset in meters, feet or some other units
     * @param units the length units for the offset
     * @return the target offset
     */
    public double getTargetOffset(LengthUnits units)  {
        return this.units.convertTo(this.targetOffset, units);
    }

    @Override
    public Agent getSpace() {
        return networkElement.getSpace();
    }

    @Override
    public INetworkMarkupElement getNetworkElement() {
        return this.networkElement;
    }

    @Override
    public INetwork<?, ?> getNetwork() {
        return networkElement.getNetwork();
    }

    @Override
    public MovementType getType() {
        return MovementType.PATH;
    }

    @Override
    public double distance(LengthUnits units) {
        // Distance is unsigned and the same in both directions. For example, source 10 m and
        // target 4 m give 6 m.
        double distance = Math.abs(this.targetOffset - this.sourceOffset);
        return this.units.convertTo(distance, units); 
    }
    
    /**
     * @return the direction of movement for this path (i.e., forward from the first vertex to the last, or backward in the opposite direction)
     */
    public PathMovementDirection getDirection() {
        return this.direction;
    }

    @Override
    public boolean isMovingForward() {
        return direction == PathMovementDirection.FORWARD;
    }

    @Override
    public String toString() {
        // The distance is converted to meters. The offsets are printed as stored.
        return this.getClass().getSimpleName() +
                "{path=" + this.path.getName() +
                ", networkElement=" + (networkElement instanceof AbstractMarkup ? ((AbstractMarkup) networkElement).getName() : networkElement) +
                ", sourceOffset=" + this.sourceOffset +
                ", targetOffset=" + this.targetOffset +
                ", distance=" + distance(LengthUnits.METER) +
                ", units=" + LengthUnits.METER +
                ", direction=" + this.direction +
                "}";
    }

    @Override
    @MireMexInternalAPI
    public IRouteLocation getLocationAtOffset(double offset, LengthUnits units, IRouteLocation location) {
        double pathOffset;
        // The step sign follows the order of the offsets, not the direction field. Equal offsets
        // take the subtracting branch. Example in one unit: source 2 and target 8 with offset 3
        // gives 5, and source 8 and target 2 with offset 3 also gives 5. The result is not clamped
        // to the target.
        if (this.sourceOffset < this.targetOffset) {
            pathOffset = this.sourceOffset + units.convertTo(offset, this.units);
        } else {
            pathOffset = this.sourceOffset - units.convertTo(offset, this.units);
        }
        // A passed PathRouteLocation is updated in place and returned, avoiding an allocation. Any
        // other location type gets a new object.
        return location instanceof PathRouteLocation
                ? PathRouteLocation.updateLocation(
                        (PathRouteLocation) location, this.networkElement, this.path, pathOffset, this.units, this.direction)
                : new PathRouteLocation(
                        this.networkElement, this.path, pathOffset, this.units, this.direction);
    }

    @Override
    public boolean contains(IRouteLocation location) {
        if (!(location instanceof PathRouteLocation)) {
            return false;
        }
        PathRouteLocation pathLocation = (PathRouteLocation) location;
        // The path is matched by identity here, while equals uses path.equals.
        if (pathLocation.getPath() != this.path) {
            return false;
        }
        // The range is inclusive at both ends and ignores direction. All values are compared in
        // the stored units.
        double locationOffset = pathLocation.getOffset(units);
        double sourceOffset = getSourceOffset(units);
        double targetOffset = getTargetOffset(units);
        double min = Math.min(sourceOffset, targetOffset);
        double max = Math.max(sourceOffset, targetOffset);
        return locationOffset >= min && locationOffset <= max;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the equals/hashCode contract.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((direction == null) ? 0 : direction.hashCode());
        result = prime * result + ((networkElement == null) ? 0 : networkElement.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        long temp;
        temp = Double.doubleToLongBits(sourceOffset);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(targetOffset);
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        PathMovement other = (PathMovement) obj;
        if (direction != other.direction)
            return false;
        if (networkElement == null) {
            if (other.networkElement != null)
                return false;
        } else if (!networkElement.equals(other.networkElement))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        // Offsets are compared by bit pattern, matching hashCode: 0.0 and -0.0 differ, and NaN
        // equals NaN.
        if (Double.doubleToLongBits(sourceOffset) != Double
                .doubleToLongBits(other.sourceOffset))
            return false;
        if (Double.doubleToLongBits(targetOffset) != Double
                .doubleToLongBits(other.targetOffset))
            return false;
        if (units != other.units)
            return false;
        return true;
    }
}
