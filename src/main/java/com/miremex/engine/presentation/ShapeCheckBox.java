/*
 * Checkbox control that keeps a boolean selection and a label, marking dirty flags when either
 * changes so that collectSVGAttributes sends only the text or value that changed. A value from the
 * client arrives through executeUserAction, is parsed as a boolean, and is applied with the action
 * fired.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

public class ShapeCheckBox extends ShapeInputControl {

    private static final long serialVersionUID = -169005508825031116L;

    @MireMexInternalAPI
    public boolean value;

    private String text;

    /**
     * The nonActiveFillColor argument is ignored and the control is created enabled.
     */
    @Deprecated
    public ShapeCheckBox(
            Presentable owner,
            boolean publicAccess, double x, double y,
            double width, double height, Color nonActiveFillColor, Color fillColor, Font font, String text) {
        this(owner, publicAccess, x, y, width, height, fillColor, true, font, text);
    }

    /**
     * The nonActiveFillColor argument is ignored; all other arguments are passed on unchanged.
     */
    @Deprecated
    public ShapeCheckBox(
            Presentable owner,
            boolean publicAccess, double x, double y,
            double width, double height, Color nonActiveFillColor, Color fillColor, boolean enable, Font font,
            String text) {
        this(owner, publicAccess, x, y, width, height, fillColor, enable, font, text);
    }

    public ShapeCheckBox(
            Presentable owner,
            boolean publicAccess, double x, double y,
            double width, double height, Color fillColor, boolean enable, Font font,
            String text) {
        super(owner, publicAccess, x, y, width, height, fillColor, font, enable);

        this.text = text;
    }

    public void setSelected(boolean selected) {
        setSelected(selected, false);
    }

    /**
     * No equality check is made, so setting the same value still marks DIRTY_VALUE. When
     * fireAction is true, the action runs before the flag is set.
     */
    public void setSelected(boolean selected, boolean fireAction) {
        value = selected;
        if (fireAction) executeAction();
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    public boolean isSelected() {
        return value;
    }

    /**
     * Any object is formatted to a string first; a result equal to the current text leaves the
     * dirty flags untouched.
     */
    public void setText(Object value) {
        String s = EngineUtilities.formatValue(value);
        if (s.equals(text)) {
            return;
        }
        text = s;
        markDirty(DefaultStyles.DIRTY_TEXT);
    }

    public String getText() {
        return text;
    }

    @Override
    protected String getSVGTag() {
        return "ControlCheckbox";
    }

    @Override
    protected void collectSVGAttributes(List<String> attributeNames, List<String> attributeValues, boolean isRun) {
        super.collectSVGAttributes(attributeNames, attributeValues, isRun);
        if (isDirty(DefaultStyles.DIRTY_TEXT)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "text", text);
        }
        if (isDirty(DefaultStyles.DIRTY_VALUE)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "value", value);
        }
    }

    @MireMexInternalAPI
    @Override
    public void executeUserAction(String value) {
        // Only the text "true", in any letter case, selects the box; null and any other text clear
        // it, and the action always fires.
        setSelected(Boolean.parseBoolean(value), true);
    }
}
