/*
 * Gives an agent its space. It inserts an agent group into the agent's top-level presentation,
 * plus two link-line groups when no GIS map is present. It tracks which contained agents are drawn
 * through that group and which are drawn directly, and it delivers arrivals of moving agents in
 * time order. addAgent and removeAgent sort agents into agentGroup or directAgents; on each update
 * both link groups walk those collections and each agent calls back drawLink, which reuses a pool
 * of arrow lines. Moving agents wait in a priority queue whose head decides the single pending
 * time of movingAgentTimeout, and every add, removal or firing re-aims that timeout.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.Camera3D;
import com.miremex.engine.presentation.Light3D;
import com.miremex.engine.presentation.LineArrowStyle;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ReplicatedShape;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeAgentGroup_xjal;
import com.miremex.engine.presentation.ShapeArrowLine;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeEmbeddedObjectPresentation;
import com.miremex.engine.presentation.ShapeGISMap;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Agent extension that implements the agent's space:
 * presentation of contained agents, links between agents and arrivals of moving agents.
 */
class PresentationSpaceExtension extends AgentExtensionImpl implements ExtSpace
{
    private static final long serialVersionUID = -3966326517375008408L;

    static
    {
        // Runs when the class loads and registers a factory, so ExtSpace extensions requested for
        // an agent are built as this class.
        AgentExtensionFactory.register(ExtSpace.class, new AgentExtensionFactory() {
            @Override
            public ExtSpace create(Agent owner)
            {
                return new PresentationSpaceExtension(owner);
            }
        });
    }

    private static final Set<Class<?>> supportedInterfaces = getSupportedInterfaces_xjal(PresentationSpaceExtension.class);
    @Override
    @MireMexInternalAPI
    public boolean supportsInterface_xjal(Class<?> type)
    {
        return supportedInterfaces.contains(type);
    }

    private final MovingAgentTimeout movingAgentTimeout = new MovingAgentTimeout();
    /**
     * Pending movements ordered by AgentMovement's own comparison. Only the head is scheduled,
     * through movingAgentTimeout.
     */
    private final PriorityQueue<AgentMovement<?, ?>> movingAgents = new PriorityQueue<>();

    /**
     * Both link groups stay null when the presentation holds a GIS map, so every later use checks
     * for null first.
     */
    private final AgentLinkShapeGroup internalLinkGroup;
    private final ShapeAgentGroup_xjal agentGroup;
    private final AgentLinkShapeGroup externalLinkGroup;

    /**
     * Agents drawn through their own presentation rather than through agentGroup, kept in
     * insertion order; the link groups walk this set as well as agentGroup.
     */
    private final Set<Agent> directAgents = new LinkedHashSet<Agent>();

    /**
     * Stays null until setupSpace is called.
     */
    private AbstractShapeGISMap gisMap = null;

    public PresentationSpaceExtension(Agent owner)
    {
        super(owner);

        // Link groups are only created when the presentation contains no GIS map.
        // The agent group goes right after the last anchor shape or GIS map, if any.
        ShapeTopLevelPresentationGroup shape = agent.getPresentationShape();
        boolean hasGIS = shape.getShapes().stream().anyMatch(PresentationSpaceExtension::hasGISMap);
        internalLinkGroup = hasGIS ? null : new AgentLinkShapeGroup(owner, true);
        agentGroup = new ShapeAgentGroup_xjal(owner);
        externalLinkGroup = hasGIS ? null : new AgentLinkShapeGroup(owner, false);

        // Example without a GIS map, shapes [A embedded, B, C embedded, D]. The backward scan
        // finds C at index 2, so shapeIdx is 3 and the list becomes [A, B, C, agentGroup,
        // externalLinks, D]. The forward scan then finds A at 0 and inserts internalLinks there.
        // Inserting at or before shapeIdx keeps the two groups already placed after it.
        int shapeIdx = -1;
        for (int i = shape.size() - 1; i >= 0; i--)
        {
            Object obj = shape.get(i);
            if (EngineUtilities.isEmbeddedShape(obj) || hasGISMap(obj))
            {
                shapeIdx = i + 1;
                shape.insert(shapeIdx, agentGroup);
                if (externalLinkGroup != null)
                {
                    shape.insert(shapeIdx + 1, externalLinkGroup);
                }
                break;
            }
        }
        // shapeIdx stays -1 when no embedded shape or GIS map exists; then all groups are simply
        // appended in internal, agent, external order.
        if (shapeIdx >= 0)
        {
            int idx = -1;
            for (int i = 0; i < shapeIdx; i++)
            {
                Object obj = shape.get(i);
                if (idx < 0 && EngineUtilities.isEmbeddedShape(obj))
                {
                    // first anchor shape, used unless a GIS map follows
                    idx = i;
                }
                if (hasGISMap(obj))
                {
                    idx = i + 1;
                    break;
                }
            }
            if (idx >= 0)
            {
                if (internalLinkGroup != null)
                {
                    shape.insert(idx, internalLinkGroup);
                }
            }
        }
        else
        {
            if (internalLinkGroup != null)
            {
                shape.add(internalLinkGroup);
            }
            shape.add(agentGroup);
            if (externalLinkGroup != null)
            {
                shape.add(externalLinkGroup);
            }
        }
    }

    /**
     * Searches recursively through nested ShapeGroups, so a GIS map at any depth counts.
     */
    private static boolean hasGISMap(Object obj)
    {
        if (obj instanceof ShapeGISMap)
        {
            return true;
        }
        else if (obj instanceof ShapeGroup)
        {
            ShapeGroup group = (ShapeGroup) obj;
            return group.getShapes().stream().anyMatch(PresentationSpaceExtension::hasGISMap);
        }
        return false;
    }

    @Override
    @MireMexInternalAPI
    public void addAgent(Agent a)
    {
        // Agents without a public presentation are never tracked, and removeAgent makes the same
        // check, so the two stay paired.
        if (!a.isPublicPresentationDefined())
        {
            return;
        }

        boolean adoptAsActivity = false;
        AgentList agentList = a.getPopulation();
        if (agentList != null)
        {
            if (agentList.isPresentationEnabled())
            {
                // An agent in a population with presentation enabled is adopted when that
                // population belongs to another agent or is a NoEnvironmentAgentSet.
                adoptAsActivity |= agentList.getOwner() != agent || agentList instanceof NoEnvironmentAgentSet;
            }
        }
        else
        {
            // Embedded
            // Adopt if:
            // Presentation is embedded to another shape
            // Presentation visibility is enabled by another owner
            ShapeEmbeddedObjectPresentation ownerShape = a.getOwnerShape();
            // An embedded agent is adopted when its owner shape presents a different object, or
            // when another owning agent has its embedded presentation visible.
            adoptAsActivity |= ownerShape != null && ownerShape.getPresentable() != agent;
            adoptAsActivity |= a.getOwner() != agent && a.getOwner().isEmbeddedAgentPresentationVisible(a);
        }

        if (adoptAsActivity)
        {
            // An adopted agent's embedded shape is deactivated before the agent joins agentGroup.
            ShapeEmbeddedObjectPresentation shape = a.getOwnerShape();
            if (shape != null)
            {
                shape.deactivate();
            }
            agentGroup.add(a);
        }
        else
        {
            directAgents.add(a);
            ShapeTopLevelPresentationGroup presentationShape = a.getPresentationShape();
            if (presentationShape != null)
            {
                // A directly drawn agent gets back the original owner of its presentation shape.
                presentationShape.setOwner_xjal(presentationShape.getOriginalOwner());
            }
        }
    }

    @Override
    @MireMexInternalAPI
    public void removeAgent(Agent a)
    {
        if (!a.isPublicPresentationDefined())
        {
            return;
        }

        // The return value of remove tells whether the agent had been adopted. Only non-adopted
        // agents are taken out of directAgents and have their owner shape deactivated.
        boolean isActivity = agentGroup.remove(a);
        if (!isActivity)
        {
            directAgents.remove(a);
            ShapeEmbeddedObjectPresentation shape = a.getOwnerShape();
            if (shape != null)
            {
                shape.deactivate();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    @MireMexInternalAPI
    public void addMovingAgent(AgentMovement movement)
    {
        // error is called for a NaN arrival time. Whether it stops the call depends on error; if
        // it returns, the movement is still queued.
        if (Double.isNaN(movement.getArrivalTime()))
        {
            error(Messages.invalidParameterValue, "arrival time", movement.getArrivalTime());
        }

        movingAgents.add(movement);
        // The timeout is re-aimed only when the new movement became the head, because otherwise
        // the earlier head's time is still the right one.
        if (movement == movingAgents.peek())
        {
            movingAgentTimeout.rescheduleToNext();
        }
    }

    @Override
    @MireMexInternalAPI
    public boolean removeMovingAgent(AgentMovement movement)
    {
        // The head is captured before removal because remove can change what peek returns; only
        // removing the old head needs a new schedule.
        AgentMovement<?, ?> top = movingAgents.peek();
        if (movingAgents.remove(movement))
        {
            if (movement == top)
            {
                movingAgentTimeout.rescheduleToNext();
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    void handleArrival(AgentMovement<?, ?> movement)
    {
        movement.arrive();
    }

    /**
     * One reusable timeout per space that always points at the earliest pending arrival, or is
     * reset when the queue is empty.
     */
    private class MovingAgentTimeout extends EventTimeout
    {
        private static final long serialVersionUID = -3160661886590153426L;

        MovingAgentTimeout()
        {
            super(PresentationSpaceExtension.this.agent);
        }

        @Override
        public String getName()
        {
            return Messages.movingAgentsEventName;
        }

        @Override
        @MireMexInternalAPI
        public void execute()
        {
            super.execute();
            // The head is polled before handling, so the arrived movement is already out of the
            // queue when arrive runs. rescheduleToNext then aims at whatever is now first.
            AgentMovement<?, ?> movement = movingAgents.poll();
            handleArrival(movement);
            rescheduleToNext();
        }

        @Override
        public boolean isLoggingToDB()
        {
            return false;
        }

        @SuppressWarnings("unchecked")
        void rescheduleToNext()
        {
            AgentMovement<?, ?> top = movingAgents.peek();
            if (top != null)
            {
                restartTo(top.getArrivalTime());
            }
            else
            {
                reset();
            }
        }
    }

    /**
     * A shape group whose children are only ShapeArrowLines created by addLineSegment. Every
     * public add and insert throws, which keeps the casts to ShapeArrowLine valid.
     */
    private final class AgentLinkShapeGroup extends ShapeGroup implements LinkToAgentAnimator
    {
        private final boolean drawInternalLinks;
        /**
         * Number of pooled lines filled during the current update; it is reset to zero at the
         * start of each updateDynamicProperties.
         */
        private int usedLineCount;
        /**
         * Reused for every position computation to avoid allocation. Callers copy its coordinates
         * out before the next call overwrites them.
         */
        private final Position scratchPosition = new Position();

        private static final long serialVersionUID = -5782298455259353259L;

        public AgentLinkShapeGroup(Agent a, boolean drawInternalLinks)
        {
            super(a);
            this.drawInternalLinks = drawInternalLinks;
        }

        @Override
        public void add(Light3D light)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(Camera3D camera)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(Shape shape)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(ReplicatedShape<?> shape)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void insert(int idx, Shape shape)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void insert(int idx, ReplicatedShape<?> shape)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateDynamicProperties()
        {
            // Each update redraws all links from scratch: agents call back drawLink, which fills
            // pooled lines from index 0. The pool never shrinks, and leftover lines are only
            // hidden.
            usedLineCount = 0;
            for (Agent a : agentGroup.getAgents_xjal())
            {
                a.drawLinksToAgents(drawInternalLinks, this);
            }
            for (Agent a : directAgents)
            {
                a.drawLinksToAgents(drawInternalLinks, this);
            }
            // hide lines left over from earlier updates
            while (usedLineCount < size())
            {
                ShapeArrowLine line = (ShapeArrowLine) get(usedLineCount);
                line.setVisible(false);
                usedLineCount++;
            }

            super.updateDynamicProperties();
        }

        @Override
        protected boolean isUpdateRequired()
        {
            // The link rebuild is skipped entirely while the group is hidden.
            return isVisible();
        }

        @MireMexInternalCodegenAPI
        @Override
        public void drawLink(Agent current, LinkToAgent<? extends Agent, ? extends Agent> linkToAgent,
                boolean isEntering, boolean draw)
        {
            LinkToAgentAnimationSettings settings = linkToAgent.getLinkToAgentMyAnimationSettings();
            if (!settings.isVisible())
            {
                return;
            }
            Agent connected = linkToAgent.getConnectedAgent();
            if (connected == null)
            {
                return;
            }
            // Links are drawn only when both agents share the same space.
            if (connected.getSpace() != current.getSpace())
            {
                return;
            }
            // When draw is true, a pair is drawn only from the end whose hash code is not lower.
            // This prevents a mutual link from producing two lines.
            if (draw && current.hashCode() < connected.hashCode())
            {
                // the link is drawn from the other end
                return;
            }
            ShapeEmbeddedObjectPresentation shapeCurrent = current.getEmbeddedPresentation();
            ShapeEmbeddedObjectPresentation shapeConnected = connected.getEmbeddedPresentation();
            if (shapeCurrent == null || shapeConnected == null)
            {
                return;
            }
            double x1, y1, z1, x2, y2, z2;
            Position p = toAbsolutePosition(current, shapeCurrent, scratchPosition);
            x1 = p.x;
            y1 = p.y;
            z1 = p.z;
            // The first position is already copied into x1..z1, because this call overwrites the
            // same scratchPosition object.
            p = toAbsolutePosition(connected, shapeConnected, scratchPosition);
            x2 = p.x;
            y2 = p.y;
            z2 = p.z;
            addLineSegment(x1, y1, z1, x2, y2, z2, settings.getLineColor(),
                    settings.getLineWidth(), settings.getLineStyle(),
                    settings.getArrowStyle(),
                    settings.getArrowLocation(), isEntering,
                    shapeCurrent.isPublic_xjal() && shapeConnected.isPublic_xjal());
        }

        @MireMexInternalCodegenAPI
        @Override
        public void drawLink(Agent current, LinkToAgentCollection<? extends Agent, ? extends Agent> linkToColl,
                boolean isEntering, boolean draw)
        {
            LinkToAgentAnimationSettings settings = linkToColl.getLinkToAgentMyAnimationSettings();
            if (!settings.isVisible())
            {
                return;
            }
            Color lineColor = settings.getLineColor();
            double lineWidth = settings.getLineWidth();
            LineStyle lineStyle = settings.getLineStyle();
            LineArrowStyle arrowStyle = settings.getArrowStyle();
            double arrowOffset = settings.getArrowLocation();
            ShapeEmbeddedObjectPresentation currentShape = current.getEmbeddedPresentation();
            if (currentShape == null)
            {
                return;
            }
            Agent currentSpace = current.getSpace();
            int currentHashCode = current.hashCode();
            // The current agent's position is computed once and shared by every connection in the
            // collection.
            Position p = toAbsolutePosition(current, currentShape, scratchPosition);
            double x1 = p.x;
            double y1 = p.y;
            double z1 = p.z;
            for (Agent connected : linkToColl.getConnections())
            {
                // The hash-code rule is the same as for single links; connections with a lower
                // hash than the current agent are skipped.
                if (draw && currentHashCode < connected.hashCode())
                {
                    continue;
                }
                if (connected.getSpace() != currentSpace)
                {
                    continue;
                }
                ShapeEmbeddedObjectPresentation connectedShape = connected.getEmbeddedPresentation();
                if (connectedShape == null)
                {
                    continue;
                }
                p = toAbsolutePosition(connected, connectedShape, scratchPosition);
                double x2 = p.x;
                double y2 = p.y;
                double z2 = p.z;
                addLineSegment(x1, y1, z1, x2, y2, z2, lineColor, lineWidth, lineStyle, arrowStyle, arrowOffset,
                        isEntering, currentShape.isPublic_xjal() && connectedShape.isPublic_xjal());
            }
        }

        private Position toAbsolutePosition(Agent a, ShapeEmbeddedObjectPresentation shape, Position p)
        {
            // getPresentationPosition fills p in place. Unless the embedded shape has a zero
            // origin, the position is then moved by the shape's x, y, z and rotation, with unit
            // scale.
            p = a.getPresentationPosition(p);
            if (!shape.isZeroOrigin_xjal())
            {
                DefaultStyles.transform(p,
                        shape.getX(), shape.getY(), shape.getZ(),
                        shape.getRotation(),
                        1., 1., 1.);
            }
            return p;
        }

        public void addLineSegment(double x1, double y1, double z1, double x2, double y2, double z2, Color lineColor,
                double lineWidth, LineStyle lineStyle, LineArrowStyle arrowStyle, double arrowOffset,
                boolean isEntering, boolean publicPresentation)
        {
            // Grows the pool one line at a time through super.add, because this class's own add
            // throws. Lines are drawn in both 2D and 3D.
            while (size() <= usedLineCount)
            {
                ShapeArrowLine shapeArrowLine = new ShapeArrowLine();
                shapeArrowLine.setDrawMode(ShapeDrawMode.SHAPE_DRAW_2D3D);
                super.add(shapeArrowLine);
            }
            ShapeArrowLine line = (ShapeArrowLine) get(usedLineCount);
            line.setPublic_xjal(publicPresentation);
            line.setPos(x1, y1, z1);
            // The line is stored as a start point plus deltas, so it ends exactly at the second
            // position.
            line.setDx(x2 - x1);
            line.setDy(y2 - y1);
            line.setDz(z2 - z1);
            line.setColor(lineColor);
            line.setLineWidth(lineWidth);
            line.setLineStyle(lineStyle);
            line.setEndArrowStyle(arrowStyle);
            line.setEndArrowOffset(arrowOffset);
            // The end arrow is always set. A begin arrow of the same style is added only for
            // entering links, so such links show arrows at both ends.
            line.setBeginArrowStyle(isEntering ? arrowStyle : LineArrowStyle.ARROW_NONE);
            line.setBeginArrowOffset(arrowOffset);
            line.setVisible(true);
            usedLineCount++;
        }
    }

    @Override
    @MireMexInternalAPI
    public void setupSpace(AbstractShapeGISMap gisMap)
    {
        // A null map is rejected. getGISMap returns null until this has been called successfully.
        if (gisMap == null)
        {
            throw error(Messages.parameterIsNull, "gisMap");
        }
        this.gisMap = gisMap;
    }

    @Override
    public AbstractShapeGISMap getGISMap()
    {
        return gisMap;
    }

    @Override
    @MireMexInternalAPI
    public void onDestroy()
    {
        // Stops pending arrivals first, then empties agentGroup and detaches it from the owner's
        // presentation before the base cleanup.
        movingAgentTimeout.onDestroy();
        agentGroup.clear();
        agent.getPresentationShape().remove(agentGroup);
        super.onDestroy();
    }

    @Override
    @MireMexInternalAPI
    public int priority()
    {
        return 500;
    }
}
