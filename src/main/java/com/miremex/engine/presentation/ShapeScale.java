/*
 * Represents a scale bar owned by an Agent that stores a length and the units to show it in. It
 * cannot be hit by clicks, and its SVG output adds the raw length, the unit, and the length
 * converted through the owner. Setters change state only on a real change and then flag the
 * appearance as dirty for the next render. The owner is transient, so after deserialization
 * restoreOwner must supply it again before getPresentable or SVG export, which both read it.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.util.List;

/** @ignore */
public class ShapeScale extends Shape {

    private static final long serialVersionUID = 6829802999047398715L;

    /**
     * Kept out of default serialization; restoreOwner sets it again.
     */
    @MireMexCustomSerialization
    private transient Agent owner;
    private double length;
    private LengthUnits displayedUnits;

    public ShapeScale(
            Agent owner,
            boolean publicAccess,
            double x,
            double y,
            double angle,
            double length,
            LengthUnits displayedUnits
    ) {
        // Both owner and displayedUnits are required; a null in either throws the engine's
        // NULL_ARGUMENT error here instead of failing later during rendering.
        if (owner == null) {
            throw EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, new Object[]{"owner"});
        }
        this.owner = owner;

        this.publicAccess = publicAccess;

        this.x = x;
        this.y = y;
        this.rotation = angle;

        this.length = length;
        if (displayedUnits == null) {
            throw EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, new Object[]{"displayedUnits"});
        }
        this.displayedUnits = displayedUnits;
    }

    public double getLength() {
        return this.length;
    }

    public void setLength(double length) {
        // Equal values return early so no redraw is requested; NaN never equals itself, so setting
        // NaN always marks the shape dirty.
        if (length == this.length) {
            return;
        }

        this.length = length;
        markDirty(DefaultStyles.DIRTY_APPEARANCE);
    }

    public LengthUnits getDisplayedUnits() {
        return this.displayedUnits;
    }

    public void setDisplayedUnits(LengthUnits unit) {
        if (unit == null) {
            throw EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, new Object[]{"displayedUnits"});
        }
        // Enum identity comparison, so passing the current unit again is a no-op.
        if (unit == this.displayedUnits) {
            return;
        }

        this.displayedUnits = unit;
        markDirty(DefaultStyles.DIRTY_APPEARANCE);
    }

    public Agent getOwner() {
        return owner;
    }

    @Override
    public boolean contains(final double x, final double y) {
        return false; // You can't click this shape
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Serialization
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Presentable getPresentable() {
        return owner;
    }

    @Override
    @MireMexInternalCodegenAPI
    @Deprecated
    public void restoreOwner(final Object o) {
        super.restoreOwner(o);
        // Only an Agent becomes the owner; any other object goes to the superclass only and leaves
        // owner unchanged.
        if (o instanceof Agent) {
            this.owner = (Agent)o;
        }
    }


    @Override
    protected String getSVGTag() {
        return "ShapeScale";
    }

    @Override
    public void postSVGShapeSpecificAttributes(final java.util.List<String> keys, final java.util.List<String> values, final boolean isRun) {
        super.postSVGShapeSpecificAttributes(keys, values, isRun);
        DefaultStyles.addAttribute(keys, values, "length", this.length);
        DefaultStyles.addAttribute(keys, values, "units", this.displayedUnits);
        // Requires a non-null owner, since the converted length comes from owner.toLengthUnits
        // applied to the stored length and displayedUnits.
        DefaultStyles.addAttribute(keys, values, "length-in-units", this.owner.toLengthUnits(this.length, this.displayedUnits));
    }
}
