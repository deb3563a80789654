package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A base class for a service built from a number of {@link ServiceUnit} objects.
 */
@SuppressWarnings("UnsafeVarargsDeclaration")
public abstract class ServiceBase<S extends ServiceUnit<Q>, Q extends QueueUnit> extends AbstractLevelMarkup {
  /**
   * Holds the units in insertion order. It becomes read-only once doInitialize has run.
   */
  List<S> units;
  Color serviceColor = UtilitiesColor.markupDefaultPedestrian;
  private static final long serialVersionUID =  6633328294159067704L;

  ServiceDataSource<Q> dataSource;

  @SuppressWarnings("unchecked")
  ServiceBase() {
    this.units = new ArrayList<>();
  }

  /** Creates a new service. */
  ServiceBase(Agent owner, ShapeDrawMode drawMode, boolean visible, S[] services, Color serviceColor) {
    super(owner, drawMode, visible);
    this.serviceColor = serviceColor;
    this.units = EngineUtilities.listOf(services);
  }

  @Override
  void resetColorsToRed() {
    setServiceColor(UtilitiesColor.red);
  }

  @Override
  void doInitialize() {
    super.doInitialize();
    // A service needs at least one unit. All units must be of one kind: every unit is a point or
    // every unit is a line.
    if (units.isEmpty()) throw error(Messages.NO_SERVICES);
    boolean firstPoint = units.get(0).isPoint();
    for (S unit : units) {
      if (unit.isPoint() != firstPoint) {
        throw formatError(Messages.MIXED_SERVICE_TYPES, ServicePoint.class.getSimpleName(), ServiceLine.class.getSimpleName());
      }
      // The owner has to be set before updateUnitColors runs, because ServiceUnit.setColor
      // notifies the owner.
      unit.setOwner(this);
    }
    updateUnitColors();
    // The list is wrapped only after validation and setup. This lets getServices hand it out
    // without letting callers change it.
    units = Collections.unmodifiableList(units);
  }

  /**
   * Declares the data source used by this service instance to perform the service.
   */
  @MireMexInternalAPI
  public void setDataSource(ServiceDataSource<Q> dataSource) {
    if (dataSource == null) throw formatError(Messages.NULL_ARGUMENT, "dataSource");
    if (dataSource == this.dataSource) return;
    if (this.dataSource != null) throw formatError(Messages.DATA_SOURCE_ALREADY_SET, dataSource);
    this.dataSource = dataSource;
  }

  /**
   * Returns the color used to draw the service.
   */
  public Color getServiceColor() {
    return serviceColor;
  }

  /**
   * Sets the color used to draw the service.
   */
  public void setServiceColor(Color serviceColor) {
    // An equal color returns early, so no property change or unit update is sent.
    if (Objects.equals(serviceColor, this.serviceColor)) return;
    this.serviceColor = serviceColor;
    // The units are recolored first, and then the change is reported under SERVICE_COLOR_FLAG.
    updateUnitColors();
    addSvgFlags(DefaultStyles.SERVICE_COLOR_FLAG);
  }

  private void updateUnitColors() {
    for (S unit : units) {
      unit.setColor(serviceColor);
    }
  }

  /**
   * Appends a new service unit to the end of the list. Can only be called before the owner is initialized.
   * 
   * @see #getServices()
   */
  public void addService(S service) {
    checkNotInitialized();
    units.add(service);
  }

  /**
   * Returns all units of the service.
   * 
   * @see #addService(ServiceUnit) 
   */
  public List<S> getServices() {
    checkInitialized();
    return units;
  }
  
  /**
   * Returns all queues used as input to the service.
   */
  public abstract List<Q> getQueues();

  @Override
  public boolean contains(double x, double y) {
    return false;
  }

  @MireMexInternalAPI
  @Override
  public void postInitialize() {
    super.postInitialize();
    // Units read their z values from the level here, so this must run after initialization has set
    // the level.
    for (S unit : units) {
      unit.onInitialized();
    }
  }

  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // After this call, every method that delegates to dataSource fails until a new source is set.
    dataSource = null;
  }

  /**
   * Returns the number of agents in queue.
   */
  public int queueSize(Q queue) {
    // This and the query methods below delegate directly to the data source. It must be set and
    // not cleared by onDestroy.
    return dataSource.queueSize(queue);
  }

  /**
   * Returns the list of agents in queue.
   */
  public List<Agent> getPeds(Q queue) {
    return dataSource.getPeds(queue);
  }

  /**
   * Returns the queue closest to the service unit.
   */
  public Q getClosestQueue(ServiceUnit<Q> service) {
    return dataSource.getClosestQueue(service);
  }

  /**
   * Returns the queue closest to the service unit that is not empty.
   */
  public Q getClosestQueueNotEmpty(ServiceUnit<Q> service) {
    return dataSource.getClosestQueueNotEmpty(service);
  }

  /**
   * Returns the queue that has the least agents waiting to be served.
   */
  public Q getShortestQueue(Agent agent) {
    return dataSource.getShortestQueue(agent, false);
  }

  /**
   * Returns the queue that has the most agents waiting to be served.
   */
  public Q getLongestQueue(ServiceUnit<Q> service) {
    return dataSource.getLongestQueue(service);
  }

  /**
   * Checks whether service operation is suspended at the specified service unit.
   */
  public boolean isServiceSuspended(ServiceUnit<Q> service) {
    return dataSource.isServiceSuspended(service);
  }

  /**
   * Suspends or resumes service operation at the specified service unit.
   */
  public void setServiceSuspended(ServiceUnit<Q> service, boolean isSuspended) {
    dataSource.setServiceSuspended(service, isSuspended);
  }

  @Override
  protected void collectSvgAttributes(List<String> names, List<String> values) {
    super.collectSvgAttributes(names, values);
    if(hasSvgFlags(DefaultStyles.SERVICE_COLOR_FLAG))
      DefaultStyles.writeAttribute(names, values, "service-color", serviceColor);

    if(hasSvgFlags(DefaultStyles.SERVICES_FLAG)) {
      // The whole unit list is resent after a clear marker. Any change to one unit rewrites every
      // unit.
      DefaultStyles.writeAttribute(names, values, "clear-services");
      for (ServiceUnit unit : units) {
        DefaultStyles.writeAttribute(names, values, "service", unit.describe());
      }
    }
  }
}
