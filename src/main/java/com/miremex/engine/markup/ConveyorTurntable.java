/*
 * Models a conveyor turntable that hands its speeds, the agents it carries, edge events, failure
 * handling and priority recalculation to a material-library descriptor linked back to it by
 * setMarkup. Because isTakeSpeedOfConnectedConveyors is false, the inherited transitions from each
 * connected conveyor to the table's position run at the descriptor's speed. After initialization,
 * postInitialize sizes a drawing radius from the widest connected conveyor. collectSvgAttributes
 * writes that radius and the outline when the shape is dirty. The obstacle flag can only change
 * before initialization, and getLevel resolves the level through the level field when one is set.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IConveyorTurntableDescriptor;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

public class ConveyorTurntable<T extends Agent>
    extends ConveyorTransitionalNode<T>
    implements IConveyorTurntableDescriptor<T>
{
    private static final long serialVersionUID = 5909152720490714383L;

    /**
     * Owns the turntable's state; built by the factory in the no-argument and three-argument
     * constructors and passed in by the full one.
     */
    private IConveyorTurntableDescriptor<T> descriptor;

    /**
     * False unless given to the full constructor or set with setObstacle before initialization.
     */
    private boolean obstacle;

    /**
     * Written only in postInitialize and read only when SVG attributes are collected.
     */
    @Deprecated
    private double radius = 0.;

    @SuppressWarnings("unused")
    public ConveyorTurntable() {
        super();
        // Calling setMarkup right after creation ties the new descriptor to this turntable before
        // any call reaches it.
        descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorTurntableDescriptor.class);
        descriptor.setMarkup(this);
    }

    /**
     * The constructor is intended for internal use only.
     * @param owner owner of the object, can be null.
     * @param drawMode 2d, 3d, or False indicating no graphics.
     * @param visible whether this element is visible.
     * @noinspection DeprecatedIsStillUsed, unused
     */
    @Deprecated
    public ConveyorTurntable(Agent owner, ShapeDrawMode drawMode, boolean visible)
    {
        super(owner, drawMode, visible);
        descriptor = IMaterialLibraryDescriptorFactory.create(IConveyorTurntableDescriptor.class);
        descriptor.setMarkup(this);
    }

    /**
     * The constructor is intended for internal use only.
     * @param owner owner of the object, can be null.
     * @param drawMode 2d, 3d, or False indicating no graphics.
     * @param visible whether this element is visible.
     * @param connections connections to nodes and paths.
     */
    @SafeVarargs
    @MireMexInternalCodegenAPI
    public ConveyorTurntable(
        Agent owner,
        ShapeDrawMode drawMode,
        boolean visible,
        boolean obstacle,
        double x,
        double y,
        double rotation,
        Paint fillTexture,
        Paint fillColor,
        IConveyorTurntableDescriptor<T> descriptor,
        PathEnd<ConveyorPath<?>>... connections)
    {
        super(owner, drawMode, visible, x, y, rotation, fillTexture, fillColor, connections);
        this.descriptor = descriptor;
        // The supplied descriptor is bound without a null check, so callers must pass one.
        this.descriptor.setMarkup(this);
        this.obstacle = obstacle;
    }

    @MireMexInternalAPI
    public IConveyorTurntableDescriptor<T> getLibraryDescriptor() {
        return descriptor;
    }

    @Override
    void doInitialize() {
        super.doInitialize();
    }

    @Override
    @MireMexInternalAPI
    public void postInitialize()
    {
        super.postInitialize();
        // Takes the widest connected line width, scales it by 1.6 and halves it. Example: widths 2
        // and 3 give 1.6 * 3 / 2 = 2.4. With no connections the radius is left unchanged.
        getConnections().stream()
                .mapToDouble(ConveyorPath::getLineWidth)
                .max()
                .ifPresent(v -> radius = 1.6 * v / 2.);
    }

    @MireMexInternalAPI
    @Override
    public boolean isTakeSpeedOfConnectedConveyors() {
        // False, so every transition gets the descriptor's speed instead of its conveyor's maximum
        // speed.
        return false;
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

    /**
     * Edge events from conveyors, and those passed on from transitions, all reach the descriptor
     * here.
     */
    @Override
    public void onLeadingEdgeEnter(T agent) {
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
        // The recalculation itself is done by the descriptor.
        descriptor.recalculatePriorities();
    }

    @Override
    public Level getLevel() {
        // Returns null when the level field is unset, otherwise the level it refers to.
        return level == null ? null : level.getLevel();
    }

    public boolean isObstacle() {
        return obstacle;
    }

    public void setObstacle(boolean obstacle) {
        // checkNotInitialized refuses the change once the turntable is initialized.
        checkNotInitialized();
        this.obstacle = obstacle;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupConveyorTurntable";
    }

    @Override
    protected void collectSvgAttributes(List<String> keys, List<String> values) {
        super.collectSvgAttributes(keys, values);
        // Nothing shape-related is written unless DIRTY_SHAPE is set.
        if (hasSvgFlags(DefaultStyles.DIRTY_SHAPE)) {
            DefaultStyles.addParam(keys, values, "radius", radius);
            // Segments are built on first need and kept for later calls.
            if (segments == null) {
                segments = new ArrayList<>();
                buildSegments(segments);
            }
            DefaultStyles.addParam(keys, values, "area", MarkupSegmentOps.toSvgPath(segments));
            // The same segments feed both the 2D SVG path under "area" and the 3D string under
            // "3d-area".
            DefaultStyles.addParam(keys, values, "3d-area", MarkupSegmentOps.toSegmentsString(segments));
        }
    }
}
