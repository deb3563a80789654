/*
 * Holds a list of model-element descriptors for a presentable, exports them to SVG and turns user
 * clicks on them into navigation or inspection. setDescriptors must be called before initialize,
 * which sizes the transient values cache to the descriptor array and freezes the descriptors;
 * after deserialization readObject rebuilds that cache. postSVGShapeSpecificAttributes writes each
 * descriptor's static data, while collectSVGAttributes hands each descriptor its cached old value
 * and receives the new one back through storeValue.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LinkToAgent;
import com.miremex.engine.LinkToAgentCollection;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * A shape without geometry that exports the model primitives of a presentable to SVG
 * and handles user actions on them.
 */
public class ShapeModelPrimitives extends Shape {

    private static final long serialVersionUID = -1141843174614761423L;

    /**
     * Shared empty arrays used when there are no descriptors, so loops over descriptors and values
     * simply run zero times.
     */
    private static final ModelElementDescriptorUtils[] EMPTY_DESCRIPTORS = new ModelElementDescriptorUtils[0];
    private static final Object[] EMPTY_VALUES = new Object[0];

    @MireMexCustomSerialization
    private transient Presentable presentable; //Not serializable
    /**
     * Serialized with the shape; once setDescriptors has run it is not null, because null input is
     * replaced by the empty array.
     */
    private ModelElementDescriptorUtils[] descriptors;

    /**
     * Cache of the last exported value of each descriptor at the same positions; it is non-null
     * only after initialize, which is exactly what isInitialized tests.
     */
    private transient Object[] values;

    ShapeModelPrimitives(Presentable presentable) {
        this.presentable = presentable;
    }

    void setDescriptors(ModelElementDescriptorUtils[] descriptors) {
        // Descriptors are frozen once the cache exists, because the cache was sized to the old
        // array and positions would no longer line up.
        if (isInitialized()) {
            throw EngineUtilities.presentableFormattedError(presentable, "Can't modify %s after it is already initialized", new Object[]{getClass().getSimpleName()});
        }
        this.descriptors = descriptors != null ? descriptors : EMPTY_DESCRIPTORS;
    }
    
    ModelElementDescriptorUtils[] getDescriptors() {
        return this.descriptors;
    }

    boolean isInitialized() {
        if (values != null) {
            return true;
        }
        return false;
    }

    void initialize() {
        if (isInitialized()) return;
        // Descriptors must already be set here, since a null array fails on length; all new slots
        // start null, so the first export sees no old value.
        if (descriptors.length == 0) {
            values = EMPTY_VALUES;
        } else {
            values = new Object[descriptors.length];
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        //presentable isn't a part of the serialization process
        in.defaultReadObject();
        // Deserialization leaves presentable null and values null, as both are transient, so the
        // cache is rebuilt empty at the right size.
        initialize();
    }

    @Override
    public boolean contains(double x, double y) {
        // The shape has no geometry of its own, so hit tests never select it.
        return false;
    }

    @Override
    @MireMexInternalAPI
    public void executeUserAction(String userAction) {
        // userAction is "<index>" or "<index> dblclick"; for example "3 dblclick" targets
        // descriptor 3 as a double click, while "3" or "3 click" is a single click. A non-numeric
        // first token throws NumberFormatException.
        String[] parts = userAction.split(" ");
        int index = Integer.parseInt(parts[0]);
        boolean dblClick = parts.length > 1 && parts[1].equals("dblclick");

        for (ModelElementDescriptorUtils descriptor : descriptors) {
            if (descriptor.index == index) {
                if (dblClick) {
                    // Only these four types react to a double click; a double click on any other
                    // type returns without effect.
                    if (descriptor.type == ModelElementTypeUtils.EMBEDDED_AGENT_ICON
                            || descriptor.type == ModelElementTypeUtils.EMBEDDED_POPULATION_ICON
                            || descriptor.type == ModelElementTypeUtils.LINK_TO_CONTAINER
                            || descriptor.type == ModelElementTypeUtils.LINK_TO_AGENTS) {
                        Agent target = null;
                        if (descriptor.type == ModelElementTypeUtils.EMBEDDED_AGENT_ICON
                                || descriptor.type == ModelElementTypeUtils.LINK_TO_CONTAINER) {
                            target = (Agent) descriptor.readValue(presentable);
                        } else if (descriptor.type == ModelElementTypeUtils.EMBEDDED_POPULATION_ICON) {
                            // For a population the first agent is opened; an empty population
                            // leaves target null, so nothing changes.
                            AgentList<?> target2 = (AgentList<?>) descriptor.readValue(presentable);
                            if (target2.size() > 0) {
                                target = target2.get(0);
                            }
                        } else {
                            Object target2 = descriptor.readValue(presentable);
                            // LINK_TO_AGENTS holds either a single link or a collection of links;
                            // for a collection the first connected agent is used if there is one.
                            if (target2 instanceof LinkToAgent) {
                                target = ((LinkToAgent) target2).getConnectedAgent();
                            } else {
                                LinkToAgentCollection target3 = (LinkToAgentCollection) target2;
                                if (target3.size() > 0) {
                                    target = target3.getConnectedAgent(0);
                                }
                            }
                        }
                        if (target != null) {
                            // Switches the experiment host to present the chosen agent.
                            presentable.getExperimentHost().setPresentable(target);
                        }
                    }
                } else {
                    double x, y;
                    // A single click places an inspect window at the element's static position,
                    // shifted per type: a FLOW at x=100, y=50 with valve-pos "10,-5" ends at 110,
                    // 45, and a TRAFFIC_LIGHT is shifted by 20 and 10.
                    x = Double.parseDouble(descriptor.findStaticData("x"));
                    y = Double.parseDouble(descriptor.findStaticData("y"));
                    switch (descriptor.type) {
                        case FLOW:
                            String[] valveCoord = descriptor.findStaticData("valve-pos").split(",");
                            x += Double.parseDouble(valveCoord[0]);
                            y += Double.parseDouble(valveCoord[1]);
                            break;
                        case TRAFFIC_LIGHT:
                            x += 20;
                            y += 10;
                            break;
                        default:
                            break;
                    }

                    presentable.getModelElementsShape().addInspect(x, y, descriptor.name);
                }
                // Only the first descriptor with a matching index is handled.
                return;
            }
        }

        // Reached when no descriptor has the index, including when the descriptor list is empty.
        throw new RuntimeException("The model primitive with index " + index + " could not be found");
    }

    @Override
    protected String getSVGTag() {
        return "ShapeModelPrimitives";
    }

    @Override
    @MireMexInternalAPI
    public void postSVGShapeSpecificAttributes(List<String> paramNames, List<String> paramValues, boolean isRun) {
        super.postSVGShapeSpecificAttributes(paramNames, paramValues, isRun);
        // Builds one line per descriptor as key:value fields each followed by "|", such as
        // "index:2|type:...|name:f|", then its raw static data; in a run, non-public descriptors
        // are left out, and show-label appears only when it is false.
        StringBuilder staticInfo = new StringBuilder();
        for (ModelElementDescriptorUtils descriptor : descriptors) {
            if (isRun && !descriptor.isPublic) {
                continue;
            }
            staticInfo.append("index:").append(descriptor.index).append("|");
            staticInfo.append("type:").append(descriptor.type).append("|");
            staticInfo.append("name:").append(descriptor.name).append("|");
            if (!descriptor.showLabel) {
                staticInfo.append("show-label:").append(false).append("|");
            }
            //Concrete static data appending
            staticInfo.append(descriptor.staticData);
            staticInfo.append("\n");
        }
        DefaultStyles.addAttribute(paramNames, paramValues, "static-info", staticInfo.toString());
    }

    @Override
    protected void collectSVGAttributes(List<String> paramNames, List<String> paramValues, boolean isRun) {
        // The geometry flag is read before the superclass call and then passed as the update flag
        // to each descriptor.
        boolean update = isDirty(DefaultStyles.GEOMETRY_CHANGED);
        super.collectSVGAttributes(paramNames, paramValues, isRun);

        for (int i = 0; i < descriptors.length; i++) {
            ModelElementDescriptorUtils descriptor = descriptors[i];
            if (isRun && !descriptor.isPublic) {
                continue;
            }
            // The cache is read by array position here but written by descriptor.index in
            // storeValue, so each descriptor's index must equal its position in the array.
            Object oldValue = values[i];
            descriptor.appendUpdate(presentable, oldValue, paramNames, paramValues, this::storeValue, update);
        }
    }

    private void storeValue(ModelElementDescriptorUtils descriptor, Object newValue) {
        // Called back by appendUpdate with the value just exported, so the next export compares
        // against it.
        values[descriptor.index] = newValue;
    }

}
