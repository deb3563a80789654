package com.miremex.engine.markup;

import com.miremex.engine.Position;

/**
 * A {@link ServiceUnit} that represents a point.
 * <p>
 * Positioned in the agent's local coordinates.
 */
public class ServicePoint<Q extends QueueUnit> extends ServiceUnit<Q> {


  private static final long serialVersionUID = 8736258886338438515L;

  /**
   * Creates a point belonging to the owner of this service base.
   */
  public ServicePoint(double x, double y, double orientation) {
    this(x, y, orientation, null);
  }

  /**
   * Creates a point belonging to the owner of this service base.
   */
  public ServicePoint(double x, double y, double orientation, ServiceQueueChoicePolicy queueChoicePolicy) {
    super(x, y, orientation, queueChoicePolicy);
  }

  @Override
  boolean isPoint() {
    return true;
  }

  /**
   * Returns the x coordinate in parent coordinates.
   */
  public double getX() {
    return x;
  }

  /**
   * Returns the y coordinate in parent coordinates.
   */
  public double getY() {
    return y;
  }

  /**
   * Returns the z coordinate of the service point in parent coordinates, or 0 if the parent has no floor
   * plan.
   */
  public double getZ() {
    // This is 0 until onInitialized sets it from the owner's level.
    return z;
  }

  /**
   * Returns orientation in radians in parent coordinates.
   */
  public double getOrientation() {
    return orientation;
  }

  /**
   * Fills in the specified position object with information about this service point.
   * <p> Note that the vertical orientation will be set to {@code NaN}.
   *
   * @param result the optional out param to store the position
   * @return the out param
   */
  public Position getPosition(Position result) {
    // A null result causes a new Position to be allocated. Otherwise, the caller's object is
    // overwritten and returned.
    if (result == null) result = new Position();

    // The location is the point itself, with its fixed orientation. No offset applies to a point.
    result.setLocation(x, y, z);
    result.rotation = orientation;
    result.verticalRotation = Double.NaN;
    return result;
  }

  @Override
  String describe() {
    String attrs = super.describe();
    // The subclass type tag is appended after the common attributes.
    return attrs + " type:point";
  }

}
