/*
 * Pairs a list of service points with one QueueArea that serves as the only input queue. The base
 * class handles the points and their colors, and each lifecycle, visibility and SVG step here then
 * passes on to the area. setQueueArea must be called before initialization, because doInitialize
 * requires the area and then binds it to this service. getQueues and the bounding rectangle both
 * use that single area.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

/**
 * A {@link ServiceBase} in the shape of an area with points on it.
 */
@SuppressWarnings("unchecked")
public class ServiceWArea extends ServiceBase<ServicePoint<QueueArea>, QueueArea> implements Bounded {

  private static final long serialVersionUID = 8354954193763684534L;
  /**
   * Stays null until setQueueArea is called, and doInitialize throws if it is still null.
   */
  private QueueArea queueArea;

  /**
   * Creates a service with no service units.
   */
  public ServiceWArea() { }

  /**
   * @deprecated should not be called directly.
   */
  @Deprecated
  public ServiceWArea(Agent owner, ShapeDrawMode drawMode, boolean visible, QueueArea queueArea, ServicePoint<QueueArea>[] servicePoints, Color color) {
    super(owner, drawMode, visible, servicePoints, color);
    // setQueueArea calls checkNotInitialized, so this constructor only works on a service that is
    // not yet initialized.
    setQueueArea(queueArea);
  }

  @Override
  void resetColorsToRed() {
    super.resetColorsToRed();
    if (queueArea != null) {
      queueArea.resetColorsToRed();
    }
  }

  @Override
  void doInitialize() {
    // The base checks run first, so an empty or mixed unit list is reported before a missing area.
    super.doInitialize();
    if (queueArea == null) throw formatError(Messages.PROPERTY_NOT_SET, "area");
    queueArea.setOwner(this);
    // The area gets this service's level before its own initialization runs.
    queueArea.setLevel(getLevel());
    queueArea.initializeInternal();
  }

  @Override
  public void onAggregatorVisibilityChanged() {
    super.onAggregatorVisibilityChanged();
    queueArea.onAggregatorVisibilityChanged();
  }

  /**
   * Specifies the {@link QueueArea} associated with the service.
   */
  public void setQueueArea(QueueArea queueArea) {
    checkNotInitialized();
    this.queueArea = queueArea;
  }

  /**
   * Returns the {@link QueueArea} associated with the service.
   */
  public QueueArea getQueueArea() {
    return queueArea;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<QueueArea> getQueues() {
    checkInitialized();
    return Collections.singletonList(getQueueArea());
  }

  @MireMexInternalAPI
  @Override
  public BoundingRectangle getBoundingRectangle() {
    BoundingRectangle result = queueArea.getBoundingRectangle();

    // Each non-null unit point widens the area's rectangle, so a point outside the area enlarges
    // the bounds.
    units.stream().filter(u -> u != null).forEach(u -> result.add(u.x, u.y));

    return result;
  }

  @Override
  protected String getSvgTagName() {
    return "MarkupServiceWithArea";
  }

  /**
   * @MireMexInternalAPI
   * */
  @MireMexInternalAPI
  @Override
  public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun, SVGElement parent, SVGElement nextSibling) {
    SVGElement element = super.updateSVGProperties(commands, drawMode, isRun, parent, nextSibling);

    if (element == null) return null;

    // The area is drawn as a child of this service, using only the draw modes that both this
    // service and the caller allow.
    queueArea.updateSVGProperties(commands, getDrawMode().intersection(drawMode), isRun, this, null);

    return parent;
  }

  @MireMexInternalAPI
  @Override
  public void resetSVGState() {
    super.resetSVGState();
    queueArea.resetSVGState();
  }

  /** @MireMexInternalAPI */
  @MireMexInternalAPI
  @Override
  public SVGElement findSVGElement(long id) {
    SVGElement result = super.findSVGElement(id);
    if (result != null) return result;

    // This is reached only when the base finds no element with that id, and the method returns
    // null if the area has none either.
    result = queueArea.findSVGElement(id);
    if (result != null) return result;

    return null;
  }

}
