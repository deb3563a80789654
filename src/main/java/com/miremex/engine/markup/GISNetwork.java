package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.ExtAgentGIS;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.UtilitiesCollection;
import com.miremex.engine.presentation.ShapeGISMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Stream;

/**
 * GIS network of path and node markup.
 *
 * <p>MireMex users can import a GIS map model visual and override its content, adding their own nodes and paths.
 * It is called "network" and it is typically used to model traffic routing and/or use high-resolution maps for visually appealing
 * animation.
 */

public class GISNetwork extends AbstractNetwork {
    private static final long serialVersionUID = 4927328776815959031L;

    public GISNetwork(ShapeGISMap presentable, String name) {
        this(presentable, name, true);
    }

    public GISNetwork(ShapeGISMap presentable, String name, boolean connectingZerolengthSegment) {
        // The lists are created after the super constructor, so they are still null while it runs.
        super(presentable, name, true, connectingZerolengthSegment);

        nodeList = new ArrayList<>();
        pathList = new ArrayList<>();
    }

    /**
     * Constructs a network with the given elements and initializes it.
     * @param presentable where this network is presented
     * @param name name of the network
     * @param connectingZerolengthSegment - if true, then the real-world zero-length segments of the path markup object
     *                                    will be treated as connections to the other segments of the path
     * @param goodies - nodes and routes of the network
     */
    public GISNetwork(ShapeGISMap presentable, String name, boolean connectingZerolengthSegment, GISMarkupElement... goodies) {
        this(presentable, name, connectingZerolengthSegment);
        // Elements are added before initialize() so that they take part in it.
        addAll(goodies);
        initialize();
    }

    /**
     * Initializes this network for runtime navigation.
     */
    public void initialize() {
        initializeInternal();
    }

    @Override
    @MireMexInternalAPI
    public Stream<? extends AbstractMarkup> elementsInternal() {
        return UtilitiesCollection.streamOfElements(new Collection[]{nodes(), paths()});
    }

    /**
     * Adds the given points and paths.
     *
     * @param geoMarkupElements points and/or paths to add
     */
    public void addAll(GISMarkupElement... geoMarkupElements) {
        // Elements that are neither GISNode nor GISRoute are silently skipped.
        for (GISMarkupElement m : geoMarkupElements) {
            if(m instanceof GISNode) {
                add(m);
            } else if(m instanceof GISRoute) {
                add(m);
            }
        }
    }

    GISRoute getAdjacentRoute(GISNode n, GISRoute route) {
        return n.getOtherConnection(route);
    }

    int getRouteIndex(GISRoute p) {
        return p.networkIndex;
    }

    int getNodeIndex(GISNode n) {
        return n.networkIndex;
    }

    void setNodeIndex(GISNode n, int ind) {
        n.networkIndex = ind;
    }

    double getTransitionDistance(GISNode node, GISRoute from, GISRoute to, Point prevPoint, Point nextPoint) {
        return node.computeTransferDistance(from, to, prevPoint, nextPoint);
    }

    /**
     * Returns the nearest node to the given point.
     * <p>
     * The parameters are coordinates of the analyzed point.
     *
     * @param x - the x coordinate of the specified point to be measured against this network
     * @param y - the y coordinate of the specified point to be measured against this network
     * @return the nearest node of this network to the specified point.
     */
    public GISNode getNearestNode(double x, double y) {
        return (GISNode) getNearestNode(new Point(x, y));
    }

    @Override
    void attachElement(INetworkMarkupElement member, int ind) {
        // Non-GIS members are ignored rather than rejected.
        if(!(member instanceof GISMarkupElement)) { return; }
        GISMarkupElement el = (GISMarkupElement) member;

        // The owner is set first so that errors raised by attachToNetwork are reported through the
        // map's agent.
        el.setOwner((ShapeGISMap)owner);
        el.attachToNetwork(this, ind);
    }

    NodeConnection<GISNode> getNodeRoutes(GISNode node) {
        return node.getNodeIndex();
    }

    @Override
    public Agent getSpace() {
        return (Agent) ((ShapeGISMap)getOwner()).getPresentable();
    }


    @Override
    public double getPlainDistance(Point from, Point to) {
        // Great-circle distance in meters, matching the meter unit used by the conversions below.
        return Utilities.getDistanceGIS(from.x, from.y,  to.x, to.y);
    }

    @Override
    protected double fromNetworkUnits(double length, LengthUnits destinationUnit) {
        // Conversions require an initialized network. Network units are meters, so 1000 network
        // units in kilometers gives 1.
        checkInitialized();
        return LengthUnits.METER.convertTo(length, destinationUnit);
    }

    @Override
    protected double toNetworkUnits(double length, LengthUnits units) {
        checkInitialized();
        return units.convertTo(length, LengthUnits.METER);
    }

    /**
     * Returns the agent extension class required by this type of {@link AbstractNetwork network}.
     * <p>
     * It always returns {@link ExtAgentGIS}.class
     * @return class of the agent extension
     */
    @Override
    @MireMexInternalAPI
    public final Class<? extends ExtAgentWithSpatialMetrics> getCompatibleAgentExtensionClass() {
        return ExtAgentGIS.class;
    }

    @Override
    void assignNodeIndex(INode m, int ind) {
        setNodeIndex((GISNode)m, ind);
    }

    @Override
    NodeConnection getConnection(INode m) {
        return getNodeRoutes((GISNode)m);
    }

    @Override
    double transitionDistance(INode intermediateMarkupObject, IPath from, IPath to, Point prevPoint, Point nextPoint) {
        return getTransitionDistance((GISNode)intermediateMarkupObject, (GISRoute)from, (GISRoute)to, prevPoint, nextPoint);
    }

    @Override
    IPath otherPath(INode n, IPath p) {
        return getAdjacentRoute((GISNode)n, (GISRoute)p);
    }

    @Override
    int nodeIndex(INode n) {
        return getNodeIndex((GISNode)n);
    }

    @Override
    int pathIndex(IPath p) {
        return getRouteIndex((GISRoute)p);
    }

    @Override
    ShortestPathData<GISNode, GISRoute> createShortestPathData() {
        // Each network type supplies its own shortest-path data; this one is GIS-specific.
        return new GISShortestPathData();
    }
}
