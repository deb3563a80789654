/*
 * Keeps one embedded presentation per agent in a group owned by an Agent. add only queues an
 * agent. The next structural update that the superclass allows creates a presentation for each
 * queued agent, empties the queue and updates every presentation. remove cancels a queued agent or
 * detaches and deactivates an existing presentation, and clear detaches all presentations.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

import java.util.LinkedHashSet;
import java.util.Set;

@MireMexInternalAPI
public class ShapeAgentGroup_xjal extends AgentShapeGroup<AgentEmbeddedObjectPresentation> {
    private static final long serialVersionUID = -7823786006829427094L;

    /**
     * Agents waiting for a presentation; insertion order is kept and duplicates collapse.
     */
    private final Set<Agent> addedAgents = new LinkedHashSet<>();

    public ShapeAgentGroup_xjal(Agent presentable) {
        super(presentable);
        setDrawMode(ShapeDrawMode.SHAPE_DRAW_2D3D);
    }

    public void add(Agent agent) {
        addedAgents.add(agent);
    }

    public boolean remove(Agent agent) {
        // An agent still in the queue is just dropped, since it has no presentation yet.
        if (addedAgents.remove(agent)) {
            return true;
        }

        AgentEmbeddedObjectPresentation toRemove = shapesByAgent.remove(agent);
        if (toRemove == null) {
            return false;
        }

        toRemove.setGroup(null);
        toRemove.deactivate();
        return true;
    }

    @Override
    public void clear() {
        // Copies the shapes before clearing so they can be detached afterwards; queued agents stay
        // in the queue, and the shapes are not deactivated.
        ShapeEmbeddedObjectPresentation[] oldShapes = shapesByAgent.values().toArray(new ShapeEmbeddedObjectPresentation[shapesByAgent.size()]);
        shapesByAgent.clear();

        for (ShapeEmbeddedObjectPresentation oldShape : oldShapes) {
            oldShape.setGroup(null);
        }
    }

    @MireMexInternalAPI
    @Override
    public boolean updateDynamicPropertiesStructural(boolean checkPublic) {
        if (!super.updateDynamicPropertiesStructural(checkPublic)) {
            return false;
        }

        // Queued agents are turned into presentations only after the superclass update succeeds,
        // and the queue is then cleared.
        addedAgents.forEach(this::createPresentation);
        addedAgents.clear();

        for (AgentEmbeddedObjectPresentation shape : shapesByAgent.values()) {
            shape.updateDynamicPropertiesStructural(checkPublic);
        }

        return true;
    }

    private void createPresentation(Agent agent) {
        AgentEmbeddedObjectPresentation shape = new AgentEmbeddedObjectPresentation((Agent) getPresentable(), agent);
        shapesByAgent.put(agent, shape);
        shape.setGroup(this);
    }

}
