/*
 * Keeps a z coordinate and a z scale on top of the 2D state that Shape holds, and writes them out
 * as SVG attributes. Each setter returns without effect when the value is unchanged; otherwise it
 * stores the value and marks the matching property dirty. collectSVGAttributes first lets Shape
 * write its attributes, then adds "3d-z" and "3d-scale-z" only for the properties still marked
 * dirty. The draw mode can be set once, and it is fixed to 2D3D the first time it is read without
 * having been set.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Locatable3D;
import com.miremex.engine.Point;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.markup.Level;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Base for shapes with a z coordinate and a z scale. Setters return early on unchanged values, so
 * markDirty only fires on real changes, and that decides which SVG attributes are written.
 */
public abstract class Shape3D extends Shape implements Locatable3D {
    private static final long serialVersionUID = 4493125264601150858L;

    static final ShapeDrawMode DRAW_MODE_2D = ShapeDrawMode.SHAPE_DRAW_2D;

    static final ShapeDrawMode DRAW_MODE_2D3D = ShapeDrawMode.SHAPE_DRAW_2D3D;

    // returned by getDrawMode() while no draw mode has been set
    static final ShapeDrawMode DEFAULT_DRAW_MODE = ShapeDrawMode.SHAPE_DRAW_2D3D;
    /**
     * Null means "not chosen yet"; once a mode is stored, it can only be confirmed, never changed.
     */
    private ShapeDrawMode drawMode = null;

    static final double DEFAULT_Z_PLACEHOLDER = 0;
    static final double DEFAULT_OFFSET = 0;
    static final double DEFAULT_ANGLE = 0;

    protected double z = 0;
    protected double scaleZ = 1;

    @MireMexCustomProposalPriority(value = -1)
    public static final String UNKNOWN_NAME = Messages.UNKNOWN_NAME;

    /**
     * Null throws, the same mode again is a no-op, and a different mode after one is stored throws
     * a conflict error that names both modes and the shape.
     */
    public void setDrawMode(ShapeDrawMode drawMode) {
        if (drawMode == null)
            throw new RuntimeException(SharedUtils.formatSafe(Messages.SET_DRAW_MODE_NULL, "drawMode"));
        if (drawMode == this.drawMode)
            return;
        if (this.drawMode != null)
            throw new RuntimeException(SharedUtils.formatSafe(Messages.SET_DRAW_MODE_CONFLICT, this.drawMode, drawMode, getName()));
        this.drawMode = drawMode;

    }

    @Override
    @MireMexCustomProposalPriority(value = -100)
    public ShapeDrawMode getDrawMode() {
        // The default is written into the field, so once getDrawMode has been called, a later
        // setDrawMode with any mode other than 2D3D throws.
        if(drawMode == null){
            this.drawMode = DEFAULT_DRAW_MODE;
        }
        return drawMode;
    }

    public void setZ(double newZ) {
        if (z == newZ) return;
        z = newZ;
        markDirty(DefaultStyles.PROPERTY_Z);
    }

    @Override
    public double getZ() {
        return z;
    }

    /**
     * Adds the level's z only when the shape sits directly in a ShapeTopLevelPresentationGroup.
     * For example, level z 10 and shape z 2 give 12 there, but 2 in any other group or with no
     * level.
     */
    double getZWithLevel() {
        Level level = getLevel();
        if (level == null || !(getGroup() instanceof ShapeTopLevelPresentationGroup)) return getZ();
        return level.getZ() + getZ();
    }

    @Override
    public double getZOffset() {
        return 0;
    }

    @Override
    public void setPos(double x, double y) {
        // Skips super.setPos entirely when neither coordinate differs.
        if (this.x == x && this.y == y) return;
        super.setPos(x, y);
    }

    public void setPos(double x, double y, double z) {
        // The z dirty mark comes after the single equality check, so moving only x or y still
        // marks PROPERTY_Z dirty.
        if (this.x == x && this.y == y && this.z == z) return;
        super.setPos(x, y);
        this.z = z;
        markDirty(DefaultStyles.PROPERTY_Z);
    }

    @Override
    public void setPos(Point pos) {
        // A Point carries z, so this overload also moves the shape in z.
        setPos(pos.x, pos.y, pos.z);
    }

    @Override
    public void setRotation(double newRotation) {
        if (rotation == newRotation) return;
        super.setRotation(newRotation);
    }

    public void setScaleZ(double scaleZ) {
        if (this.scaleZ == scaleZ) return;
        this.scaleZ = scaleZ;
        markDirty(DefaultStyles.PROPERTY_SCALE_Z);
    }

    public double getScaleZ() {
        return scaleZ;
    }

    public void setScale(double scaleX, double scaleY, double scaleZ) {
        // PROPERTY_SCALE_Z is marked whenever any of the three scales differs, even when scaleZ
        // itself is unchanged.
        if (this.scaleX == scaleX && this.scaleY == scaleY && this.scaleZ == scaleZ) return;
        super.setScale(scaleX, scaleY);
        this.scaleZ = scaleZ;
        markDirty(DefaultStyles.PROPERTY_SCALE_Z);
    }

    @Override
    public void setScale(double scale) {
        // A uniform 2D scale also sets the z scale, so setScale(2) gives scaleZ 2.
        setScale(scale, scale, scale);
    }

    @Override
    protected boolean isDrawable(boolean checkPublic) {
        // A zero z scale hides the shape even when the 2D scales are non-zero.
        return super.isDrawable(checkPublic) && scaleZ != 0;
    }

    @Override
    @MireMexLegacyAPI
    @MireMexCustomProposalPriority(value = -2)
    public boolean canHandleClick(boolean checkPublic) {
        // Clicks are accepted only in modes that include a 2D part; calling getDrawMode here can
        // fix the default mode.
        if (getDrawMode().has2D() && super.canHandleClick(checkPublic)) return true;
        return false;
    }

    boolean canUpdate(boolean force) {
        // Returns false only for a forced update on a shape without public access.
        if (!publicAccess && force) return false;
        return true;
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    void requireNot2D() {
        if (getDrawMode() == ShapeDrawMode.SHAPE_DRAW_2D) {
            throw EngineUtilities.formatRuntimeError(Messages.REQUIRE_NOT_2D, getName());
        }
    }

    void requireNot3D() {
        if (getDrawMode() == ShapeDrawMode.SHAPE_DRAW_3D) {
            throw EngineUtilities.formatRuntimeError(Messages.REQUIRE_NOT_3D, getName());
        }
    }

    @Override
    protected void collectSVGAttributes(List<String> keys, List<String> values, boolean isRun) {
        super.collectSVGAttributes(keys, values, isRun);
        postSVG3DAttributes(keys, values);
    }

    /**
     * Attributes are emitted only for dirty properties, so unchanged z values are not rewritten.
     */
    protected void postSVG3DAttributes(List<String> keys, List<String> values) {
        if (isDirty(DefaultStyles.PROPERTY_Z))
            postSVGZAttributes(keys, values);
        if (isDirty(DefaultStyles.PROPERTY_SCALE_Z))
            DefaultStyles.addAttribute(keys, values, "3d-scale-z", getScaleZ());
    }

    protected void postSVGZAttributes(List<String> keys, List<String> values) {
        // The level-adjusted z is written, not the raw field.
        DefaultStyles.addAttribute(keys, values, "3d-z", getZWithLevel());
    }

    /**
     * Returns a new zero-filled array with the same length as arr.
     */
    static final double[] newArrayLike(double[] arr, double[] toSource) {
        return new double[arr.length];
    }

}
