/*
 * Keeps one embedded presentation per agent of an AgentList and brings them in line with the list
 * on each structural update. createShapes flags every shape, creating any that are missing, then
 * removes the shapes left unflagged. Each shape then receives its dynamic properties by the
 * agent's position in the list before its own structural update. The two _xjal methods are the
 * points where per-agent creation and per-index properties are filled in.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;

public class ShapeAgentPopulationGroup extends AgentShapeGroup<ShapeEmbeddedObjectPresentation> {

    private static final long serialVersionUID = 4983990186476811843L;

    /**
     * Read again on every update; the iteration order decides each agent's index.
     */
    private final AgentList<?> agents;

    public ShapeAgentPopulationGroup(Agent presentable, ShapeDrawMode drawMode, boolean publicAccess, AgentList<?> agents) {
        super(presentable);
        setDrawMode(drawMode);
        this.publicAccess = publicAccess;
        this.agents = agents;
    }

    @MireMexInternalAPI
    @Override
    public boolean updateDynamicPropertiesStructural(boolean checkPublic) {
        if (!super.updateDynamicPropertiesStructural(checkPublic)) {
            return false;
        }

        // Runs first so that every agent in the loop below already has a shape in the map.
        createShapes();

        int i = 0;
        for (Agent agent : agents) {
            ShapeEmbeddedObjectPresentation shape = shapesByAgent.get(agent);
            // i is the agent's position in this pass, counted from 0.
            setShapeDynamicProperties_xjal(shape, i);
            shape.updateDynamicPropertiesStructural(checkPublic);
            i++;
        }

        return true;
    }

    public void createShapes() {
        // The flags mark which shapes still have an agent in this pass.
        shapesByAgent.values().forEach(s -> s.flag = false);

        // Counts down once for each agent whose shape already existed. With 5 shapes and 3 of
        // those agents still listed, it ends at 2, so the sweep runs; at 0 the sweep is skipped.
        int nExisting = shapesByAgent.size();
        int i = 0;
        for (Agent agent : agents) {
            ShapeEmbeddedObjectPresentation shape = shapesByAgent.get(agent);
            if(shape==null) {
                shape = createShapeWithStaticProperties_xjal(agent, i);
                shapesByAgent.put(agent, shape);
                shape.setGroup(this);
            } else {
                --nExisting;
            }
            shape.flag = true;
            i++;
        }

        // All shapes which don't have corresp. agents shall be removed
        if(nExisting>0){
            // Unflagged shapes are detached, deactivated and removed from the map in one pass.
            shapesByAgent.values().removeIf(shape -> {
                if (!shape.flag) {
                    shape.setGroup(null);
                    shape.deactivate();
                    return true;
                }
                return false;
            });
        }
    }

    @MireMexInternalCodegenAPI
    public ShapeEmbeddedObjectPresentation createShapeWithStaticProperties_xjal(Agent agent, int index) {
        // Creates a shape with the group's draw mode and access and with zero position and
        // rotation.
        return new ShapeEmbeddedObjectPresentation((Agent) getPresentable(), getDrawMode(), publicAccess, 0, 0, 0, 0, false, true, agent);
    }

    @MireMexInternalCodegenAPI
    public void setShapeDynamicProperties_xjal(ShapeEmbeddedObjectPresentation shape, int index) {
    }


}
