/*
 * Holds the fill type, fill height, line width and paint shared by wall markup, with defaults set
 * by the field initializers. Each setter returns early when the value is unchanged; otherwise it
 * stores the value and sets the matching SVG flag. collectSvgAttributes then writes only the
 * attributes whose flags are set: the height under GEOMETRY, the stroke width under LINE_WIDTH,
 * and the color with the fill type under COLOR.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;
import java.util.Objects;

/**
 * Abstract base class for wall elements, which have uniform set of levels-related properties, such as a  wall filling
 * type (non-existent, hatched or solid), a z-height of the filled region and a filling color.
 */
abstract public class AbstractWall extends AbstractLevelMarkup {

    protected double zHeight = 60.;
    protected WallFillingType fillingType = WallFillingType.WALL_FILL_HATCHING;
    protected Paint paint = UtilitiesColor.markupDefaultWall;
    protected float lineWidth = 2f;

    private static final long serialVersionUID = 928001812048928881L;

    public AbstractWall() {
    }

    public AbstractWall(Agent agent, ShapeDrawMode drawMode,
                           boolean layoutVisible, WallFillingType fillingType, Paint paint, double lineWidth, double zHeight) {
        super(agent, drawMode, layoutVisible);
        this.fillingType = fillingType;
        this.paint = paint;
        // Narrowed to float to match the field. Unlike the setters, the constructor sets no SVG
        // flags.
        this.lineWidth = (float) lineWidth;
        this.zHeight = zHeight;

    }

    public void setLineWidth(double value) {
        //noinspection NumericCastThatLosesPrecision
        final float f = (float) value;
        // The comparison uses the narrowed float, so a value that rounds to the current width,
        // such as 2.0000000001 against 2, changes nothing and sets no flag.
        if (f == lineWidth) return;
        lineWidth = f;
        addSvgFlags(DefaultStyles.LINE_WIDTH);
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getLineWidth() {
        return lineWidth;
    }

    /**
     * Goes through setColor, so the COLOR flag is set only if the paint actually changes.
     */
    @Override
    void resetColorsToRed() {
        setColor(UtilitiesColor.red);
    }

    public double getZHeight() {
        return zHeight;
    }

    public void setZHeight(double value) {
        if (value == zHeight) return;
        zHeight = value;
        addSvgFlags(DefaultStyles.GEOMETRY);
    }

    @Override
    public boolean contains(double x, double y) {
        return false;
    }

    public void setFillingType(WallFillingType type) {
        if (type == null) {
            error("fillingType is null");
        }
        // An unchanged type leaves the COLOR flag alone; the fill type is written under that same
        // flag.
        if (type == fillingType) return;
        fillingType = type;
        addSvgFlags(DefaultStyles.COLOR);
    }

    public WallFillingType getFillingType() {
        return fillingType;
    }

    public void setColor(Color value) {
        setColor((Paint) value);
    }

    public void setColor(Paint value) {
        // Objects.equals accepts a null current or new paint, so null replacing null sets no flag.
        if (Objects.equals(value, paint)) return;
        paint = value;
        addSvgFlags(DefaultStyles.COLOR);
    }

    /**
     * Returns null for a Texture or any other non-Color paint; getTexture covers the texture case.
     */
    public Color getColor() {
        return paint instanceof Color ? ((Color) paint) : null;
    }

    public Texture getTexture() {
        return paint instanceof Texture ? ((Texture) paint) : null;
    }

    /**
     * No fill gives null; otherwise the plain color, which is also null when the paint is a
     * texture.
     */
    protected Color getFillColor() {
        return fillingType == WallFillingType.WALL_FILL_NONE ? null : getColor();
    }

    @Override
    protected void collectSvgAttributes(List<String> attributeNames, List<String> attributeParts) {
        super.collectSvgAttributes(attributeNames, attributeParts);
        if (hasSvgFlags(DefaultStyles.GEOMETRY))
            DefaultStyles.addAttribute(attributeNames, attributeParts, "3d-z-height", getZHeight());
        if (hasSvgFlags(DefaultStyles.LINE_WIDTH))
            DefaultStyles.addAttribute(attributeNames, attributeParts, "stroke-width", lineWidth);
        if (hasSvgFlags(DefaultStyles.COLOR)) {
            DefaultStyles.addAttribute(attributeNames, attributeParts, "color", paint);
            final String type;
            // Any type other than solid or hatching, WALL_FILL_NONE included, is written as none.
            switch (fillingType) {
                case WALL_FILL_SOLID:
                    type = "solid";
                    break;
                case WALL_FILL_HATCHING:
                    type = "hatching";
                    break;
                default:
                    type = "none";
                    break;
            }
            DefaultStyles.addAttribute(attributeNames, attributeParts, "fill", type);
        }
    }
}
