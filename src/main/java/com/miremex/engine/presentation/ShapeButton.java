package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

/**
 * Represents a drawable button shape.
 */
public class ShapeButton extends ShapeInputControl {

    private static final long serialVersionUID = 8471526751261391566L;

    private String text;

    /**
     * Constructs a representation of the rectangular area on a window.
     *
     * @param element      the owner of the Presentation to be associated with this shape
     * @param publicAccess true means the shape is available to client
     * @param x            x- coordinate of the center of the shape before any transformation (usually in cm)
     * @param y            y- coordinate of the center of the shape before any transformation (usually in cm)
     * @param width        width of the shape before any transformation (usually in cm)
     * @param height       height of the shape before any transformation (usually in cm)
     * @param color        background color of the shape (ignored)
     * @param fontColor    color of the shape's text
     * @param font         font of the shape's text
     * @param text         text of the button
     * @deprecated use {@link #ShapeButton(Presentable, boolean, double, double, double, double, Color, boolean, Font, String)} instead.
     */
    @Deprecated
    public ShapeButton(
            Presentable element,
            boolean publicAccess,
            double x,
            double y,
            double width,
            double height,
            Color color,
            Color fontColor,
            Font font,
            String text) {
        // This older overload starts the button enabled.
        this(element, publicAccess, x, y, width, height, color, fontColor, true, font, text);
    }

    /**
     * Constructs a representation of the rectangular area on a window.
     *
     * @param element      the owner of the Presentation to be associated with this shape
     * @param publicAccess true means the shape is available to client
     * @param x            x- coordinate of the center of the shape before any transformation (usually in cm)
     * @param y            y- coordinate of the center of the shape before any transformation (usually in cm)
     * @param width        width of the shape before any transformation (usually in cm)
     * @param height       height of the shape before any transformation (usually in cm)
     * @param color        background color of the shape (ignored)
     * @param fontColor    color of the shape's text
     * @param enabled      whether the shape is enabled or not
     * @param font         font of the shape's text
     * @param text         text of the button
     * @deprecated use {@link #ShapeButton(Presentable, boolean, double, double, double, double, Color, boolean, Font, String)} instead.
     */
    @Deprecated
    public ShapeButton(
            Presentable element,
            boolean publicAccess,
            double x,
            double y,
            double width,
            double height,
            Color color,
            Color fontColor,
            boolean enabled,
            Font font,
            String text) {
        // The background color is dropped here, so this overload differs from the current
        // constructor only by that extra parameter.
        this(element, publicAccess, x, y, width, height, fontColor, enabled, font, text);
    }

    /**
     * Constructs a representation of the rectangular area on a window.
     *
     * @param element      the Presentable owner of the shape
     * @param publicAccess true means the shape is available to client
     * @param x            x- coordinate of the center of the shape before any transformation (usually in cm)
     * @param y            y- coordinate of the center of the shape before any transformation (usually in cm)
     * @param width        width of the shape before any transformation (usually in cm)
     * @param height       height of the shape before any transformation (usually in cm)
     * @param fontColor    color of the shape's text
     * @param enabled      whether the shape is enabled or not
     * @param font         font of the shape's text
     * @param text         text of the button
     */
    public ShapeButton(
            Presentable element,
            boolean publicAccess,
            double x,
            double y,
            double width,
            double height,
            Color fontColor,
            boolean enabled,
            Font font,
            String text) {
        super(element, publicAccess, x, y, width, height, fontColor, font, enabled);
        // The text is stored as passed, without going through formatValue, so it may be null until
        // setText is called. setText compares from the new string's side, so a null current text
        // is simply replaced.
        this.text = text;
    }

    /**
     * Set the text for this button.
     *
     * @param text the new text for this button (formatted as a string)
     */
    public void setText(Object text) {
        String textStr = EngineUtilities.formatValue(text);
        // Unchanged text leaves the dirty flag alone, so the text attribute is not sent again.
        if (textStr.equals(this.text)) return;
        this.text = textStr;
        markDirty(DefaultStyles.DIRTY_TEXT);
    }

    /**
     * Obtain current text for this button.
     *
     * @return current button text
     */
    public String getText() {
        return text;
    }

    @Override
    protected String getSVGTag() {
        // The SVG tag differs from the class name and is the name written into the markup for this
        // control.
        return "ControlButton";
    }

    @Override
    protected void collectSVGAttributes(List<String> names, List<String> values, boolean isRun) {
        super.collectSVGAttributes(names, values, isRun);
        // The text attribute is written only after a change has marked the text dirty.
        if (isDirty(DefaultStyles.DIRTY_TEXT)) {
            DefaultStyles.addAttribute(names, values, "text", text);
        }
    }

    @Override
    @MireMexInternalAPI
    public void executeUserAction(String data) {
        // The data string is ignored, so any user action on the button runs its action.
        executeAction();
    }
}
