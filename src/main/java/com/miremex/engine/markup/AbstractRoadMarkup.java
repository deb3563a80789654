package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;

/**
 * Abstract base class for markup elements that belong to a specific road {@link RoadNetwork}.
 * {@link #contains(double, double)} always returns false for objects of this class.
 * It holds the road network and provides {@link #getLevel()}, {@link #getAggregator()},
 * {@link #getRoadNetwork()} and {@link #setRoadNetwork(RoadNetwork)}.
 */
@MireMexInternalAPI
abstract public class AbstractRoadMarkup extends MarkupShape {

    @Deprecated
    @SuppressWarnings("unused")
    boolean debugInfoVisible;

    private static final long serialVersionUID = 5144914491786665566L;

    @Deprecated
    public void setDebugInfoVisible(boolean debugInfoVisible) {
        this.debugInfoVisible = debugInfoVisible;
    }

    public AbstractRoadMarkup() {
    }

    public AbstractRoadMarkup(Agent agent, ShapeDrawMode drawMode, boolean layoutVisible) {
        super(agent, drawMode, layoutVisible);
    }

    /**
     * Assigns road network that owns given markup element. Attempts to assign a different road network
     * afterwards end up with runtime error.
     *
     * @param roadNetwork given road network.
     */
    public void setRoadNetwork(RoadNetwork roadNetwork) {
        // Assignment goes through checkInitialized first, as every setter in this hierarchy does.
        checkInitialized();
        if (roadNetwork == null)
            throw formatError(Messages.NULL_PARAMETER, "roadNetwork");
        // Assigning the same network again is accepted and changes nothing. A different network
        // raises an error naming both networks.
        if (this.roadNetwork != null && this.roadNetwork != roadNetwork)
            throw formatError("Can't add markup element to two different networks: %s, %s", //
                this.roadNetwork.getName(), roadNetwork.getName());
        this.roadNetwork = roadNetwork;
    }

    public RoadNetwork getRoadNetwork() {
        return roadNetwork;
    }

    /**
     * Returns network's level.
     */
    @Override
    public Level getLevel() {
        // This is null until a network is assigned, so callers of getLevel must allow for null.
        return roadNetwork == null ? null : roadNetwork.getLevel();
    }

    @Override
    protected AbstractMarkupAggregator<?> getAggregator() {
        // The owning road network doubles as the aggregator, so this is null before
        // setRoadNetwork.
        return roadNetwork;
    }

    /**
     * Road network the element belongs to. It cannot be assigned in constructor, but through {@link AbstractRoadMarkup#setRoadNetwork} method only.
     */
    @MireMexCustomSerialization
    protected transient RoadNetwork roadNetwork;

    /**
     * Returns whether this element can still be changed: it has not been initialized.
     */
    protected boolean isModifiable() {
        return !initialized;
    }

    @Override
    public boolean contains(double x, double y) {
        // Road markup never reports a point hit, whatever the coordinates.
        return false;
    }

    @Override
    protected void collectSvgAttributes(List<String> attributeNames, List<String> attributeParts) {
        super.collectSvgAttributes(attributeNames, attributeParts);
        // The z attribute goes out only with a geometry change and carries the level's outside z
        // alone.
        if (hasSvgFlags(DefaultStyles.GEOMETRY))
            DefaultStyles.addAttribute(attributeNames, attributeParts, "3d-z", getOutsideLevelZ());
    }
}
