/*
 * Turns a conveyor node into short bidirectional roller paths, one per connected conveyor, each
 * running from the point where that conveyor meets the node to the node's own position. The list
 * is built on the first getTransitions call, after initialization, and then cached. getTransition
 * looks up an entry by the conveyor it was built for, and getTransferDistance adds the lengths of
 * the inbound and outbound entries. Subclasses supply the speed and decide whether each transition
 * copies its conveyor's maximum speed instead. Each transition passes edge events back to the node
 * and takes its gap and width from its conveyor.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

@MireMexInternalAPI
public abstract class ConveyorTransitionalNode<T extends Agent>
    extends ConveyorNode<T>
{

    private static final long serialVersionUID = 6078756107251667947L;

    /**
     * Null until first requested; then holds one transition per entry of getConnections, in the
     * same order.
     */
    private List<ConveyorTransitionPath> transitions = null;

    protected ConveyorTransitionalNode()
    {
        super();
    }

    protected ConveyorTransitionalNode(Agent owner, ShapeDrawMode drawMode, boolean visible)
    {
        super(owner, drawMode, visible);
    }

    protected ConveyorTransitionalNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double rotation, PathEnd<ConveyorPath<?>>... connections)
    {
        super(owner, drawMode, visible, x, y, rotation, null, null, connections);
    }

    protected ConveyorTransitionalNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double rotation, Paint texture, Paint color, PathEnd<ConveyorPath<?>>... connections)
    {
        super(owner, drawMode, visible, x, y, rotation, texture, color, connections);
    }

    @MireMexInternalCodegenAPI
    public abstract double getSpeed(SpeedUnits units);

    /**
     * Returns true if this node uses the same speed as connected conveyor paths.
     * @return true if this node uses the same speed as connected conveyor paths.
     */
    @MireMexInternalCodegenAPI
    public abstract boolean isTakeSpeedOfConnectedConveyors();

    @Override
    public double getTransferDistance(ConveyorPath<?> from, ConveyorPath<?> to)
    {
        // Transitions are built from the connection geometry, so this must not run before
        // initialization.
        checkInitialized();
        ConveyorPath<T> fromTransition = getTransition(from);
        ConveyorPath<T> toTransition = getTransition(to);
        // Example: a 0.4 inbound transition and a 0.6 outbound one give a transfer distance of
        // 1.0, that is from one connection point to the node position and out to the other
        // connection point.
        return fromTransition.length() + toTransition.length();
    }

    @MireMexInternalCodegenAPI
    public ConveyorPath<T> getTransition(ConveyorPath<?> connectedPath)
    {
        // Matches by reference to the conveyor given at build time, and returns null when the path
        // is not one of this node's connections. The cast is needed to reach getConnectedPath,
        // which the list's element type does not expose.
        return getTransitions().stream().filter(t -> ((ConveyorTransitionPath) t).getConnectedPath() == connectedPath).findFirst().orElse(null);
    }

    @MireMexInternalCodegenAPI
    public List<? extends ConveyorPath<T>> getTransitions() {
        // Built once; later speed or connection changes do not rebuild the cached list.
        if (transitions == null) {
            buildTransitions();
        }

        return transitions;
    }
    @MireMexInternalAPI
    protected void buildTransitions() {
        checkInitialized();
        // Read once here, so each transition keeps the speed that was current at build time.
        double speed = getSpeed(SpeedUnits.MPS);
        transitions = new ArrayList<>();
        for (ConveyorPath<?> path : getConnections()) {
            // A conveyor whose target is this node touches it at its end point; any other
            // connection is taken to touch it at its start point.
            boolean end = path.getTarget() == this;
            Point point = end ? path.getEndPoint() : path.getStartPoint();
            // The segment goes from the conveyor's touching point to the node position, with posZ
            // as the height at both ends, so forward travel along a transition heads into the
            // node.
            transitions.add(createTransitionPath(path, new MarkupSegmentLine(point.x, point.y, posZ, posX, posY, posZ), isTakeSpeedOfConnectedConveyors() ? path.getMaxSpeed(SpeedUnits.MPS) : speed, ConveyorType.CONVEYOR_TYPE_ROLLER));
        }
    }
    @MireMexInternalAPI
    protected ConveyorTransitionPath createTransitionPath(ConveyorPath<?> conveyorPath, MarkupSegmentLine markupSegmentLine, double speed, ConveyorType conveyorType) {
        // Gives the transition the node's space, draw mode, visibility and network, then calls
        // initializeInternal last so that the path is initialized with all of these and its single
        // segment in place.
        ConveyorTransitionPath path = new ConveyorTransitionPath(conveyorPath);
        path.setOwner(getSpace());
        path.setDrawMode(getDrawMode());
        path.visible = visible;
        path.setMaxSpeed(speed, SpeedUnits.MPS);
        path.addSegment(markupSegmentLine);
        path.setType(conveyorType);
        path.setBidirectional(true);
        path.setNetwork(getNetwork());
        path.initializeInternal();
        return path;
    }

    /**
     * A view of one conveyor's approach into the node; it stores no width or gap of its own.
     */
    @MireMexInternalAPI
    protected class ConveyorTransitionPath
        extends ConveyorPath<T>
    {

        private static final long serialVersionUID = 5628644909648500963L;

        /**
         * The conveyor this transition was built for; getTransition matches on it.
         */
        private final ConveyorPath<?> connectedPath;

        @MireMexInternalAPI
        ConveyorTransitionPath(ConveyorPath<?> connectedPath)
        {
            super();
            this.connectedPath = connectedPath;
            // Also set in createTransitionPath, so a transition is bidirectional even before that
            // setup runs.
            setBidirectional(true);
        }

        ConveyorPath<?> getConnectedPath() {
            return this.connectedPath;
        }

        @Override
        public double getGap(LengthUnits units) {
            // Delegated so that spacing on the transition matches the conveyor it belongs to.
            return this.connectedPath.getGap(units);
        }

        @Override
        public void setGap(double gap, LengthUnits units) {
            // Gap, width and line width come from the connected conveyor, so their setters on a
            // transition throw UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public double getWidth(LengthUnits units) {
            return this.connectedPath.getWidth(units);
        }

        @Override
        public void setWidth(double width, LengthUnits units) {
            throw new UnsupportedOperationException();
        }

        @Override
        public double getLineWidth() {
            return this.connectedPath.getLineWidth();
        }

        @Override
        public void setLineWidth(double lineWidth) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void onLeadingEdgeEnter(T t) {
            // Enter events reach the node only on forward travel, toward the node's position;
            // moving backward along a transition means leaving the node.
            if (getDirection() == ConveyorDirection.CONVEYOR_FORWARD) {
                ConveyorTransitionalNode.this.onLeadingEdgeEnter(t);
            }
        }

        @Override
        public void onTrailingEdgeEnter(T t) {
            if (getDirection() == ConveyorDirection.CONVEYOR_FORWARD) {
                ConveyorTransitionalNode.this.onTrailingEdgeEnter(t);
            }
        }

        @Override
        public void onLeadingEdgeExit(T t) {
            // Exit events reach the node only on backward travel, away from the node's position
            // and toward the conveyor.
            if (getDirection() == ConveyorDirection.CONVEYOR_BACKWARD) {
                ConveyorTransitionalNode.this.onLeadingEdgeExit(t);
            }
        }

        @Override
        public void onTrailingEdgeExit(T t) {
            if (getDirection() == ConveyorDirection.CONVEYOR_BACKWARD) {
                ConveyorTransitionalNode.this.onTrailingEdgeExit(t);
            }
        }

        @Override
        public String getName() {
            // Example: a node named "turn1" joined to "belt2" yields "turn1{belt2}", which keeps
            // transitions to different conveyors apart.
            return ConveyorTransitionalNode.this.getName() + "{" +  this.connectedPath.getName() +"}";
        }

        @Override
        public String getFullName() {
            // Same suffix as getName, but after the node's full name.
            return ConveyorTransitionalNode.this.getFullName() + "{" +  this.connectedPath.getName() +"}";
        }
    }
}
