package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtAgentContinuous;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.UtilitiesCollection;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.ShapeAgentPopulationGroup;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeEmbeddedObjectPresentation;
import com.miremex.engine.presentation.ShapeGISMap;
import com.miremex.engine.presentation.ShapeGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A markup level is an aggregating markup which aggregates markups and other elements placed onto the same level.
 * <p>
 * A markup level defines the level z coordinate and initializes its markups.
 */
public class Level extends AbstractDrawableMarkupAggregator {

    private static final long serialVersionUID = -746680166798004116L;
    /**
     * List of markups placed on the level
     */
    List<LevelMarkup> markups = new ArrayList<>();

    /**
     * List of elements placed on the level
     */
    final List<AggregatableAnimationElement> elements = new ArrayList<>();

    /**
     * List of obstacles at the level, initialized lazily.
     */
    List<Obstacle> obstacles = null;

    private LevelDataSource dataSource;

    private final double z;
    private List<EscalatorGroup> escalatorGroups = new ArrayList<>();
    private List<Elevator<?>> elevators = new ArrayList<>();

    /**
     * Creates a markup level.
     *
     * @param owner  owner agent
     * @param name   name markup level
     * @param z      z coordinate of this markup level
     */
    public Level(Agent owner, String name, ShapeDrawMode drawing, double z) {
        super(owner, name, drawing);
        this.z = z;
    }

    /**
     * Creates a markup level.
     *
     * @param owner  owner agent
     * @param name   name markup level
     * @param z      z coordinate of this markup level
     */
    public Level(Agent owner, String name, ShapeDrawMode drawing, double z, boolean enabled, boolean isVisible) {
        this(owner, name, drawing, z);
        this.enabled = enabled;
        this.visible = isVisible;
    }

    public Level(Agent owner, String name, ShapeDrawMode drawing, double z, boolean enabled, boolean isVisible, LevelMarkup... markups) {
        this(owner, name, drawing, z);
        this.enabled = enabled;
        this.visible = isVisible;
        // Markups passed to this constructor are added and then initialized at once, so any
        // further add hits checkNotInitialized.
        addAll((markups));
        initialize();
    }

    public void initialize() {
        initializeInternal();
        LinkedList<DensityMapType> types = new LinkedList<>();
        markups.stream()
                .filter(markup -> markup instanceof DensityMap)
                .map(markup -> (DensityMap) markup)
                .forEach(map -> {
                    // Each density map type may occur at most once per level; a second map of the
                    // same type is reported. This is why getDensityMap can return the first match.
                    if (types.contains(map.getType())) {
                        formatError(Messages.DUPLICATE_DENSITY_MAP_TYPE, super.getName(), map.getType());
                    } else {
                        types.add(map.getType());
                    }
                });
    }

    /**
     * Adds all given elements to the list of markup elements.
     *
     * @param elements new elements to be added to markup list
     */
    public void addAll(LevelElement... elements) {
        for (LevelElement element : elements) {
            add(element);
        }
    }

    /**
     * Adds new markup to markup list.
     *
     * @param markup new markup to be added to list
     */
    public void add(LevelMarkup markup) {
        // Markups go into both lists. The markups list serves type lookups, and elements keeps the
        // order used for drawing.
        checkNotInitialized();
        markup.setLevel(this);
        markups.add(markup);
        elements.add(markup);
    }

    /**
     * Adds new element to markup list.
     *
     * @param element new element to be added to list
     */
    public void add(LevelElement element) {
        // The overload is chosen at compile time, so a markup passed as a LevelElement is routed
        // here by runtime type. This keeps it in both the markup and element lists.
        if (element instanceof LevelMarkup) {
            add((LevelMarkup) element);
        } else {
            checkNotInitialized();
            element.setLevel(this);
            elements.add(element);
        }
    }

    /**
     * Sets new density map to markup level.
     *
     * @param densityMap new density map
     * @deprecated use {@link #add(LevelMarkup)} instead
     */
    @Deprecated
    public void setDensityMap(DensityMap densityMap) {
        add(densityMap);
    }

    /**
     * Returns level default z-coordinate
     *
     * @return level default z-coordinate
     */
    public double getZ() {
        return z;
    }

    /**
     * The level is flat, so x and y do not affect the z value.
     */
    public double getZ(double x, double y) {
        return getZ();
    }

    /**
     * Returns all gates at the level.
     *
     * @return all gates at the level.
     */
    public List<LevelGate> getGates() {
        return filterByType(LevelGate.class);
    }

    /**
     * Returns all layout nodes at the level.
     *
     * @return all layout nodes at the level.
     */
    public List<Node> getNodes() {
        return filterByType(Node.class);
    }

    /**
     * Returns all areas at the level.
     *
     * @return all areas at the level.
     */
    @Deprecated
    public List<AreaNode> getAreas() {
        return filterByType(AreaNode.class);
    }

    /**
     * Returns all layout walls objects at the level.
     *
     * @return all layout walls objects at the level.
     */
    public List<AbstractWall> getWalls() {
        return filterByType(AbstractWall.class);
    }

    /**
     * Returns all lines in layout at the level.
     *
     * @return all lines in layout at the level.
     */
    public List<TargetLine> getTargetLines() {
        return filterByType(TargetLine.class);
    }

    /**
     * Returns all pedestrian flow statistics objects at the level.
     *
     * @return all pedestrian flow statistics objects at the level.
     */
    public List<PedFlowStatistics> getPedFlowStatistics() {
        return filterByType(PedFlowStatistics.class);
    }

    /**
     * Returns density map of default type {@link DensityMapType#PEDESTRIAN}.
     *
     * @return density map with default type {@link DensityMapType#PEDESTRIAN}
     * @deprecated use {@link #getDensityMaps()} instead
     */
    @Deprecated
    public DensityMap getDensityMap() {
        return getDensityMap(DensityMapType.PEDESTRIAN);
    }
    /**
     * Returns all density map objects at the level.
     *
     * @return all density map objects at the level.
     */
    public List<DensityMap> getDensityMaps() {
        return filterByType(DensityMap.class);
    }

    /**
     * Returns first density map object at the level which has given {@code type}.
     *
     * @param type type of density map to search for
     * @return the first density map of given type, or {@code null} if there is none.
     */
    public DensityMap getDensityMap(DensityMapType type) {
        checkInitialized();
        return markups.stream()
                .filter(markup -> markup instanceof DensityMap)
                .map(markup -> (DensityMap) markup)
                .filter(map -> map.getType() == type)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns all pedestrian pathway objects at the level.
     *
     * @return all pedestrian pathway objects at the level.
     */
    public List<Pathway> getPathways() {
        return filterByType(Pathway.class);
    }

    /**
     * Returns all services at the level.
     *
     * @return all services at the level.
     */
    public List<ServiceBase<?, ?>> getServices() {
        return (List<ServiceBase<?, ?>>) (List<?>) filterByType(ServiceBase.class);
    }

    /**
     * Returns all escalator groups at the level.
     *
     * @return all escalator groups at the level.
     */
    public List<EscalatorGroup> getEscalators() {
        return filterByType(EscalatorGroup.class);
    }

    /**
     * Returns the list of lifts at this level
     *
     * @return the list of lifts at this level
     */
    public List<Lift<?>> getLifts() {
        return (List<Lift<?>>) (List<?>) filterByType(Lift.class);
    }

    /**
     * Returns a list of crane markups contained in this level
     *
     * @return a list of crane markups contained in this level.
     */
    public List<Crane<?>> getCranes() {
        return (List<Crane<?>>) (List<?>) filterByType(Crane.class);
    }

    /**
     * Returns storages at the level.
     *
     * @return all storages at the level.
     */
    public List<Storage> getStorages() {
        return filterByType(Storage.class);
    }

    /**
     * Returns bulk conveyor belts.
     *
     * @return bulk conveyor belts at the level.
     */
    public List<BulkConveyorBelt> getBulkConveyorBelts() {
        return filterByType(BulkConveyorBelt.class);
    }

    /**
     * Returns pipes at the level.
     *
     * @return pipes at the level.
     */
    public List<Pipe> getPipes() {
        return filterByType(Pipe.class);
    }

    /**
     * Returns storage tanks.
     *
     * @return storage tanks at the level.
     */
    public List<StorageTank> getStorageTanks() {
        return filterByType(StorageTank.class);
    }

    /**
     * Returns networks at the level.
     *
     * @return list of networks at the level.
     */
    public List<Network> getNetworks() {
        return filterByType(Network.class);
    }

    /**
     * Returns conveyor networks at the level.
     *
     * @return list of conveyor networks at the level.
     */
    public List<ConveyorNetwork> getConveyorNetworks() {
        return filterByType(ConveyorNetwork.class);
    }

    /**
     * Returns railway networks at the level.
     *
     * @return list of railway networks at the level.
     */
    public List<RailwayNetwork> getRailwayNetworks() {
        return filterByType(RailwayNetwork.class);
    }

    /**
     * Returns road networks at the level.
     *
     * @return list of road networks at the level.
     */
    public List<RoadNetwork> getRoadNetworks() {
        return filterByType(RoadNetwork.class);
    }

    /**
     * Returns all markups of given {@code type}.
     *
     * @param type type to filter markups
     * @param <T> type to filter markups
     * @return all markups of given {@code type}.
     */
    private <T extends LevelMarkup> List<T> filterByType(Class<T> type) {
        // Requires initialization, and returns a new list each call in markup order.
        checkInitialized();
        return markups.stream()
                .filter(type::isInstance)
                .map(type::cast)
                .collect(Collectors.toList());
    }

    /**
     * Returns list of elements on the level that are not markups.
     *
     * @return list of non-markup elements.
     */
    public List<Object> getShapes() {
        checkInitialized();
        return elements.stream()
                .filter(e -> !(e instanceof LevelMarkup))
                .collect(Collectors.toList());
    }

    /**
     * Returns all obstacles at the level.
     *
     * @return all obstacles at the level.
     */
    @MireMexInternalAPI
    public List<Obstacle> getObstacles() {
        checkInitialized();
        // Built on the first call and cached. Escalator groups or elevators registered afterwards
        // do not trigger a rebuild.
        if (obstacles == null) {
            // The field must hold a mutable list before rebuildObstacles runs, because that method
            // clears and fills the field itself. Only afterwards is it wrapped as unmodifiable.
            obstacles = new ArrayList<>();
            rebuildObstacles();
            obstacles = Collections.unmodifiableList(obstacles);
        }
        return obstacles;
    }

    @Override
    void validateOwner() {
        super.validateOwner();

        // Reorders the elements before the markups initialize, then freezes the markup list. Any
        // later markups.add throws UnsupportedOperationException.
        reorderElements();
        markups.forEach(LevelMarkup::initializeInternal);
        markups = Collections.unmodifiableList(markups);
    }

    /**
     * Moves the first element containing a GIS map in front of the first element containing an embedded object
     * presentation or an agent population group, if it comes after it in {@link #elements}.
     */
    private void reorderElements() {
        // indexOfFirst gives a negative index when nothing matches, and then no reordering is
        // done.
        int gmapIndex = UtilitiesCollection.indexOfFirst(elements, element -> matchesRecursively(element, o -> o instanceof ShapeGISMap));
        if (gmapIndex < 0) {
            return;
        }

        int firstHighOrderElemIndex = UtilitiesCollection.indexOfFirst(elements, element -> matchesRecursively(element,
                o -> o instanceof ShapeEmbeddedObjectPresentation || o instanceof ShapeAgentPopulationGroup));
        if (firstHighOrderElemIndex < 0) {
            return;
        }

        // Moves only the first GIS map, and only when it comes later. For example, [A, P, B, G]
        // with population group P and map G becomes [A, G, P, B].
        if (gmapIndex > firstHighOrderElemIndex) {
            AggregatableAnimationElement elem = elements.remove(gmapIndex);
            elements.add(firstHighOrderElemIndex, elem);
        }
    }

    /**
     * Searches nested ShapeGroups depth-first, so a map or population group inside a group still
     * counts.
     */
    private boolean matchesRecursively(Object obj, Predicate<Object> predicate) {
        if (predicate.test(obj)) {
            return true;
        }

        if (obj instanceof ShapeGroup) {
            return ((ShapeGroup) obj).getShapes().stream()
                    .anyMatch(o -> matchesRecursively(o, predicate));
        }

        return false;
    }

    @MireMexInternalAPI
    @Override
    public Stream<? extends AggregatableAnimationElement> elementsInternal() {
        return elements.stream();
    }

    /**
     * Fills the obstacle list from markups, escalator groups and elevators
     */
    private void rebuildObstacles() {
        obstacles.clear();
        ObstacleBuilder builder = new ObstacleBuilder().withMarkups(markups);

        // An escalator group contributes obstacles only on its upper level.
        escalatorGroups.stream()
                .filter(group -> group.getUpperLevel() == this)
                .forEach(group -> builder.withEscalatorGroup(group));

        elevators.stream()
                .forEach(elevator -> builder.withElevator(elevator));

        obstacles.addAll(builder.build());
    }

    public Agent getSpace() {
        return owner;
    }

    /**
     * <font color="error">For internal use only.</font>
     */
    @MireMexInternalAPI
    public void setDataSource(LevelDataSource dataSource) {
        if (dataSource == null) {
            EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, "dataSource");
        }
        // A data source can be set only once. Setting the same instance again is a no-op, null is
        // rejected, and a different instance is an error.
        if (dataSource == this.dataSource) {
            return;
        }
        if (this.dataSource != null) {
            EngineUtilities.formatRuntimeError(Messages.DATA_SOURCE_ALREADY_SET, dataSource);
        }
        this.dataSource = dataSource;
    }

    public Collection<Agent> getPeds() {
        // Without a data source, the level reports no pedestrians rather than failing.
        if (dataSource == null) {
            return Collections.emptySet();
        }
        return dataSource.getPeds();
    }

    /**
     * count peds on level
     *
     * @return Number of peds on Level
     * @deprecated use  {@link #pedestriansCount() } instead
     */
    @Deprecated
    public int size() {
        if (dataSource == null) {
            return 0;
        } else {
            return dataSource.size();
        }
    }

    /**
     * Number of pedestrians at level at the moment
     * @return Number of peds on Level
     */
    public int pedestriansCount() {
        if (dataSource == null) {
            return 0;
        } else {
            return dataSource.size();
        }
    }

    void addEscalatorGroup(EscalatorGroup group) {
        escalatorGroups.add(group);
    }

    void removeEscalatorGroup(EscalatorGroup group) {
        escalatorGroups.remove(group);
    }

    @MireMexInternalAPI
    public final Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass() {
        return ExtAgentContinuous.class;
    }

    /**
     * Returns bounding rectangle.
     *
     * @return bounding rectangle
     */
    @MireMexInternalAPI
    public BoundingRectangle getBoundingRectangle() {
        BoundingRectangle result = new BoundingRectangle();
        for (LevelMarkup markup : markups) {
            if (markup instanceof Bounded) {
                result.add(((Bounded) markup).getBoundingRectangle());
            }
        }
        // Obstacles are added only once initialized, because getObstacles requires initialization.
        // An empty level returns the default rectangle.
        if (initialized) {
            getObstacles().forEach(obstacle -> {
                result.add(obstacle.getP1().x, obstacle.getP1().y);
                result.add(obstacle.getP2().x, obstacle.getP2().y);
            });
        }
        return result;
    }

    /**
     * Returns all markups at this level
     *
     * @return all markups at this level
     */
    @MireMexInternalAPI
    public List<LevelMarkup> getMarkups() {
        // Wraps again because, before validateOwner, markups is still the mutable list.
        return Collections.unmodifiableList(markups);
    }

    /**
     * Shafts join the element list and the elevator obstacle sources without checkNotInitialized.
     */
    void addElevatorShaft(ElevatorShaft shaft) {
        elements.add(shaft);
        elevators.add(shaft.getElevator());
    }

    @Override
    public String toString() {
        return "Level{" +
                "name=" + getName() +
                '}';
    }
}
