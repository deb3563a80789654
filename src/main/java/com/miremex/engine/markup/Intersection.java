/*
 * Models a road junction that joins the ends of several roads and routes vehicles between their
 * lanes through per-connection guideline paths. Roads and lane connectors are collected through
 * addRoad and addConnection before initialization. postInitialize then mirrors each road's end
 * connection points into this element, resolves every connector to an incoming and outgoing point,
 * and stores its guideline. It also traces the junction outline into areaSegments. Traffic and car
 * counts are summed from the matching connectors. SVG output emits the outline, one path per
 * guideline and per-guideline signal colours refreshed in updateDynamicProperties.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Road intersection that connects road ends. The connected roads and lane connectors are set before
 * initialization and cannot be modified afterwards.
 */
public class Intersection extends AbstractRoadConnectableElement {
    private static final long serialVersionUID = -6412114235027299404L;

    /**
     * Points where vehicles enter the junction, in the order they were created; connector lane
     * indices are resolved against per-road slices of this order.
     */
    private final List<RoadConnectionPoint> incomingConnectionPoints = new ArrayList<>();
    private final List<RoadConnectionPoint> outgoingConnectionPoints = new ArrayList<>();
    /**
     * Union of incoming and outgoing points, searched by the lookup and connectivity methods
     * below.
     */
    private final List<RoadConnectionPoint> allConnectionPoints = new ArrayList<>();
    /**
     * Guideline per incoming/outgoing point pair, kept in insertion order by the LinkedHashMap.
     */
    private final Map<Pair<RoadConnectionPoint, RoadConnectionPoint>, List<MarkupSegment>> guidelines =
            new LinkedHashMap<>();
    /**
     * Every guideline passed to setGuideline, in call order, including repeats for the same pair;
     * its index is the lane-connector index used for SVG output and colours.
     */
    private final List<List<MarkupSegment>> laneConnectorGuidelines = new ArrayList<>();
    /**
     * Maps a guideline list back to the connector that produced it so its signal colour can be
     * found; lookup uses List equality, not identity.
     */
    private final Map<List<MarkupSegment>, RoadLanesConnector> connectorsByGuideline = new LinkedHashMap<>();
    /**
     * Mutable while roads and connections are being added; postInitialize replaces it with an
     * unmodifiable view.
     */
    private List<RoadLanesConnector> lanesConnectors = new ArrayList<>();
    /**
     * Closed outline of the junction area, filled by buildLaneSegments during postInitialize and
     * emitted as the SVG path.
     */
    private final List<MarkupSegment> areaSegments = new ArrayList<>();

    @MireMexCustomSerialization
    private transient RoadBasicDataSource dataSource;

    @Deprecated private boolean laneConnectorsVisible = false;

    /**
     * Road ends gathered before initialization; set to null at the end of postInitialize.
     */
    protected transient List<PathEnd<Road>> pathEnds = new ArrayList<>();
    /**
     * One colour per entry of laneConnectorGuidelines at the same index, grown and updated by
     * updateDynamicProperties.
     */
    private List<Color> laneConnectorColors = new ArrayList<>();

    public Intersection() {}

    /**
     * Copies the given path ends and connectors into the mutable lists so later addRoad and
     * addConnection calls append to them.
     */
    @Deprecated
    public Intersection(Agent owner,
              ShapeDrawMode drawMode,
              boolean layoutVisible,
              boolean laneConnectorsVisible,
              PathEnd<Road>[] pathEnds,
              RoadLanesConnector... lanesConnectors) {
        super(owner, drawMode, layoutVisible);
        this.laneConnectorsVisible = laneConnectorsVisible;
        Collections.addAll(this.pathEnds, pathEnds);
        Collections.addAll(this.lanesConnectors, lanesConnectors);
    }

    public void showLaneConnectors(boolean laneConnectorsVisible) {
        this.laneConnectorsVisible = laneConnectorsVisible;
    }

    @Deprecated
    public Intersection(Agent owner, ShapeDrawMode drawMode, boolean layoutVisible,
                        boolean laneConnectorsVisible,
                        Road road0, PathEndType end0,
                        Road road1, PathEndType end1,
                        RoadLanesConnector... lanesConnectors) {
        // Wraps the two road ends in a two-element array and delegates to the array-based
        // constructor.
        this(owner,
                drawMode,
                layoutVisible,
                laneConnectorsVisible,
                new PathEnd[] {new PathEnd<>(road0, end0), new PathEnd<>(road1, end1) },
                lanesConnectors);
    }

    /**
     * Specifies the roads connected in this intersection
     *
     * @see #addRoad(Road, PathEndType)
     */
    public void setRoads(Road road0, PathEndType end0, Road road1, PathEndType end1) {
        // Appends both ends in order, so calling this twice adds four ends rather than replacing
        // the first pair.
        addRoad(road0, end0);
        addRoad(road1, end1);
    }

    @MireMexInternalAPI
    public void setDataSource(RoadBasicDataSource dataSource) {
        // A null source is rejected, the same instance set again is a no-op, and a different
        // source after one is already set is rejected.
        if (dataSource == null)
            formatError(Messages.NULL_PARAMETER, "dataSource");

        if (dataSource == this.dataSource)
            return;

        if (this.dataSource != null)
            formatError(Messages.DATA_SOURCE_ALREADY_SET, dataSource);

        this.dataSource = dataSource;
    }

    /**
     * Returns the number of cars reported by the data source of the intersection.
     *
     * @return number of cars, or 0 if no data source is set
     */
    public int nCars() {
        return this.dataSource == null ? 0 : this.dataSource.nCars();
    }

    public List<Agent> getCars() {
        return this.dataSource == null ? Collections.<Agent>emptyList() : this.dataSource.getCars();
    }

    /**
     * Calculates the traffic from the given origin (incoming) to the given destination (outgoing) road.
     *
     * @param origin road that vehicles are coming from
     * @param destination road that vehicles are going to
     * @return amount of vehicles passed from origin road to destination road
     *
     * @see #resetStats()
     */
    public int traffic(Road origin, Road destination) {
        // Both roads must touch at least one connection point of this junction; the result sums
        // traffic over connectors whose inRoad and outRoad are these exact road instances, and is
        // 0 if no connector matches.
        if (isNotConnected(origin, destination)) {
            error("The intersection doesn't connect specified roads");
        }
        return
                lanesConnectors.stream().filter(c -> c.inRoad == origin && c.outRoad == destination)
                        .mapToInt(c -> c.traffic()).sum();
    }

    /**
     * Returns the current number of cars in the specified direction on the specified intersection.
     *
     * @param origin road that vehicles are coming from
     * @param destination road that vehicles are going to
     * @return The exact total number of cars on lanes in specified direction at this moment of model time.
     *
     * @see #resetStats()
     */
    public int countCars(Road origin, Road destination) {
        // Same road check and connector filter as traffic, but sums each connector's current car
        // count.
        if (isNotConnected(origin, destination)) {
            error("The intersection doesn't connect specified roads");
        }
        return lanesConnectors.stream().filter(c -> c.inRoad == origin && c.outRoad == destination)
                .mapToInt(c -> c.countCars()).sum();
    }

    /**
     * Returns true when either road is absent; for example, roads A and B with points only on A
     * leave rc2 true, so the pair counts as not connected. The flags only go from true to false,
     * so one match per road is enough.
     */
    private boolean isNotConnected(Road road1, Road road2) {
        boolean rc1 = true;
        boolean rc2 = true;
        for (RoadConnectionPoint rcp : allConnectionPoints) {
            if (rc1 && rcp.getConnectedPoint().getOwner() == road1) rc1 = false;
            if (rc2 && rcp.getConnectedPoint().getOwner() == road2) rc2 = false;
        }
        return (rc1 || rc2);
    }

    /**
     * Resets the statistics collected by the lane connectors of this intersection.
     */
    public void resetStats() {
        lanesConnectors.forEach(c -> c.resetStats());
    }

    /**
     * Creates one point of this junction for each given point and files it as incoming or outgoing
     * by the created point's own direction, also appending it to allConnectionPoints.
     */
    protected void createConnectionPoints(RoadConnectionPoint[][] connectionPoints) {
        for (RoadConnectionPoint[] crcps: connectionPoints) {
            for (RoadConnectionPoint crcp: crcps) {
                RoadConnectionPoint connected = crcp.createConnectedPoint(this);
                if (connected.isIncoming()) {
                    incomingConnectionPoints.add(connected);
                } else {
                    outgoingConnectionPoints.add(connected);
                }
                allConnectionPoints.add(connected);
            }
        }
    }

    /**
     * Empty hook, called from postInitialize after geometry preparation.
     */
    protected void prepareLanes() {
        // dummy
    }

    /**
     * Empty hook, called from postInitialize before prepareLanes.
     */
    protected void prepareGeometry() {
        // dummy
    }

    /**
     * Returns as soon as both kinds have been seen; an empty point list falls through to the
     * error.
     */
    protected void checkConnectionPoints() {
        boolean hasIncoming = false;
        boolean hasOutgoing = false;
        for (RoadConnectionPoint rcp: allConnectionPoints) {
            if (rcp.isIncoming()) {
                hasIncoming = true;
            } else {
                hasOutgoing = true;
            }
            if (hasIncoming && hasOutgoing) {
                return;
            }
        }
        error("The road element should have at least one incoming and at least one outgoing road connection point.");
    }

    /**
     * Builds a one-segment list, a straight line from the incoming point's centre to the outgoing
     * point's centre.
     */
    @MireMexInternalLibraryAPI
    public static List<MarkupSegment> generateDefaultGuideline(RoadConnectionPoint incoming,
                                                               RoadConnectionPoint outgoing) {
        // A straight line between the two connection points, where setGuideline requires a
        // guideline to start and end.
        return Collections.singletonList(MarkupSegmentOps.createLine(
                incoming.getCentralPoint(), outgoing.getCentralPoint()));
    }

    /**
     * Specifies the list of segments that form the internal guideline path for vehicles.
     */
    @MireMexInternalLibraryAPI
    public void setGuideline(RoadConnectionPoint incoming, RoadConnectionPoint outgoing, List<MarkupSegment> guideline) {
        // Both points must belong to this junction and have the right direction, and the guideline
        // must be non-empty.
        if (incoming.getOwner() != this) {
            error("Incoming connection point should belong to markup element.");
        }
        if (outgoing.getOwner() != this) {
            error("Outgoing connection point should belong to markup element.");
        }
        if (!incoming.isIncoming()) {
            error("Incoming connection point is not incoming.");
        }
        if (outgoing.isIncoming()) {
            error("Outgoing connection point is not outgoing.");
        }
        if (guideline == null || guideline.isEmpty()) {
            throw error("Guideline should contain at least one segment.");
        }

        // The first segment's start must lie within 0.001 in the XY plane of the start of the
        // incoming point's direction segment; Z is ignored.
        Point incomingStart = incoming.getDirectionSegment().getStart(new Point());
        Point outgoingStart = guideline.get(0).getStart(new Point());

        if (outgoingStart.distance2D(incomingStart) > 0.001) {
            formatError("Guideline should start at incoming connection point: %s, %s", outgoingStart, incomingStart);
        }

        // The last segment's end must match the start of the outgoing point's direction segment
        // within the same 0.001 tolerance.
        Point incomingEnd = outgoing.getDirectionSegment().getStart(new Point());
        Point outgoingEnd = guideline.get(guideline.size() - 1).getEnd(new Point());

        if (outgoingEnd.distance2D(incomingEnd) > 0.001) {
            formatError("Guideline should end at outgoing connection point: %s, %s", outgoingEnd, incomingEnd);
        }

        Pair<RoadConnectionPoint, RoadConnectionPoint> guidelineKey = new Pair<>(incoming, outgoing);
        // The map keeps one guideline per key, but the list below receives every call, so setting
        // the same pair twice yields two lane-connector entries.
        guidelines.put(guidelineKey, guideline);
        laneConnectorGuidelines.add(guideline);
    }

    /**
     * Returns incoming connection points of intersection
     */
    @MireMexInternalLibraryAPI
    public List<RoadConnectionPoint> getIncomingConnectionPoints() {
        // Returns the live list, not a copy.
        return incomingConnectionPoints;
    }

    /**
     * Returns outgoing connection points of intersection
     */
    @MireMexInternalLibraryAPI
    public List<RoadConnectionPoint> getOutgoingConnectionPoints() {
        return outgoingConnectionPoints;
    }

    /**
     * Finds connection point of intersection connected to the specified connection point
     * @param connectedPoint Connection point
     */
    @MireMexInternalLibraryAPI
    public RoadConnectionPoint getConnectionPoint(RoadConnectionPoint connectedPoint) {
        // Linear scan by identity of the connected point; returns the first match, or null if
        // none.
        RoadConnectionPoint res = null;
        for (RoadConnectionPoint connectionPoint : allConnectionPoints) {
            if (connectionPoint.getConnectedPoint() == connectedPoint) {
                res = connectionPoint;
                break;
            }
        }
        return res;
    }

    /**
     * Finds connection point of intersection
     */
    @MireMexInternalLibraryAPI
    public RoadConnectionPoint getConnectionPoint(boolean incoming, Road road, int laneIndex) {
        // Matches direction, owning road and the lane index the road reports for the connected
        // point; returns the first match, or null.
        RoadConnectionPoint res = null;
        for (RoadConnectionPoint connectionPoint : allConnectionPoints) {
            if (connectionPoint.isIncoming() == incoming &&
                    connectionPoint.getConnectedPoint().getOwner() == road &&
                    road.getLaneIndex(connectionPoint.getConnectedPoint()) == laneIndex) {
                res = connectionPoint;
                break;
            }
        }
        return res;
    }

    /**
     * Sets the default guideline between the given connection points.
     */
    @MireMexInternalLibraryAPI
    public void setGuideline(RoadConnectionPoint incoming, RoadConnectionPoint outgoing) {
        // Builds the straight default guideline and runs the same checks as the three-argument
        // overload.
        setGuideline(incoming, outgoing, generateDefaultGuideline(incoming, outgoing));
    }

    /**
     * Returns guidelines, keyed by their incoming and outgoing connection points.
     */
    @MireMexInternalLibraryAPI
    public Map<Pair<RoadConnectionPoint, RoadConnectionPoint>, List<MarkupSegment>> getGuidelines() {
        // Returns the live map; callers see later setGuideline calls.
        return guidelines;
    }


    /**
     * {@inheritDoc}
     */
    @MireMexInternalLibraryAPI
    @Override
    public List<RoadConnectionPoint> getConnectionPoints() {
        return allConnectionPoints;
    }


    @Override
    void doInitialize() {
        super.doInitialize();

        // Rejects a junction with no road ends.
        if (pathEnds.isEmpty())
            error("This markup should connect at least one road");
    }


    @MireMexInternalAPI
    @Override
    public void postInitialize() {
        super.postInitialize();

        // Per-road lists of the newly created points, in road order, so a connector's lane number
        // indexes straight into them.
        Map<Road, List<RoadConnectionPoint>> incomingIndex = new HashMap<>();
        Map<Road, List<RoadConnectionPoint>> outgoingIndex = new HashMap<>();
        // For each end, the road's outgoing points at that end become this junction's incoming
        // points and vice versa. If a road appears in two ends, the later end's lists replace the
        // earlier ones in both index maps.
        for (PathEnd<Road> pathEnd : pathEnds) {
            Road road = pathEnd.getPath();

            List<RoadConnectionPoint> newIncoming = new ArrayList<>();
            for (RoadConnectionPoint conn : road.getOutgoingConnectionPoints(pathEnd.getType())) {
                RoadConnectionPoint newConn = conn.createConnectedPoint(this);
                incomingConnectionPoints.add(newConn);
                newIncoming.add(newConn);
            }
            List<RoadConnectionPoint> newOutgoing = new ArrayList<>();
            for (RoadConnectionPoint conn : road.getIncomingConnectionPoints(pathEnd.getType())) {
                RoadConnectionPoint newConn = conn.createConnectedPoint(this);
                outgoingConnectionPoints.add(newConn);
                newOutgoing.add(newConn);
            }
            incomingIndex.put(road, newIncoming);
            outgoingIndex.put(road, newOutgoing);
        }

        // allConnectionPoints receives every incoming point before any outgoing point.
        allConnectionPoints.addAll(incomingConnectionPoints);
        allConnectionPoints.addAll(outgoingConnectionPoints);

        // Each connector is resolved to a point pair and gets its own guideline, or the straight
        // default when it has none.
        for (RoadLanesConnector connector : lanesConnectors) {
            // Generate guidelines
            RoadConnectionPoint incoming, outgoing;
            // An unknown road yields a null list, and so a NullPointerException. A lane number
            // outside the list yields an IndexOutOfBoundsException. Both are reported as missing
            // roads or lanes for this connector.
            try {
                incoming = incomingIndex.get(connector.inRoad).get(connector.inLane);
                outgoing = outgoingIndex.get(connector.outRoad).get(connector.outLane);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                throw formatError("Roads/lanes not found: %s", connector);
            }

            List<MarkupSegment> segments =
                    connector.guideline != null ? connector.guideline : generateDefaultGuideline(incoming, outgoing);
            setGuideline(incoming, outgoing, segments);
            // Registered under the exact list passed to setGuideline, so updateDynamicProperties
            // can find the connector from laneConnectorGuidelines.
            connectorsByGuideline.put(segments, connector);
        }

        // Validation runs only after all points exist, then the two hooks run in a fixed order
        // before the outline is traced.
        checkConnectionPoints();
        prepareGeometry();
        prepareLanes();

        buildLaneSegments(areaSegments, pathEnds);

        // From here on, addConnection cannot change the list, and getLanesConnectors returns this
        // read-only view.
        lanesConnectors = Collections.unmodifiableList(lanesConnectors);

        // Path ends are needed only for setup; the outline has already been built from them.
        pathEnds = null;
    }

    /**
     * Adds path end to this intersection.
     *
     * @param road   road to add
     * @param type   path end type for the road specified. Can be used without calling
     *               {@link #setRoads(Road, PathEndType, Road, PathEndType)} method.
     */
    public void addRoad(Road road, PathEndType type) {
        // Only allowed before initialization, because postInitialize consumes and then drops
        // pathEnds.
        checkNotInitialized();

        // No duplicate check; the same road and end type can be added twice.
        pathEnds.add(new PathEnd<>(road, type));
    }

    /**
     * Adds lane connector to this intersection.
     */
    public void addConnection(Road inRoad, int inLane, Road outRoad, int outLane) {
        // The connector is stored unresolved; its roads and lanes are checked only in
        // postInitialize.
        checkNotInitialized();

        final RoadLanesConnector connector = new RoadLanesConnector(inRoad, inLane, outRoad, outLane);
        lanesConnectors.add(connector);
    }

    /**
     * Adds lane connector to this intersection.
     */
    public void addConnection(Road inRoad, int inLane, Road outRoad, int outLane, MarkupSegment... guideline) {
        checkNotInitialized();

        final RoadLanesConnector connector = new RoadLanesConnector(inRoad, inLane, outRoad, outLane, guideline);
        lanesConnectors.add(connector);
    }


    /**
     * Adds lane connector to this intersection.
     */
    public void addConnection(Road inRoad, int inLane, Road outRoad, int outLane, List<MarkupSegment> guideline) {
        checkNotInitialized();

        final RoadLanesConnector connector = new RoadLanesConnector(inRoad, inLane, outRoad, outLane, guideline);
        lanesConnectors.add(connector);
    }

    /**
     * Returns lanes connectors, specifying road network topology.
     *
     * @return List of lane-level connections
     */
    public List<RoadLanesConnector> getLanesConnectors() {
        return lanesConnectors;
    }

    /**
     * Traces the junction outline: road ends are ordered around their common centre, then for each
     * end a closing line is drawn across the road mouth, followed by connecting segments to the
     * next end in the cycle.
     */
    private List<MarkupSegment> buildLaneSegments(List<MarkupSegment> segments,
                                                  List<PathEnd<Road>> pathEnds) {
        int size = pathEnds.size();

        // Centroid of the end positions; for ends at (0,0), (10,0) and (0,10) this gives (10/3,
        // 10/3).
        Point c = new Point();
        for (int i = 0; i < size; ++i) {
            Position endPos = getEndPosition(pathEnds.get(i));
            c.x += endPos.x;
            c.y += endPos.y;
        }
        c.x *= 1. / size;
        c.y *= 1. / size;

        // Orders ends by descending angle around the centroid, because compare returns the sign of
        // angle1 minus angle0.
        Comparator<PathEnd<Road>> comparator = new Comparator<PathEnd<Road>>() {
            @Override
            public int compare(PathEnd<Road> end0, PathEnd<Road> end1) {
                Position pos0 = Intersection.getEndPosition(end0);
                Position pos1 = Intersection.getEndPosition(end1);

                // Makes both positions relative to the centroid, so the angle is measured around
                // the junction centre.
                pos0.sub(c);
                pos1.sub(c);

                // Returns -1, 0 or 1 from the sign of the difference; truncating the raw
                // difference would turn small gaps into 0.
                return (int)Math.signum(angleOf(pos1) - angleOf(pos0));
            }

            // Maps atan2's range (-π, π] to [0, 2π). For example, a position straight below the
            // centre gives -π/2, which becomes 3π/2.
            private double angleOf(Position pos) {
                double angle = Math.atan2(pos.y, pos.x);

                // Without this clamp, a tiny negative angle would wrap to nearly 2π and move that
                // end to the other end of the order.
                if (MarkupSegmentOps.isNearZero(angle)) {
                    angle = 0; // treat near-zero angles as zero
                } else if (angle < 0.) {
                    angle += 2 * Math.PI;
                }

                return angle;
            }
        };

        // Sorts a copy, so the caller's list order is untouched.
        final List<PathEnd<Road>> sortedEnds = new ArrayList<>(pathEnds);
        Collections.sort(sortedEnds, comparator);

        Point b1 = new Point(), b2 = new Point(), b3 = new Point(), b4 = new Point();
        Point e1 = new Point(), e2 = new Point();
        Point center = new Point();
        for (int i = 0; i < size; ++i) {
            PathEnd<Road> pathEnd = sortedEnds.get(i);
            // The modulo wraps the last end back to the first, closing the outline; with a single
            // end, the next end is the same end.
            PathEnd<Road> nextPathEnd = sortedEnds.get((i + 1) % size);
            // b4 and b1 are the two side edges of this road's mouth; e2 is the matching side edge
            // of the next road, where the connecting run ends.
            computeLaneEdgeForDirection(pathEnd, b4, b2, false);
            computeLaneEdgeForDirection(pathEnd, b1, center, true);
            computeLaneEdgeForDirection(nextPathEnd, e2, e1, false);
            computeLaneEdgeForDirection(nextPathEnd, b3, b2, true);
            Road road0 = pathEnd.getPath();
            // Road with lanes in both directions and a median of non-zero width that has neither
            // colour nor texture.
            if ((road0.getForwardLanesCount() != 0) && (road0.getBackwardLanesCount() != 0) &&
                    (road0.getMedianStripColor() == null) &&
                    (road0.getMedianStripTexture() == null) &&
                    (MarkupSegmentOps.medianWidth(road0) != 0.)) {
                // two-way road with a non-zero median that has no color or texture
                Point c1 = new Point(), c2 = new Point(), c3 = new Point(), c4 = new Point();
                // Zero lanes puts these points at half the median width on each side of the
                // centreline, so the outline dips around the median gap.
                computeLaneEdge(pathEnd, c1, c2, 0, false);
                computeLaneEdge(pathEnd, c3, c4, 0, true);
                MarkupSegmentOps.addIfNotNull(segments, MarkupSegmentOps.createLine(b4, c1));
                MarkupSegmentOps.appendConnectingSegments(segments, c1, c2, c3, c4);
                MarkupSegmentOps.addIfNotNull(segments, MarkupSegmentOps.createLine(c3, b1));
            } else {
                // Without such a median, one straight line spans the whole road mouth.
                MarkupSegmentOps.addIfNotNull(segments, MarkupSegmentOps.createLine(b4, b1));
            }
            // Connects this road's edge b1 to the next road's edge e2, using the pivot points
            // beyond each edge as control points.
            MarkupSegmentOps.appendConnectingSegments(segments, b1, center, e2, e1);
        }
        return segments;
    }

    /**
     * dst is the end position shifted sideways by laneCount lane widths plus half the median.
     * pivot lies 10 units beyond dst along the end's direction. For example, with an end at (0,0)
     * facing 0 rad, a lane width of 3.5, 2 lanes, no median and outbounding true, dst is (0,7) and
     * pivot is (10,7).
     */
    private void computeLaneEdge(PathEnd<Road> pathEnd, Point dst, Point pivot,
                                 int laneCount, boolean outbounding) {
        double lw = roadNetwork.getLaneWidth();
        double mw = MarkupSegmentOps.medianWidth(pathEnd.getPath()) / 2.;
        Position position = getEndPosition(pathEnd);
        offsetPoint(dst, position, lw * laneCount + mw, outbounding);
        placeBeyondPoint(pivot, position, dst);
    }

    /**
     * For a BEGIN end, the start rotation is turned by π, so in both cases the rotation points out
     * of the road body toward the junction.
     */
    private static Position getEndPosition(PathEnd<Road> pathEnd) {
        Road road = pathEnd.getPath();
        Position roadPosition;
        if (pathEnd.getType() == PathEndType.BEGIN) {
            roadPosition = road.getSegment(0).getStart(null);
            roadPosition.rotation += Math.PI;
        } else {
            roadPosition = road.getSegment(road.getSegmentCount() - 1).getEnd(null);
        }
        return roadPosition;
    }

    /**
     * Chooses which side's lane count sets the edge offset. The choice depends on the network's
     * driving side XOR whether this is the road's start, and the outbounding side takes the
     * opposite direction's count.
     */
    private void computeLaneEdgeForDirection(PathEnd<Road> pathEnd, Point dst, Point pivot,
                                             boolean outbounding) {
        Road road = pathEnd.getPath();
        boolean rightHand = road.getRoadNetwork()
                .getDrivingDirection() != RoadDrivingDirection.ROAD_LEFT_HAND;
        int laneCount;
        // For a right-hand network at an END, the XOR is false, so the inner side uses the forward
        // count and the outbounding side uses the backward count; a BEGIN end swaps them.
        if (rightHand ^ pathEnd.getType() == PathEndType.BEGIN) {
            laneCount = road.getBackwardLanesCount();
            if (outbounding)
                laneCount = road.getForwardLanesCount();
        } else {
            laneCount = road.getForwardLanesCount();
            if (outbounding)
                laneCount = road.getBackwardLanesCount();
        }
        computeLaneEdge(pathEnd, dst, pivot, laneCount, outbounding);
    }

    private static Point offsetPoint(Point dst, Position p, double d, boolean outbounding) {
        // Perpendicular to the end direction: a quarter turn counter-clockwise when outbounding,
        // clockwise otherwise. Height is kept from p.
        final double angle = p.rotation + (outbounding? 1 : -1) * Math.PI / 2;
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        dst.x = p.x + d * cos;
        dst.y = p.y + d * sin;
        dst.z = p.z;
        return dst;
    }

    /**
     * Places dst a fixed 10 units from point along direction's rotation; used as a curve control
     * point.
     */
    private static Point placeBeyondPoint(Point dst, Position direction, Point point) {
        double angle = direction.rotation;
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        double d = 10;
        dst.x = point.x + d * cos;
        dst.y = point.y + d * sin;
        dst.z = point.z;
        return dst;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupIntersection";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);
        // Emits the fill, the outline path, one lane-connector path per guideline in
        // laneConnectorGuidelines order, and the outline as a segment string.
        if (hasSvgFlags(DefaultStyles.SVG_SHAPE)) {
            DefaultStyles.addAttribute(
                    names, values, "fill", MarkupSegmentOps.roadBackgroundPaint(roadNetwork));

            DefaultStyles.addAttribute(
                    names, values, "d", MarkupSegmentOps.toSvgPath(areaSegments));

            for (List<MarkupSegment> laneConnectorGuideline : laneConnectorGuidelines) {
                DefaultStyles.addAttribute(
                        names, values, "lane-connector", MarkupSegmentOps.toSvgPath(laneConnectorGuideline));
            }

            DefaultStyles.addAttribute(
                    names, values, "3d-area", MarkupSegmentOps.toSegmentsString(areaSegments));
        }

        if (hasSvgFlags(DefaultStyles.LANE_COLORS)) {
            // Space-separated colours in guideline order, with a trailing space after the last.
            String colorString = "";
            for (Color color : laneConnectorColors) {
                colorString += SVGUtils.svgColor(color) + " ";
            }
            DefaultStyles.addAttribute(
                    names, values, "lane-connector-colors", colorString);
        }
    }

    @MireMexInternalCodegenAPI
    @Override
    public void updateDynamicProperties() {
        // Recomputes one colour per guideline: white by default, or the connector signal's colour
        // while signal animation is on.
        for (int laneConnectorIndex = 0; laneConnectorIndex < laneConnectorGuidelines.size(); ++laneConnectorIndex) {
            Color color = Color.white;
            if (roadNetwork.isSignalStateAnimationVisible()) {
                List<MarkupSegment> guideline = laneConnectorGuidelines.get(laneConnectorIndex);
                RoadLanesConnector connector = connectorsByGuideline.get(guideline);
                if (connector != null && connector.getSignal() != null) {
                    color = connector.getSignal().getColor();
                }
            }

            // The first pass appends the colours; later passes replace only changed entries. In
            // both cases the LANE_COLORS flag is raised, so the colour attribute is re-collected
            // only when something differs.
            if (laneConnectorColors.size() <= laneConnectorIndex) {
                laneConnectorColors.add(color);
                addSvgFlags(DefaultStyles.LANE_COLORS);
            } else if (!laneConnectorColors.get(laneConnectorIndex).equals(color)) {
                laneConnectorColors.set(laneConnectorIndex, color);
                addSvgFlags(DefaultStyles.LANE_COLORS);
            }
        }

        super.updateDynamicProperties();
    }
}
