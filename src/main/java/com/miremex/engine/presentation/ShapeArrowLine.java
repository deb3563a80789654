package com.miremex.engine.presentation;

import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Paint;
import java.util.List;

/**
 * Represents a drawable line with arrows at both ends.
 */
public class ShapeArrowLine extends ShapeLine {

    private static final long serialVersionUID = -5115827121865950561L;

    /**
     * Specify arrow properties for both sides. Lazily initialized.
     *
     * @see #setBeginArrowStyle(LineArrowStyle)
     * @see #setBeginArrowOffset(double)
     * @see #setBeginArrowLength(double)
     * @see #setBeginArrowWidth(double)
     * @see #setEndArrowStyle(LineArrowStyle)
     * @see #setEndArrowOffset(double)
     * @see #setEndArrowLength(double)
     * @see #setEndArrowWidth(double)
     */
    protected LineArrowProperties arrowSettings = LineArrowProperties.EMPTY;

    /**
     * This leaves arrowSettings on the shared EMPTY instance. The getters read from it without
     * allocating, and the first setter call gives this line its own instance.
     */
    public ShapeArrowLine() {
    }

    /**
     * Constructs an arrow line shape.
     *
     * @param mode            Drawing mode
     * @param publicAccess    Indicates whether the shape is public
     * @param x               X-coordinate of the starting point before any transformation
     * @param y               Y-coordinate of the starting point before any transformation
     * @param rotation        Rotation around the Z axis
     * @param strokePaint     Color to be used for borders of the shape
     * @param lengthX         Arrow line length by the X-axis before any transformation
     * @param lengthY         Arrow line length by the Y-axis before any transformation
     * @param lengthZ         Arrow line length by the Z-axis before any transformation
     * @param lineWidth       Line width of the drawn arrow line
     * @param height          Height of the arrow line in 3D
     * @param lineStyle       Line style of the drawn arrow line
     * @param startPattern    Start arrow style of the arrow line
     * @param startOffset     Relative starting position of a start arrow
     * @param startArrowLen   Length of a start arrow
     * @param startArrowWidth Width of a start arrow
     * @param endPattern      End arrow style of the arrow line
     * @param endOffset       Relative end position of an end arrow
     * @param endArrowLen     Length of an end arrow
     * @param endArrowWidth   Width of an end arrow
     */
    public ShapeArrowLine(
            ShapeDrawMode mode,
            boolean publicAccess,
            double x,
            double y,
            double rotation,
            Paint strokePaint,
            double lengthX,
            double lengthY,
            double lengthZ,
            double lineWidth,
            double height,
            LineStyle lineStyle,
            LineArrowStyle startPattern,
            double startOffset,
            double startArrowLen,
            double startArrowWidth,
            LineArrowStyle endPattern,
            double endOffset,
            double endArrowLen,
            double endArrowWidth) {
        super(mode, publicAccess, x, y, rotation, strokePaint, lengthX, lengthY, lengthZ, lineWidth, height, lineStyle);
        // This gives the line its own settings from the start, so setters never need to replace
        // them. The double arguments are narrowed to float, which is also what the getters return,
        // so values beyond float precision come back rounded.
        this.arrowSettings = new LineArrowProperties(this,
                startPattern, (float) startOffset, (float) startArrowLen, (float) startArrowWidth,
                endPattern, (float) endOffset, (float) endArrowLen, (float) endArrowWidth);
    }

    // BEGIN of arrow properties

    /**
     * Sets the style of the arrow to be drawn at the begin of the line.
     *
     * @param pattern style of the arrow to be drawn at the begin of the line
     */
    @Override
    public void setBeginArrowStyle(LineArrowStyle pattern) {
        // Every setter must call this before mutating. Lines built with the no-argument
        // constructor all reference the one static EMPTY object, and writing into it would change
        // the arrows of every such line.
        ensureOwnArrowSettings();
        arrowSettings.setStartArrow(pattern);
    }

    /**
     * Sets the offset that will be used as a relative starting position of
     * an arrow at begin of the line to be drawn.
     *
     * @param startOffset offset of the begin arrow.
     * @see #setBeginArrowWidth(double)
     */
    @Override
    public void setBeginArrowOffset(double startOffset) {
        ensureOwnArrowSettings();
        arrowSettings.setStartOffset(startOffset);
    }

    /**
     * Sets the length of the begin arrow.
     *
     * @param len length of the begin arrow
     */
    @Override
    public void setBeginArrowLength(double len) {
        ensureOwnArrowSettings();
        arrowSettings.setStartArrowLength(len);
    }

    /**
     * Sets the width of the begin arrow.
     *
     * @param width width of the begin arrow
     */
    @Override
    public void setBeginArrowWidth(double width) {
        ensureOwnArrowSettings();
        arrowSettings.setStartArrowWidth(width);
    }

    /**
     * Sets the style of the arrow to be drawn at the end of the line.
     *
     * @param pattern style of the arrow to be drawn at the end of the line
     */
    @Override
    public void setEndArrowStyle(LineArrowStyle pattern) {
        ensureOwnArrowSettings();
        arrowSettings.setEndArrow(pattern);
    }

    /**
     * Sets the offset that will be used as a relative starting position of
     * an arrow at the end of the line to be drawn.
     *
     * @param endOffset offset of the end arrow.
     * @see #setEndArrowWidth(double)
     */
    @Override
    public void setEndArrowOffset(double endOffset) {
        ensureOwnArrowSettings();
        arrowSettings.setEndOffset(endOffset);
    }

    /**
     * Sets the length of the arrow to be drawn at the end of the line.
     *
     * @param len length of the end arrow
     */
    @Override
    public void setEndArrowLength(double len) {
        ensureOwnArrowSettings();
        arrowSettings.setEndArrowLength(len);
    }

    /**
     * Sets the width of the end arrow.
     *
     * @param width width of the end arrow
     */
    @Override
    public void setEndArrowWidth(double width) {
        ensureOwnArrowSettings();
        arrowSettings.setEndArrowWidth(width);
    }

    /**
     * This is an identity check, not equals. Only the shared EMPTY instance is replaced, so a line
     * keeps its own settings object once it has one, even if its values match the defaults.
     */
    private void ensureOwnArrowSettings() {
        if (arrowSettings == LineArrowProperties.EMPTY) {
            arrowSettings = new LineArrowProperties(this);
        }
    }

    /**
     * Obtains the style of begin arrow for this line.
     *
     * @return the style of the arrow to be drawn at the begin of the line
     */
    @Override
    public LineArrowStyle getBeginArrowStyle() {
        // Getters never allocate. On a line without its own settings they report the values held
        // by EMPTY.
        return arrowSettings.startArrow;
    }

    /**
     * Obtains the begin arrow offset for this line.
     *
     * @return the offset that will be used as a relative starting position of
     * an arrow at the begin of the line to be drawn
     * @see #getBeginArrowWidth()
     */
    @Override
    public float getBeginArrowOffset() {
        return arrowSettings.startOffset;
    }

    /**
     * Obtains the length of the begin arrow.
     *
     * @return the length of the begin arrow
     */
    @Override
    public float getBeginArrowLength() {
        return arrowSettings.startArrowLength;
    }

    /**
     * Obtains the width of the begin arrow.
     *
     * @return the width of the begin arrow
     */
    @Override
    public float getBeginArrowWidth() {
        return arrowSettings.startArrowWidth;
    }

    /**
     * Obtains the style of an end arrow.
     *
     * @return the style of the arrow to be drawn at the end of the line
     */
    @Override
    public LineArrowStyle getEndArrowStyle() {
        return arrowSettings.endArrow;
    }

    /**
     * Obtains the offset that will be used as a relative starting position of
     * an arrow at the end of the line to be drawn.
     *
     * @return the offset that will be used as a relative starting position of
     * an arrow at the end of the line to be drawn
     * @see #getEndArrowWidth()
     */
    @Override
    public float getEndArrowOffset() {
        return arrowSettings.endOffset;
    }

    /**
     * Obtains the length of the end arrow.
     *
     * @return the length of the end arrow
     */
    @Override
    public float getEndArrowLength() {
        return arrowSettings.endArrowLength;
    }

    /**
     * Obtains the width of the end arrow.
     *
     * @return the width of the end arrow
     */
    @Override
    public float getEndArrowWidth() {
        return arrowSettings.endArrowWidth;
    }

    // END of arrow properties

    @Override
    protected String getSVGTag() {
        return "ShapeArrowLine";
    }

    @Override
    protected void collectSVGAttributes(List<String> names, List<String> values, boolean isRun) {
        // Base attributes are collected first, so the arrow attribute follows them in the lists.
        super.collectSVGAttributes(names, values, isRun);

        // Arrow settings are sent only when marked dirty. The value is eight colon-separated
        // fields: begin style, offset, length and width, then the same four for the end. The
        // styles enter through string concatenation, so their text form is part of the format, and
        // the field order must be kept.
        if (isDirty(DefaultStyles.DIRTY_ARROW)) {
            DefaultStyles.addAttribute(names, values, "arrow-settings",
                    arrowSettings.startArrow + ":" +
                            SVGUtils.svgNumberFormat(arrowSettings.startOffset) + ":" +
                            SVGUtils.svgNumberFormat(arrowSettings.startArrowLength) + ":" +
                            SVGUtils.svgNumberFormat(arrowSettings.startArrowWidth) + ":" +
                            arrowSettings.endArrow + ":" +
                            SVGUtils.svgNumberFormat(arrowSettings.endOffset) + ":" +
                            SVGUtils.svgNumberFormat(arrowSettings.endArrowLength) + ":" +
                            SVGUtils.svgNumberFormat(arrowSettings.endArrowWidth));
        }
    }
}
