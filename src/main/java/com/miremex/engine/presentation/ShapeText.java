/*
 * Defines a text shape with a color, string, font and alignment that can be drawn in 2D or 3D
 * mode. Each setter ignores a value equal to the current one and otherwise sets one dirty flag.
 * collectSVGAttributes later emits only the attribute groups whose flags are set, so a change
 * reaches the renderer only through that pairing. Hit testing maps the point into the shape's own
 * rotated and scaled frame and checks it against the laid-out text. The presentable comes from the
 * superclass, falling back to a transient context reference set separately.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Objects;

/**
 * Class to store definition of text shape.
 */
public class ShapeText extends Shape3D {

    private static final long serialVersionUID = 7806862782437521330L;

    /** Fill color of a shape. */
    protected Color color = ColorConstants.BLACK;

    /** Text to display. */
    protected String text = Messages.DEFAULT_TEXT;

    /**
     * Default font from the shared styles; the full constructor replaces it with its argument.
     */
    protected Font font = DefaultStyles.defaultFont();

    /** Alignment. */
    protected TextAlignment alignment = Presentable.ALIGNMENT_LEFT;

    /**
     * Keeps the field defaults: black color, default text, default font and left alignment.
     */
    public ShapeText() {}

    /**
     * Always uses 2D draw mode with z of 0 and forwards the rest unchanged.
     */
    @MireMexLegacyAPI
    public ShapeText(boolean animated, double x, double y, double angle, Color color, String text, Font font, TextAlignment alignment) {
        this(DRAW_MODE_2D, animated, x, y, 0, angle, color, text, font, alignment);
    }

    /**
     * Stores arguments as given, without null checks or dirty flags; the animated flag is kept in
     * publicAccess.
     */
    public ShapeText(ShapeDrawMode drawMode, boolean animated, double x, double y, double z, double angle, Color color, String text, Font font, TextAlignment alignment) {
        setDrawMode(drawMode);
        this.publicAccess = animated;
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = angle;
        this.color = color;
        this.text = text;
        this.font = font;
        this.alignment = alignment;
    }

    /**
     * Sets new text color.
     *
     * @param color New text color.
     */
    public void setColor(Color color) {
        // Objects.equals compares a null color without an exception; an equal color skips the
        // redraw.
        if (Objects.equals(color, this.color)) {
            return;
        }
        this.color = color;
        markDirty(DefaultStyles.DIRTY_COLOR);
    }

    /**
     * Returns text color.
     *
     * @return Color.
     * @xjal
     * <xjalsubst>$$item$$</xjalsubst>
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets new text.
     *
     * @param text New text.
     * @xjal
     * @xjal
     * <visibility>aml</visibility>
     * <xjalsubst>$$item$$(text)</xjalsubst>
     */
    public void setText(Object text) {
        // The comparison uses the formatted string, so objects that format to the same text leave
        // the shape unchanged.
        String val = EngineUtilities.formatValue(text);
        if (Objects.equals(val, this.text)) {
            return;
        }

        this.text = val;
        markDirty(DefaultStyles.DIRTY_TEXT);
    }

    /**
     * Returns text.
     *
     * @return Text.
     * <alternativeSignature>(String text)</alternativeSignature>
     * <xjalsubst>$$item$$</xjalsubst>
     */
    public String getText() {
        return text;
    }

    /**
     * Sets new font type.
     *
     * @param font New font type.
     */
    public void setFont(Font font) {
        if (Objects.equals(font, this.font)) {
            return;
        }

        this.font = font;
        markDirty(DefaultStyles.DIRTY_FONT);
    }

    /**
     * Returns font typhe of this text.
     *
     * @return Font type.
     * @xjal
     * <xjalsubst>$$item$$</xjalsubst>
     */
    public Font getFont() {
        return font;
    }

    /**
     * Sets new text alignment.
     *
     * @param alignment New text alignment.
     * @xjal
     * <alternativeSignature>(int alignment)</alternativeSignature>
     */
    public void setAlignment(TextAlignment alignment) {
        // Identity comparison is enough for an enum value.
        if (alignment == this.alignment) {
            return;
        }

        this.alignment = alignment;
        markDirty(DefaultStyles.DIRTY_ALIGNMENT);
    }

    /**
     * Returns current text alignment method.
     *
     * @return Alignment method.
     * @xjal
     * <xjalsubst>$$item$$</xjalsubst>
     */
    public TextAlignment getAlignment() {
        return alignment;
    }

    @Override
    public boolean contains(double x, double y) {
        // Each local coordinate is computed from the full point, the shape position and rotation,
        // plus that axis's scale, so rotated or scaled text is tested in its own frame.
        double xInternal = DefaultStyles.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double yInternal = DefaultStyles.toLocalY(x, y, this.x, this.y, rotation, scaleY);
        return DefaultStyles.containsTextPoint(xInternal, yInternal, this.text, this.font, this.alignment);
    }

    @Override
    public ShapeText clone() {
        // Relies on the superclass clone and narrows the type so callers get a ShapeText.
        return (ShapeText)super.clone();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Rendering
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getSVGTag() {
        return "ShapeText";
    }

    @Override
    protected void collectSVGAttributes(final List<String> keys, final List<String> values, final boolean isRun) {
        super.collectSVGAttributes(keys, values, isRun);

        // Maps alignment to SVG text-anchor values: left to start, center to middle, right to end;
        // any other value falls back to start.
        if (isDirty(DefaultStyles.DIRTY_ALIGNMENT)) {
            String alignmentValue;
            switch (this.alignment) {
                case ALIGNMENT_LEFT:
                    alignmentValue = "start";
                    break;
                case ALIGNMENT_CENTER:
                    alignmentValue = "middle";
                    break;
                case ALIGNMENT_RIGHT:
                    alignmentValue = "end";
                    break;
                default:
                    alignmentValue = "start";
            }
            DefaultStyles.addAttribute(keys, values, "text-anchor", alignmentValue);
        }

        if (isDirty(DefaultStyles.DIRTY_COLOR)) {
            DefaultStyles.addAttribute(keys, values, "fill", this.color);
        }

        // A font change also resends the first-line offset and line height, since both are derived
        // from the font.
        if (isDirty(DefaultStyles.DIRTY_FONT)) {
            DefaultStyles.addAttribute(keys, values, "font", SharedUtils.svgFontStyle(this.font));
            float firstLineOffset = DefaultStyles.firstLineOffset(this.font);
            float lineHeight = DefaultStyles.lineHeight(this.font);
            DefaultStyles.addAttribute(keys, values, "first-line-offset", firstLineOffset);
            DefaultStyles.addAttribute(keys, values, "line-height", lineHeight);
        }

        if (isDirty(DefaultStyles.DIRTY_TEXT)) {
            DefaultStyles.addAttribute(keys, values, "text-content", this.text);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Serialization
    /////////////////////////////////////////////////////////////////////////////////////////

    @MireMexCustomSerialization
    private transient Presentable contextPresentable;

    @Override
    public Presentable getPresentable() {
        final Presentable ownerPresentable = super.getPresentable();
        // A non-null presentable from the superclass wins; contextPresentable is used only when
        // none is set.
        return ownerPresentable != null ? ownerPresentable : contextPresentable;
    }

    /** @ignore */
    @MireMexInternalAPI
    @Deprecated
    public void setContextReference_xjal(Presentable obj) {
        // The field is transient, so after deserialization it stays null until this is called
        // again.
        this.contextPresentable = obj;
    }
}
