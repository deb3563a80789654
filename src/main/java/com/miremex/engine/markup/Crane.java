/*
 * Abstract base for cranes placed on a level. It keeps an x, y, z position and turns each change
 * into a dirty flag, which collectSvgAttributes later reads to emit the 2D position and the 3D
 * height. Subclasses supply the hook, readiness, loading callbacks, statistics and failure
 * behaviour.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IMaterialFallible;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;

public abstract class Crane<T extends Agent> extends AbstractLevelMarkup implements IMaterialFallible {

    private static final long serialVersionUID = 5859330337523215561L;

    /**
     * Position fields start at 0 and change only through the setters, which raise dirty flags.
     */
    private double x;
    private double y;
    private double z;

    @SuppressWarnings("unused")
    protected Crane() { }

    protected Crane(Agent owner, ShapeDrawMode drawMode, boolean visible) {
        super(owner, drawMode, visible);
    }

    @MireMexInternalAPI
    public void notifyDirtyState() {
        // Marks the state part of the drawing dirty; the position flags are raised by the setters
        // instead.
        addSvgFlags(DefaultStyles.DIRTY_STATE);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Returns hook point at initial state
     * @return hook position
     */
    public abstract Point getInitialHookPoint();

    /**
     * Returns hook point at initial state
     * @param units length units in which coordinate of point needed
     * @return hook position
     */
    public abstract Point getInitialHookPoint(LengthUnits units);

    public double getZ() {
        return z;
    }

    public Point getXYZ()
    {
        return new Point(x, y, z);
    }

    public void setX(final double x) {
        // An unchanged value leaves the flags alone. NaN never equals itself, so setting NaN
        // always raises the flag.
        if (x == this.x) {
            return;
        }
        this.x = x;
        addSvgFlags(DefaultStyles.DIRTY_POSITION);
    }

    public void setY(final double y) {
        if (y == this.y) {
            return;
        }
        this.y = y;
        addSvgFlags(DefaultStyles.DIRTY_POSITION);
    }

    public void setZ(final double z) {
        if (this.z == z) {
            return;
        }
        this.z = z;
        // Height has its own flag, separate from the one shared by x and y.
        addSvgFlags(DefaultStyles.DIRTY_Z);
    }

    public void setXYZ(final Point point) {
        // Each coordinate goes through its own setter, so only the ones that change raise a flag.
        setX(point.getX());
        setY(point.getY());
        setZ(point.getZ());
    }

    @Override
    public abstract void fail();

    @Override
    public abstract void repair();

    @Override
    public abstract void onFailed();

    @Override
    public abstract void onRepaired();

    @Override
    public abstract boolean isFailed();

    protected double getRotation() {
        // Zero unless a subclass overrides it; collectSvgAttributes passes it along with x and y.
        return 0.0;
    }

    /**
     * Returns whether the crane is ready.
     * @return true if the crane is ready.
     */
    public abstract boolean isReady();

    public abstract double getUtilization();

    public abstract void resetStats();

    public abstract void onLoading(T agent);

    public abstract void onUnloading(T agent);

    public abstract Position getAbsoluteHookPosition();

    public abstract double getCraneHeight();

    public abstract double getCraneHeight(LengthUnits units);

    @MireMexInternalAPI
    public abstract double getStatisticsStartTime();

    @Override
    protected void collectSvgAttributes(List<String> keys, List<String> values)
    {
        super.collectSvgAttributes(keys, values);
        if (hasSvgFlags(DefaultStyles.DIRTY_POSITION)) {
            DefaultStyles.addPosition(keys, values, getX(), getY(), getRotation());
        }
        if (hasSvgFlags(DefaultStyles.DIRTY_Z)) {
            // Example: a level lying at 10 outside and a z of 2 give a 3d-z of 12.
            DefaultStyles.addParam(keys, values, "3d-z", getOutsideLevelZ() + getZ());
        }
    }
}
