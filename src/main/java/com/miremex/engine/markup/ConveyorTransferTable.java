/*
 * Models a transfer table as a transitional conveyor node whose behaviour lives in a library
 * descriptor. Each constructor creates or receives that descriptor and calls setMarkup(this) on
 * it. Every speed, switching-delay, agent, edge-event, failure and priority method here forwards
 * to the descriptor unchanged. The obstacle flag is kept locally, and changing it invalidates the
 * shape. The outline is built lazily from buildSegments during SVG export.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IConveyorTransferTableDescriptor;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

/**
 * The conveyor as a node with several connected ends.
 *
 * @param <T> the type of agent
 */
public class ConveyorTransferTable<T extends Agent> extends ConveyorTransitionalNode<T> implements IConveyorTransferTableDescriptor<T> {
    private static final long serialVersionUID = 6507512048866457303L;

    /**
     * Holds the table's runtime state. It is set once in a constructor and linked back to this
     * markup.
     */
    private IConveyorTransferTableDescriptor<T> descriptor;

    /**
     * Only stored and read here; setObstacle also invalidates the shape.
     */
    private boolean obstacle;

    public ConveyorTransferTable() {
        super();
        // The factory supplies the descriptor implementation for the interface type.
        descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorTransferTableDescriptor.class);
        descriptor.setMarkup(this);
    }


    @Deprecated
    public ConveyorTransferTable(
            Agent parent,
            ShapeDrawMode drawMode,
            boolean visible
    ) {
        super(parent, drawMode, visible);
        descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorTransferTableDescriptor.class);
        descriptor.setMarkup(this);
    }

    /**
     * The supplied descriptor must be non-null, since setMarkup is called on it at once; the paths
     * are passed to the node superclass.
     */
    @MireMexInternalCodegenAPI
    @SafeVarargs
    public ConveyorTransferTable(
            Agent parent,
            ShapeDrawMode shapeDrawMode,
            boolean visible,
            boolean obstacle,
            double x,
            double y,
            double rotation,
            Paint fillTexture,
            Paint fillColor,
            IConveyorTransferTableDescriptor<T> descriptor,
            PathEnd<ConveyorPath<?>>... paths
    ) {

        super(parent, shapeDrawMode, visible, x, y, rotation, fillTexture, fillColor, paths);
        this.descriptor = descriptor;
        this.descriptor.setMarkup(this);
        this.obstacle = obstacle;
    }

    @Override
    void doInitialize() {
        super.doInitialize();
    }

    @Override
    public boolean isTakeSpeedOfConnectedConveyors() {
        return descriptor.isTakeSpeedOfConnectedConveyors();
    }

    @Override
    public void setTakeSpeedOfConnectedConveyors(boolean takeSpeedOfConnectedConveyors) {
        descriptor.setTakeSpeedOfConnectedConveyors(takeSpeedOfConnectedConveyors);
    }

    @MireMexInternalAPI
    public IConveyorTransferTableDescriptor<T> getLibraryDescriptor() {
        return descriptor;
    }

    @Override
    public double getSpeed(SpeedUnits units) {
        return descriptor.getSpeed(units);
    }

    @Override
    public void setSpeed(double speed, SpeedUnits units) {
        descriptor.setSpeed(speed, units);
    }

    @Override
    public void setSwitchingDelay(double delay, TimeUnits timeUnits) {
        descriptor.setSwitchingDelay(delay, timeUnits);
    }

    @Override
    public double getSwitchingDelay(TimeUnits timeUnits) {
        return descriptor.getSwitchingDelay(timeUnits);
    }

    @Override
    public int size() {
        return descriptor.size();
    }

    /**
     * Agent access reads the descriptor's contents; this class keeps no agent list of its own.
     */
    @Override
    public T getAgent(int i) {
        return descriptor.getAgent(i);
    }

    @Override
    public List<T> getAgents() {
        return descriptor.getAgents();
    }

    @Override
    public boolean contains(Agent obj) {
        return descriptor.contains(obj);
    }

    @Override
    public boolean removeAgent(Agent agent) {
        return descriptor.removeAgent(agent);
    }

    @Override
    public void onLeadingEdgeEnter(T obj) {
        descriptor.onLeadingEdgeEnter(obj);
    }

    @Override
    public void onTrailingEdgeEnter(T obj) {
        descriptor.onTrailingEdgeEnter(obj);
    }

    @Override
    public void onLeadingEdgeExit(T obj) {
        descriptor.onLeadingEdgeExit(obj);
    }

    @Override
    public void onTrailingEdgeExit(T obj) {
        descriptor.onTrailingEdgeExit(obj);
    }

    @Override
    public boolean isFailed() {
        return descriptor.isFailed();
    }

    @Override
    public void fail() {
        descriptor.fail();
    }

    @Override
    public void repair() {
        descriptor.repair();
    }

    @Override
    public void onFailed() {
        descriptor.onFailed();
    }

    @Override
    public void onRepaired() {
        descriptor.onRepaired();
    }

    @Override
    public void recalculatePriorities() {
        descriptor.recalculatePriorities();
    }

    public boolean isObstacle() {
        return obstacle;
    }

    public void setObstacle(boolean obstacle) {
        // The shape is invalidated and the flag changed in the same call, so the next export sees
        // the new value.
        invalidateShape();
        this.obstacle = obstacle;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupConveyorTransferTable";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);

        if (hasSvgFlags(DefaultStyles.SHAPE)) {
            // segments is inherited. A fresh list is filled by buildSegments on first export and
            // reused afterward.
            if (segments == null) {
                segments = new ArrayList<>();
                buildSegments(segments);
            }

            // Emits the outline both as a 2D area path and as a 3D area segment string.
            DefaultStyles.addProperty(names, values, "area", MarkupSegmentOps.toSvgPath(segments));
            DefaultStyles.addProperty(names, values, "3d-area", MarkupSegmentOps.toSegmentsString(segments));
        }
    }
}
