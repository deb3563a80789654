/*
 * Represents a group of radio options shown as text labels laid out vertically or horizontally.
 * The selected index is held in value. setValue stores the index, can run the control action, and
 * marks the value dirty so that collectSVGAttributes sends it. Each attribute is sent only when
 * its dirty flag is set. A user action carries the chosen index as text.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

public class ShapeRadioButtonGroup extends ShapeInputControl {

    private static final long serialVersionUID = 810861226341955834L;
    /**
     * A direct write here skips markDirty, so the new index is not sent until DIRTY_VALUE is
     * marked some other way.
     */
    @MireMexInternalAPI
    public int value;
    private boolean vertical;
    private String[] texts;

    /**
     * The background paint is ignored, and opaque defaults to true.
     */
    @Deprecated
    public ShapeRadioButtonGroup(Presentable parent, boolean showOnScreen, double x, double y, double width, double height, Color backgroundPaint, Color foregroundPaint, Font font, boolean vertical, String[] selections) {
        this(parent, showOnScreen, x, y, width, height, backgroundPaint, foregroundPaint, true, font, vertical, selections);
    }

    /**
     * The background paint is dropped. The foreground paint and font are passed on.
     */
    @Deprecated
    public ShapeRadioButtonGroup(Presentable parent, boolean showOnScreen, double x, double y, double width, double height, Color backgroundPaint, Color foregroundPaint, boolean opaque, Font font, boolean vertical, String[] selections) {
        this(parent, showOnScreen, x, y, width, height, foregroundPaint, opaque, font, vertical, selections);
    }
    
    public ShapeRadioButtonGroup(Presentable parent, boolean showOnScreen, double x, double y, double width, double height, Color foregroundPaint, boolean opaque, Font font, boolean vertical, String[] selections) {
        super(parent, showOnScreen, x, y, width, height, foregroundPaint, font, opaque);
        this.vertical = vertical;
        // The caller's array is stored as given and sent as text-array.
        this.texts = selections;
    }

    public void setValue(int value) {
        setValue(value, false);
    }

    /**
     * Any int is stored as given. The action runs before the value is marked dirty.
     */
    public void setValue(int value, boolean executeAction) {
        this.value = value;
        if (executeAction)
            executeAction();
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    public int getValue() {
        return value;
    }
    
    @Override
    protected String getSVGTag() {
        return "ControlRadioButtonGroup";
    }

    @Override
    protected void collectSVGAttributes(List<String> attributes, List<String> values, boolean isRun) {
        super.collectSVGAttributes(attributes, values, isRun);
        if (isDirty(DefaultStyles.DIRTY_TEXT))
            DefaultStyles.addAttribute(attributes, values, "text-array", SharedUtils.svgPackageMultipleLines(texts));
        if (isDirty(DefaultStyles.DIRTY_LAYOUT))
            DefaultStyles.addAttribute(attributes, values, "vertical", vertical);
        if (isDirty(DefaultStyles.DIRTY_VALUE))
            DefaultStyles.addAttribute(attributes, values, "value", value);
    }

    @MireMexInternalAPI
    @Override
    public void executeUserAction(String actionId) {
        // Integer.parseInt throws NumberFormatException when actionId is not a decimal integer.
        setValue(Integer.parseInt(actionId), true);
    }
}
