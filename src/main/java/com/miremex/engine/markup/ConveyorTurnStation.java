/*
 * Models a conveyor turn station whose runtime state and behaviour live in a material-library
 * descriptor. Speeds, mode, agent angle and orientation, the agents it holds, edge events and
 * failure all pass straight through to it. Each constructor links the descriptor back to this
 * markup with setMarkup. The inherited transitions use the descriptor's speed rather than the
 * conveyors' speeds. After initialization, postInitialize derives a drawing radius from the
 * narrowest connected conveyor, and collectSvgAttributes writes it with the outline when the shape
 * is marked dirty.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IConveyorTurnStationDescriptor;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

public class ConveyorTurnStation<T extends Agent>
        extends ConveyorTransitionalNode<T>
        implements IConveyorTurnStationDescriptor<T> {

    private static final long serialVersionUID = 7140458125848104819L;

    /**
     * Holds the station's behaviour and state; created by the factory in the first two
     * constructors and supplied by the caller in the last one.
     */
    private IConveyorTurnStationDescriptor<T> descriptor;

    /**
     * False unless set through the full constructor or setObstacle.
     */
    private boolean obstacle;
    /**
     * Stays 0 until postInitialize finds at least one connection.
     */
    private double radius = 0;

    @SuppressWarnings("unused")
    public ConveyorTurnStation() {
        super();
        // The factory builds a descriptor for the interface type, and setMarkup links it back so
        // that its logic can reach this station.
        descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorTurnStationDescriptor.class);
        descriptor.setMarkup(this);
    }

    /**
     * The constructor is intended for internal use only.
     * @param owner owner of the object, can be null.
     * @param drawMode 2d, 3d, or false indicating no graphics.
     * @param visible whether this element is visible.
     * @noinspection DeprecatedIsStillUsed, unused
     */
    @Deprecated
    public ConveyorTurnStation(Agent owner, ShapeDrawMode drawMode, boolean visible) {
        super(owner, drawMode, visible);
        descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorTurnStationDescriptor.class);
        descriptor.setMarkup(this);
    }

    /**
     * The constructor is intended for internal use only.
     * @param owner owner of the object, can be null.
     * @param drawMode 2d, 3d, or false indicating no graphics.
     * @param visible whether this element is visible.
     * @param connections connections to nodes and paths.
     */
    @SafeVarargs
    @MireMexInternalCodegenAPI
    public ConveyorTurnStation(
            Agent owner,
            ShapeDrawMode drawMode,
            boolean visible,
            boolean obstacle,
            double x,
            double y,
            double rotation,
            Paint fillTexture,
            Paint fillColor,
            IConveyorTurnStationDescriptor<T> descriptor,
            PathEnd<ConveyorPath<?>>... connections) {

        super(owner, drawMode, visible, x, y, rotation, fillTexture, fillColor, connections);
        this.descriptor = descriptor;
        // The supplied descriptor is used as is and is dereferenced here, so it must be non-null.
        this.descriptor.setMarkup(this);
        this.obstacle = obstacle;
    }

    @MireMexInternalAPI
    public IConveyorTurnStationDescriptor<T> getLibraryDescriptor() {
        return descriptor;
    }

    @MireMexInternalAPI
    @Override
    public boolean isTakeSpeedOfConnectedConveyors() {
        // Returning false makes buildTransitions give every transition getSpeed, which is the
        // descriptor's speed, instead of each conveyor's maximum speed.
        return false;
    }

    @Override
    void doInitialize() {
        // Adds no work of its own; initialization is left entirely to the parent.
        super.doInitialize();
    }

    @Override
    @MireMexInternalAPI
    public void postInitialize() {
        super.postInitialize();
        // Uses the narrowest connected line width. Example: widths 3 and 5 give (3 - 1) / 2 = 1,
        // while any width below 1 clamps to 0. With no connections the radius keeps its previous
        // value.
        getConnections().stream()
                .mapToDouble(ConveyorPath::getLineWidth)
                .min()
                .ifPresent(v -> radius = Math.max((v - 1) / 2., 0.));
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
    public void setRotationSpeed(double rotationSpeed, RotationSpeedUnits units) {
        descriptor.setRotationSpeed(rotationSpeed, units);
    }

    @Override
    public double getRotationSpeed(RotationSpeedUnits units) {
        return descriptor.getRotationSpeed(units);
    }

    @Override
    public void setMode(ConveyorTurnStationMode mode) {
        // checkNotInitialized refuses a mode change once the station is initialized.
        checkNotInitialized();
        descriptor.setMode(mode);
    }

    @Override
    public ConveyorTurnStationMode getMode() {
        return descriptor.getMode();
    }

    @MireMexInternalCodegenAPI
    @Override
    public double angle(T agent, AngleUnits units) {
        // Both angle and orientation are computed by the descriptor for the given agent.
        return descriptor.angle(agent, units);
    }

    @MireMexInternalCodegenAPI
    @Override
    public AgentOrientation orientation(T agent) {
        return descriptor.orientation(agent);
    }

    @Override
    public int size() {
        return descriptor.size();
    }

    @Override
    public T getAgent(int index) {
        return descriptor.getAgent(index);
    }

    @Override
    public List<T> getAgents() {
        return descriptor.getAgents();
    }

    @Override
    public boolean contains(Agent agent) {
        return descriptor.contains(agent);
    }

    @Override
    public boolean removeAgent(Agent agent) {
        return descriptor.removeAgent(agent);
    }

    @Override
    public void onLeadingEdgeEnter(T agent) {
        // Edge events from conveyors, and from transitions on forward travel, end here and go on
        // to the descriptor.
        descriptor.onLeadingEdgeEnter(agent);
    }

    @Override
    public void onTrailingEdgeEnter(T agent) {
        descriptor.onTrailingEdgeEnter(agent);
    }

    @Override
    public void onLeadingEdgeExit(T agent) {
        descriptor.onLeadingEdgeExit(agent);
    }

    @Override
    public void onTrailingEdgeExit(T agent) {
        descriptor.onTrailingEdgeExit(agent);
    }

    @Override
    public boolean isFailed() {
        return descriptor.isFailed();
    }

    @Override
    public void fail() {
        // The descriptor owns the failure state; fail, repair and their callbacks only relay to
        // it.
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

    public boolean isObstacle() {
        return obstacle;
    }

    public void setObstacle(boolean obstacle) {
        // Refused after initialization, like setMode.
        checkNotInitialized();
        this.obstacle = obstacle;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupConveyorTurnStation";
    }

    @Override
    protected void collectSvgAttributes(List<String> keys, List<String> values) {
        super.collectSvgAttributes(keys, values);
        // Shape attributes are written only while the DIRTY_SHAPE flag is set.
        if (hasSvgFlags(DefaultStyles.DIRTY_SHAPE)) {
            DefaultStyles.addParam(keys, values, "radius", radius);
            // Segments are built on first need and reused by later calls.
            if (segments == null) {
                segments = new ArrayList<>();
                buildSegments(segments);
            }
            // The same segments are written twice: as an SVG path under "area" and as a segment
            // string under "3d-area".
            DefaultStyles.addParam(keys, values, "area", MarkupSegmentOps.toSvgPath(segments));
            DefaultStyles.addParam(keys, values, "3d-area", MarkupSegmentOps.toSegmentsString(segments));
        }
    }

}
