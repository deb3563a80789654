package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;

import java.awt.Color;
import java.util.Objects;

/**
 * A unit in a {@link ServiceBase}. The actual geometric meaning depends on its subclass ({@link ServiceLine} or
 * {@link ServicePoint}).
 *
 * @param <Q> type of the service's Queue or QueueUnit.
 */
public abstract class ServiceUnit<Q extends QueueUnit> extends AbstractMarkupSubunit<ServiceBase<?, Q>> implements Bounded {

  private static final long serialVersionUID = 2463089950977171113L;

  /**
   * This is null when no custom policy was given.
   */
  final ServiceQueueChoicePolicy queueChoicePolicy;
  final double x, y, orientation;
  /**
   * This is not final, because it is only known once the owner's level exists.
   */
  double z;
  Color color;

  ServiceUnit(double x, double y, double orientation, ServiceQueueChoicePolicy queueChoicePolicy) {
    this.x = x;
    this.y = y;
    this.orientation = orientation;
    this.queueChoicePolicy = queueChoicePolicy;
  }

  abstract boolean isPoint();

  @Override
  void onInitialized() {
    super.onInitialized();
    // The owner must already be set by ServiceBase.doInitialize, and it must have a level.
    z = owner.getLevel().getZ(x, y);
  }

  /**
   * Returns the color used to draw the service unit.
   */
  public Color getColor() {
    return color;
  }

  /**
   * Specifies the color used to draw the service unit.
   */
  public void setColor(Color color) {
    // An equal color returns early. Otherwise, the owner would resend its whole unit list under
    // SERVICES_FLAG.
    if (Objects.equals(color, this.color)) return;
    this.color = color;

    owner.addSvgFlags(DefaultStyles.SERVICES_FLAG);
  }

  /**
   * Returns the custom queue choice policy of this service unit, or {@code null} if none was specified.
   */
  public ServiceQueueChoicePolicy getCustomQueueChoicePolicy() {
    return queueChoicePolicy;
  }

  /** @MireMexInternalCodegenAPI */
  @MireMexInternalCodegenAPI
  public Q customSelectQueue() {
    // This default always throws. It must be overridden when the CUSTOM queue choice policy is
    // used.
    throw owner.error("Error: customSelectQueue() function should be overridden for CUSTOM queue choice policy");
  }

  /** @MireMexInternalCodegenAPI */
  @MireMexInternalCodegenAPI
  public int queuePriority(Q queue) {
    // This default always throws. It must be overridden when the PRIORITY queue choice policy is
    // used.
    throw owner.error("Error: queuePriority() function should be overridden for PRIORITY queue choice policy");
  }

  /**
   * Returns the queue closest to the service unit.
   */
  public Q getClosestQueue() {
    try {
      // A ClassCastException raised by this call chain is reported as a model error instead.
      return this.owner.getClosestQueue(this);
    } catch (ClassCastException ex) {
      throw this.owner.error("Queues are not supported by this service");
    }
  }

  /**
   * Returns the queue closest to the service unit that is not empty.
   */
  public Q getClosestQueueNotEmpty() {
    try {
      return this.owner.getClosestQueueNotEmpty(this);
    } catch (ClassCastException ex) {
      throw this.owner.error("Queues are not supported by this service");
    }
  }

  /**
   * Returns the queue that has the most agents waiting to be served.
   */
  public Q getLongestQueue() {
    try {
      return this.owner.getLongestQueue(this);
    } catch (ClassCastException ex) {
      throw this.owner.error("Queues are not supported by this service");
    }
  }

  /**
   * Checks whether service operation is suspended at this service unit.
   *
   * @return true if service operation is suspended
   */
  public boolean isSuspended() {
    try {
      return this.owner.isServiceSuspended(this);
    } catch (ClassCastException ex) {
      throw this.owner.error("Queues are not supported by this service");
    }
  }

  /**
   * Suspends or resumes service operation at this service unit.
   *
   * @param isSuspended suspends service if true, resumes service if false
   */
  public void setSuspended(boolean isSuspended) {
    try {
      this.owner.setServiceSuspended(this, isSuspended);
    } catch (ClassCastException ex) {
      throw this.owner.error("Queues are not supported by this service");
    }
  }

  @MireMexInternalAPI
  @Override
  public BoundingRectangle getBoundingRectangle() {
    BoundingRectangle result = new BoundingRectangle();
    result.add(x, y);
    return result;
  }

  String describe() {
    // Coordinates use the same number format as other SVG markup text.
    return "x:" + SVGUtils.svgNumberFormat(x) + " y:" + SVGUtils.svgNumberFormat(y) + " orientation:" + SVGUtils.svgNumberFormat(orientation);
  }
}
