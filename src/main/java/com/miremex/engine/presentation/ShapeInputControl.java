/*
 * Base for input controls: it adds a text color, an optional background color and a font to
 * ShapeControl. After the superclass's shape-specific SVG attributes, it writes each of these
 * unless it is the default control color or null.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Presentable;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

/**
 * Represents an abstract SVG input control.
 *
 */
public abstract class ShapeInputControl extends ShapeControl {
    private static final long serialVersionUID = 7207306666129652517L;

    protected Color backgroundColor;

    protected Color textColor;
    private Font font;

    protected ShapeInputControl(Presentable presentable, boolean isPublic, double x, double y, double width, double height, Color textColor, Color backColor, Font font, boolean enabled) {
        // Delegates to the constructor below, then sets the background; that constructor alone
        // leaves backgroundColor null.
        this(presentable, isPublic, x, y, width, height, textColor, font, enabled);
        this.backgroundColor = backColor;
    }

    protected ShapeInputControl(Presentable presentable, boolean isPublic, double x, double y, double width,
                                double height, Color textColor, Font font, boolean enabled) {
        super(presentable, isPublic, x, y, width, height, enabled);
        this.textColor = textColor;
        this.font = font;
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> keys, List<String> values,
                                               boolean isRun) {
        super.postSVGShapeSpecificAttributes(keys, values, isRun);

        // Compares by identity with UtilitiesColor.CONTROL_DEFAULT, so only that exact object is
        // skipped; text color is also skipped when null.
        if (backgroundColor != UtilitiesColor.CONTROL_DEFAULT) {
            DefaultStyles.addAttribute(keys, values, "background-color", backgroundColor);
        }
        if (textColor != null && textColor != UtilitiesColor.CONTROL_DEFAULT) {
            DefaultStyles.addAttribute(keys, values, "text-color", textColor);
        }
        if (font != null) {
            // The font is written as an SVG font-style string built by SharedUtils.svgFontStyle.
            DefaultStyles.addAttribute(keys, values, "font-style", SharedUtils.svgFontStyle(font));
        }
    }
}
