/*
 * Holds the start and end arrow settings of a line (style, offset, length and width) for an owning
 * 3D shape. Each setter stores a new value and tells the owner that all of its SVG commands
 * changed, but only when the stored value actually differs, so a repeated equal set causes no
 * redraw work. EMPTY is a shared instance with no owner, and deserializing it resolves back to
 * that same object.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.internal.presentation.UpdateFlag;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Properties of the line arrows of a shape.
 */
class LineArrowProperties implements Serializable {

    private static final long serialVersionUID = 3476826837441223466L;

    /**
     * The owner is null, so this instance can only be read; a setter that changes a value would
     * dereference the null owner.
     */
    public static final LineArrowProperties EMPTY = new LineArrowProperties(null) {
        private static final long serialVersionUID = -77352516781398932L;

        // Replaces each deserialized copy with the shared constant, so identity checks against
        // EMPTY still hold after serialization.
        protected Object readResolve() throws ObjectStreamException {
            return LineArrowProperties.EMPTY;
        }
    };

    /**
     * Reference to the shape which defines this style. All set methods that change a value invoke
     * {@link Shape3D#markDirty(UpdateFlag)} on it.
     */
    private final Shape3D owner;

    /**
     * Defaults for a new instance: no arrows, zero offsets, length 6 and width 4 at both ends.
     */
    LineArrowStyle startArrow = LineArrowStyle.ARROW_NONE;
    float startOffset = 0.0f;
    float startArrowLength = 6.0f;
    float startArrowWidth = 4.0f;
    LineArrowStyle endArrow = LineArrowStyle.ARROW_NONE;
    float endOffset = 0.0f;
    float endArrowLength = 6.0f;
    float endArrowWidth = 4.0f;

    /**
     * Starts from the field defaults, and the owner is the shape notified on every change.
     */
    LineArrowProperties(Shape3D owner) {
        this.owner = owner;
    }

    /**
     * Stores every value as given, without validation and without marking the owner dirty.
     */
    public LineArrowProperties(Shape3D owner, LineArrowStyle startArrow, float startOffset, float startArrowLength,
            float startArrowWidth, LineArrowStyle endArrow, float endOffset, float endArrowLength, float endArrowWidth) {
        this.owner = owner;
        this.startArrow = startArrow;
        this.startOffset = startOffset;
        this.startArrowLength = startArrowLength;
        this.startArrowWidth = startArrowWidth;
        this.endArrow = endArrow;
        this.endOffset = endOffset;
        this.endArrowLength = endArrowLength;
        this.endArrowWidth = endArrowWidth;
    }

    void setStartArrow(LineArrowStyle startArrow) {
        // Styles are compared by identity, so setting the current style again returns early.
        if (startArrow == this.startArrow) {
            return;
        }
        this.startArrow = startArrow;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
    
    void setStartOffset(double startOffset) {
        // The value is narrowed to float before the comparison, so a change below float precision
        // counts as no change; for example 0.0000000001 narrows to the float nearest it, which
        // differs from 0.0f, while 6.0000000001 narrows to 6.0f and equals a stored 6.0f. NaN
        // never compares equal, so setting NaN marks the owner dirty every time.
        float newValue = (float) startOffset;
        if (newValue == this.startOffset) {
            return;
        }
        this.startOffset = newValue;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
    
    void setStartArrowLength(double startArrowLength) {
        float newValue = (float) startArrowLength;
        if (newValue == this.startArrowLength) {
            return;
        }
        this.startArrowLength = newValue;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
    
    void setStartArrowWidth(double startArrowWidth) {
        float newValue = (float) startArrowWidth;
        if (newValue == this.startArrowWidth) {
            return;
        }
        this.startArrowWidth = newValue;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
    
    void setEndArrow(LineArrowStyle endArrow) {
        if (endArrow == this.endArrow) {
            return;
        }
        this.endArrow = endArrow;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
    
    void setEndOffset(double endOffset) {
        float newValue = (float) endOffset;
        if (newValue == this.endOffset) {
            return;
        }
        this.endOffset = newValue;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
    
    void setEndArrowLength(double endArrowLength) {
        float newValue = (float) endArrowLength;
        if (newValue == this.endArrowLength) {
            return;
        }
        this.endArrowLength = newValue;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
    
    void setEndArrowWidth(double endArrowWidth) {
        float newValue = (float) endArrowWidth;
        if (newValue == this.endArrowWidth) {
            return;
        }
        this.endArrowWidth = newValue;
        owner.markDirty(UpdateFlag.SET_SVG_COMMAND_ALL_CHANGED_DISCARDED);
    }
}
