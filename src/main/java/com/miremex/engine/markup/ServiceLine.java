package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

/**
 * A service unit in the form of a line.
 * <p>
 * Positioned in the agent's local coordinates.
 */
public class ServiceLine extends ServiceUnit<QueuePath> implements Bounded {
  private static final long serialVersionUID = -1827383159507941207L;

  /**
   * These are absolute end coordinates. The constructor receives them as an offset from the start
   * point.
   */
  final double endX, endY;

  /**
   * This stays 0 until onInitialized reads it from the level at the end point.
   */
  double endZ;

  final double lineLength;

  /**
   * Creates a line belonging to the owner of the service base.
   */
  public ServiceLine(double x, double y, double endX, double endY) {
    this(x, y, endX, endY, null);
  }

  /**
   * Creates a line belonging to the owner of the service base.
   *
   */
  public ServiceLine(double x, double y, double endX, double endY, ServiceQueueChoicePolicy queueChoicePolicy) {
    // The orientation comes from the offset vector. For an offset of (3, 4), the orientation is
    // atan2(4, 3), about 0.927 rad.
    super(x, y, Math.atan2(endY, endX), queueChoicePolicy);
    // For example, a start of (10, 5) with an offset of (3, 4) gives an end of (13, 9) and a
    // length of 5.
    this.endX = x + endX;
    this.endY = y + endY;
    this.lineLength = Utilities.getLength(endX, endY);
    // A zero length is rejected, and so is NaN, because the negated comparison also fails for NaN.
    if (!(lineLength > 0)) throw EngineUtilities.throwRuntimeError(Messages.NON_POSITIVE_LENGTH);
  }

  @Override
  boolean isPoint() {
    return false;
  }

  @Override
  void onInitialized() {
    super.onInitialized();
    // This requires an owner with a level, which ServiceBase sets before postInitialize.
    endZ = owner.getLevel().getZ(endX, endY);
  }

  /**
   * Returns the x coordinate of the service line start point in parent coordinates.
   */
  public double getStartX() {
    return x;
  }

  /**
   * Returns the y coordinate of the service line start point in parent coordinates.
   */
  public double getStartY() {
    return y;
  }

  /**
   * Returns the z coordinate of the service line start point in parent coordinates, or 0 if the parent has no floor
   * plan.
   */
  public double getStartZ() {
    return z;
  }

  /**
   * Returns the forward orientation in radians in parent coordinates.
   */
  public double getForwardOrientation() {
    return orientation;
  }

  /**
   * Returns the x coordinate of the service line end point in parent coordinates.
   */
  public double getEndX() {
    return endX;
  }

  /**
   * Returns the y coordinate of the service line end point in parent coordinates.
   */
  public double getEndY() {
    return endY;
  }

  /**
   * Returns the z coordinate of the service line end point in parent coordinates, or 0 if the parent has no floor plan.
   */
  public double getEndZ() {
    return endZ;
  }

  /**
   * Returns the reverse orientation in radians in parent coordinates.
   */
  public double getReverseOrientation() {
    // The result is not normalized, so it can exceed PI.
    return orientation + Math.PI;
  }

  /**
   * Fills in the specified position object with information about this service line's potential start position.
   * <p> Note that the vertical orientation will be set to {@code NaN}.
   *
   * @param result the optional out param to store the position
   * @return the out param
   */
  public Position getForwardStartPosition(Position result) {
    if (result == null) result = new Position();

    result.setLocation(x, y, z);
    result.rotation = orientation;
    result.verticalRotation = Double.NaN;
    return result;
  }

  /**
   * Fills in the specified position object with information about this service line's potential start position.
   *
   * <p> Note that the vertical orientation will be set to {@code NaN}.
   *
   * @param result the optional out param to store the position
   * @return the out param
   */
  public Position getReverseStartPosition(Position result) {
    if (result == null) result = new Position();

    result.setLocation(endX, endY, endZ);
    result.rotation = getReverseOrientation();
    result.verticalRotation = Double.NaN;
    return result;
  }

  /**
   * Fills in the specified position object with information about the position projected to the service
   * line and forward orientation. The position along the line is specified by the offset from the start.
   *
   * <p> Note that the vertical orientation will be set to {@code NaN}.
   *
   * @param offset the offset from the start of this line.
   * @param result the optional out param to store the position
   * @return the out param
   */
  public Position getForwardPositionByOffset(double offset, Position result) {
    if (result == null) result = new Position();

    // The offset is not clamped. On a length of 5, an offset of 2.5 gives the midpoint. A negative
    // offset, or one over 5, extrapolates past the ends.
    double alpha = offset / lineLength;
    result.setLocation(
        x + alpha * (endX - x),
        y + alpha * (endY - y),
        z + alpha * (this.endZ - z)
    );
    result.rotation = orientation;
    result.verticalRotation = Double.NaN;
    return result;
  }

  /**
   * Fills in the specified position object with information about the position projected to the
   * service line and reverse orientation. The position along the line is specified by the offset
   * from the start.
   *
   * <p> Note that the vertical orientation will be set to {@code NaN}.
   *
   * @param offset the offset from the start of this line.
   * @param result the optional out param to store the position
   * @return the out param
   */
  public Position getReversePositionByOffset(double offset, Position result) {
    if (result == null) result = new Position();

    // This is the same interpolation measured from the end point. An offset of 0 gives (endX,
    // endY, endZ).
    double alpha = offset / lineLength;
    result.setLocation(
        endX + alpha * (x - endX),
        endY + alpha * (y - endY),
        this.endZ + alpha * (z - this.endZ)
    );
    result.rotation = getReverseOrientation();
    result.verticalRotation = Double.NaN;
    return result;
  }

  /**
   * Returns the service line length
   */
  public double length() {
    return lineLength;
  }

  @MireMexInternalAPI
  @Override
  public BoundingRectangle getBoundingRectangle() {
    BoundingRectangle result = new BoundingRectangle();
    // Only x and y are added, so z does not affect the bounds.
    result.add(x, y);
    result.add(endX, endY);
    return result;
  }

  @Override
  String describe() {
    String attrs = super.describe();
    // The owner must be a ServiceWLine here, or the cast throws.
    ServiceWLine outer = (ServiceWLine) owner;
    // The length is cast to float to shorten its text in the markup.
    return attrs + " type:line length:" + ((float) lineLength) +
        " bidirectional:" + outer.isBidirectional();
  }

}
