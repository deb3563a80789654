package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.util.List;

/**
 * Slider control on a graphical presentation.
 */
public class ShapeSlider extends ShapeInputControl {

    private static final long serialVersionUID = 9158151635131743046L;

    /** @ignore */
    @MireMexInternalAPI
    public double value;
    /**
     * Fixed at construction to TYPE_DOUBLE or TYPE_INT, and read by setRange and rendering.
     */
    private final ValueType valueType;
    private boolean vertical;
    private double min;
    private double max;
    private double step;

    /** @deprecated use {@link #ShapeSlider(Presentable, boolean, double, double, double, double, boolean, boolean, double, double, double, ValueType)} instead. */
    @Deprecated
    public ShapeSlider(Presentable owner, boolean animated, double x, double y, double width, double height, Color foreground, boolean vertical, double min, double max, ShapeControl.ValueType valueType) {
        // The foreground colour is dropped. The control always passes null colours to the
        // superclass.
        this(owner, animated, x, y, width, height, foreground, true, vertical, min, max, valueType);
    }

    /** @deprecated use {@link #ShapeSlider(Presentable, boolean, double, double, double, double, boolean, boolean, double, double, double, ValueType)} instead. */
    @Deprecated
    public ShapeSlider(Presentable owner, boolean animated, double x, double y, double width, double height, Color foreground, boolean enabled, boolean vertical, double min, double max, ShapeControl.ValueType valueType) {
        this(owner, animated, x, y, width, height, enabled, vertical, min, max, valueType);
    }

    /**
     * Creates slider control.
     *
     * @param owner         presentable object that owns shape object
     * @param animated      true, if shape should be animated
     * @param x             X coordinate of the shape
     * @param y             Y coordinate of the shape
     * @param width         width of the shape
     * @param height        height of the shape
     * @param enabled       true, if control is enabled
     * @param vertical      true, if control is vertical.
     * @param min           slider minimum value
     * @param max           slider maximum value
     * @param step          slider value will be changed by this step
     * @param valueType     type of slider value
     *
     */
    public ShapeSlider(Presentable owner, boolean animated, double x, double y, double width, double height, boolean enabled, boolean vertical, double min, double max, double step, ShapeControl.ValueType valueType) {
        // Colours are null here, so the slider never carries its own foreground or background.
        super(owner, animated, x, y, width, height, null, null, enabled);
        // Assigned before setRange because setRange reads valueType for integer rounding.
        this.valueType = checkValueType(valueType);
        this.vertical = vertical;
        // The range is set before the step because both clamp the value. With min and max both 0,
        // the range becomes 0..100.
        setRange(min, max);
        setStep(step);
    }

    /** @deprecated use {@link #ShapeSlider(Presentable, boolean, double, double, double, double, boolean, boolean, double, double, double, ValueType)} instead. */
    @Deprecated
    public ShapeSlider(Presentable owner, boolean animated, double x, double y, double width, double height, boolean enabled, boolean vertical, double min, double max, ShapeControl.ValueType valueType) {
        // A step of 0 means continuous values with no snapping.
        this(owner, animated, x, y, width, height, enabled, vertical, min, max, 0.0, valueType);
    }

    private static ValueType checkValueType(ValueType valueType) {
        if (valueType != TYPE_DOUBLE && valueType != TYPE_INT) throw new IllegalArgumentException(SharedUtils.formatSafe(Messages.UNSUPPORTED_VALUE_TYPE, valueType, "TYPE_DOUBLE, TYPE_INT"));
        return valueType;
    }

    /**
     * Sets new slider value.
     *
     * @param value New slider value.
     *
     * @xjal
     * @xjal
     * &lt;visibility&gt;aml&lt;/visibility&gt;
     * &lt;alternativeAPI&gt;onCall&lt;/alternativeAPI&gt;
     * &lt;xjalsubst&gt;$$item$$(value)&lt;/xjalsubst&gt;
     */
    public void setValue(double value) {
        this.setValue(value, false);
    }

    /**
     * Sets new slider value.
     *
     * @param value         New slider value.
     * @param isInvokeAction True if value is set by user directly.
     */
    public void setValue(double value, boolean isInvokeAction) {
        // Kept so the value is marked dirty only when clamping actually changed it.
        double oldValue = this.value;

        // Out-of-range, NaN or off-step input is corrected here, and the correction is logged.
        this.value = clampValue(value, true);

        // The action runs even when the value did not change, and it runs before the dirty mark.
        if (isInvokeAction) {
            executeAction();
        }

        if (this.value != oldValue) {
            markDirty(DefaultStyles.DIRTY_VALUE);
        }
    }

    /**
     * Returns value that is closest to the requested one but potentially adjusted to match current slider's range and step limitations.
     *
     * @param requestedValue What value would be nice to put to the slider.
     * @param logOtherwise   True, if execution log entry should be created if requested value was corrected.
     *
     * @return Value that would fit into slider's range and step.
     */
    private double clampValue(double requestedValue, boolean logOtherwise) {
        double adjustedValue = requestedValue;

        // NaN becomes the midpoint of the range. For example, min 0 and max 100 give 50.
        if (Double.isNaN(adjustedValue)) {
            adjustedValue = (this.min + this.max) / 2;
        }

        if (adjustedValue < this.min || this.max < adjustedValue) {
            adjustedValue = Utilities.limit(this.min, adjustedValue, this.max);
        }

        // Snaps to the nearest multiple of step from min. Example: min 0, max 1, step 0.4, value 1
        // gives round(2.5) = 3, which is 1.2. That exceeds max, so the result drops to 0.8.
        if (this.step > 0) {
            double stepsFromMin = Math.round((adjustedValue - this.min) / this.step);
            double potentialValue = this.min + stepsFromMin * this.step;

            if (this.max < potentialValue) { // Can't fit it.
                potentialValue -= this.step;
            }
            // Round off floating point error of min + stepsFromMin * step.
            adjustedValue = Utilities.roundToDecimal(potentialValue, 6);
        }

        // The explicit NaN test is needed because Math.abs of a difference involving NaN is never
        // greater than 1e-6.
        if ((Double.isNaN(requestedValue) || Math.abs(adjustedValue - requestedValue) > 1e-6) && logOtherwise) {
            EngineUtilities.presentableFormattedWarning(getPresentable(), Messages.VALUE_ADJUSTED, new Object[]{getName(), requestedValue, adjustedValue});
        }

        return adjustedValue;
    }

    /**
     * Returns slider value.
     *
     * @return value     Slider value.
     * @xjal
     * &lt;xjalsubst&gt;$$item$$&lt;/xjalsubst&gt;
     */
    public double getValue() {
        return value;
    }

    /**
     * Returns slider value as integer.
     *
     * @return value     Int value.
     * &lt;alternativeAPI&gt;$$item$$.getValue()&lt;/alternativeAPI&gt;
     */
    public int getIntValue() {
        // The cast truncates toward zero, so -2.7 gives -2.
        return (int) getValue();
    }

    /**
     * Sets new maximum and minimum range value.
     *
     * @param min   New minimum range value.
     * @param max   New maximum range value.
     */
    public void setRange(double min, double max) {
        this.setRange(min, max, false);
    }

    /**
     * Sets new maximum and minimum range value.
     *
     * @param min            New minimum range value.
     * @param max            New maximum range value.
     * @param isInvokeAction True if value is set by user directly.
     *
     * @xjal
     * &lt;visibility&gt;aml&lt;/visibility&gt;
     * &lt;alternativeSignature&gt;(double min, double max)&lt;/alternativeSignature&gt;
     */
    public void setRange(double min, double max, boolean isInvokeAction) {
        // NaN is rejected first because every comparison with NaN is false, so NaN would slip past
        // the min >= max check.
        if (Double.isNaN(min) || Double.isNaN(max)) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.INVALID_SLIDER_RANGE, min, max));
        }

        // Integer sliders shrink the range inward. For example, 0.5..9.7 becomes 1..9.
        if (valueType == TYPE_INT) {
            min = Math.ceil(min);
            max = Math.floor(max);
        }

        // Both bounds at zero count as unset and become 0..100. This is checked after integer
        // rounding.
        if (min == 0.0 && max == 0.0) {
            max = 100.0;
        }

        if (min >= max) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.INVALID_SLIDER_RANGE, min, max));
        }

        // An unchanged range returns without touching the value or the dirty flags.
        if (min == this.min && max == this.max) {
            return;
        }

        this.min = min;
        this.max = max;

        double originalValue = value;
        // Silent clamp, because a range change is not an input to warn about.
        this.value = clampValue(value, false);

        // The action fires only when clamping moved the value and the caller asked for it.
        if (value != originalValue && isInvokeAction) {
            executeAction();
        }

        markDirty(DefaultStyles.DIRTY_RANGE);
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    /**
     * Sets step of slider.
     *
     * @param step Step to set.
     *
     * @xjal
     * @xjal
     * &lt;visibility&gt;aml&lt;/visibility&gt;
     * &lt;alternativeAPI&gt;onCall&lt;/alternativeAPI&gt;
     * &lt;xjalsubst&gt;$$item$$(step)&lt;/xjalsubst&gt;
     */
    public void setStep(double step) {
        this.setStep(step, false);
    }

    public void setStep(double step, boolean isInvokeAction) {
        // Zero is allowed and means continuous values. Negative and NaN steps are rejected.
        if (Double.isNaN(step) || step < 0) {
            throw EngineUtilities.formatRuntimeError(Messages.INVALID_PARAMETER_VALUE, new Object[]{"step", step});
        }

        // At construction both steps are 0, so setStep(0) returns here and DIRTY_RANGE comes from
        // setRange alone.
        if (step == this.step) {
            return;
        }

        this.step = step;

        double originalValue = value;
        this.value = clampValue(value, false);

        if (value != originalValue && isInvokeAction) {
            executeAction();
        }

        markDirty(DefaultStyles.DIRTY_RANGE);
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    /**
     * Returns minimal value.
     *
     * @return min      Minimal value.
     * &lt;xjalsubst&gt;$$item$$&lt;/xjalsubst&gt;
     */
    public double getMin() {
        return min;
    }

    /**
     * Returns maximal value.
     *
     * @return max     Maximal value.
     * @xjal
     * &lt;xjalsubst&gt;$$item$$&lt;/xjalsubst&gt;
     */
    public double getMax() {
        return max;
    }

    /**
     * Returns current step value - value on which number is increased or decreased.
     *
     * @return Current step.
     * @xjal
     * &lt;xjalsubst&gt;$$item$$&lt;/xjalsubst&gt;
     */
    public double getStep() {
        return step;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Rendering
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getSVGTag() {
        return "ControlSlider";
    }

    @Override
    protected void collectSVGAttributes(final List<String> keys, final List<String> values, final boolean isRun) {
        super.collectSVGAttributes(keys, values, isRun);

        // Orientation, bounds and step are sent together, and only when DIRTY_RANGE is set.
        if (isDirty(DefaultStyles.DIRTY_RANGE)) {
            DefaultStyles.addAttribute(keys, values, "vertical", this.vertical);
            DefaultStyles.addAttribute(keys, values, "min", SVGUtils.svgNumberFormat(this.min));
            DefaultStyles.addAttribute(keys, values, "max", SVGUtils.svgNumberFormat(this.max));
            double stepToPut = this.step;
            if (valueType == TYPE_INT) {
                // Integer sliders send a whole step of at least 1. For example, 0 or 0.5 gives 1,
                // and 2.7 gives 2.
                stepToPut = Math.max(1, (int)stepToPut);
            }
            DefaultStyles.addAttribute(keys, values, "step", SVGUtils.svgNumberFormat(stepToPut));
        }

        if (isDirty(DefaultStyles.DIRTY_VALUE)) {
            DefaultStyles.addAttribute(keys, values, "value", SVGUtils.svgNumberFormat(this.value));
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Events
    /////////////////////////////////////////////////////////////////////////////////////////

    /** @ignore */
    @Override
    @MireMexInternalAPI
    public void executeUserAction(String value) {
        // Non-numeric text throws NumberFormatException. A parsed value goes through clamping and
        // fires the action.
        this.setValue(Double.parseDouble(value), true);
    }
}
