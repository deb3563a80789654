package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Objects;

/**
 * Text field control on a graphical presentation.
 */
public class ShapeTextField extends ShapeInputControl {

    private static final long serialVersionUID = 8846118861755981113L;

    /** @ignore */
    @MireMexInternalAPI
    public String value;
    private final ValueType valueType;
    private double min = Double.NEGATIVE_INFINITY;
    private double max = Double.POSITIVE_INFINITY;
    /**
     * Static and shared by every field, these substitute for UtilitiesColor.CONTROL_DEFAULT.
     */
    private static Color defaultBackgroundColor = Color.white;
    private static Color defaultTextColor = Color.black;

    /** @deprecated use {@link #ShapeTextField(Presentable, boolean, double, double, double, double, Color, Color, boolean, Font)} instead. */
    @Deprecated
    public ShapeTextField(
        Presentable presentable,
        boolean animated,
        double x,
        double y,
        double width,
        double height,
        Color color,
        Color backgroundColor,
        Font font
    ) {
        this(presentable, animated, x, y, width, height, color, backgroundColor, true, font);
    }

    public ShapeTextField(
        Presentable presentable,
        boolean animated,
        double x,
        double y,
        double width,
        double height,
        Color foreground,
        Color backgroundColor,
        boolean enabled,
        Font font
    ) {
        // The NaN range is never applied, because setRange runs only for numeric types.
        this(presentable, animated, x, y, width, height, foreground, backgroundColor, enabled, font, ShapeControl.ValueType.TYPE_STRING, Double.NaN, Double.NaN);
    }

    /** @deprecated use {@link #ShapeTextField(Presentable, boolean, double, double, double, double, Color, Color, boolean, Font, ValueType, double, double)} instead. */
    @Deprecated
    public ShapeTextField(Presentable presentable, boolean animated, double x, double y, double width, double height, Color color, Color backgroundColor, Font font, ShapeControl.ValueType valueType, double min, double max) {
        this(presentable, animated, x, y, width, height, color, backgroundColor, true, font, valueType, min, max);
    }

    /**
     * Creates text field.
     *
     * @param owner         presentable object that owns shape object
     * @param animated      true, if shape should be animated
     * @param x             X coordinate of the shape
     * @param y             Y coordinate of the shape
     * @param width         width of the shape
     * @param height        height of the shape
     * @param foreground    text color
     * @param backgroundColor background color
     * @param enabled       true if control is enabled
     * @param font          font type
     * @param valueType     type of field value
     * @param min           min value of field
     * @param max           max value of field
     */
    public ShapeTextField(Presentable owner, boolean animated, double x, double y, double width, double height, Color foreground, Color backgroundColor, boolean enabled, Font font, ValueType valueType, double min, double max) {
        super(owner, animated, x, y, width, height, foreground, backgroundColor, font, enabled);
        this.valueType = checkValueType(valueType);
        // Numeric fields start at "0" and string fields at "". If "0" lies outside the range,
        // setRange below replaces it. For example, range 5..10 gives "5" for int and "5.0" for
        // double.
        this.value = (valueType == TYPE_DOUBLE || valueType == TYPE_INT) ? "0" : "";

        // Only numeric fields get a range. setRange throws UnsupportedOperationException for
        // string fields.
        if ((valueType == TYPE_DOUBLE) || (valueType == TYPE_INT)) {
            setRange(min, max);
        }
    }

    private static ValueType checkValueType(ValueType valueType) {
        if (valueType != TYPE_STRING && valueType != TYPE_DOUBLE && valueType != TYPE_INT) throw new IllegalArgumentException(SharedUtils.formatSafe(Messages.UNSUPPORTED_VALUE_TYPE, valueType, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT"));
        return valueType;
    }

    /**
     * Background color of a control.
     *
     * @param backgroundColor
     */
    public void setBackgroundColor(Color backgroundColor) {
        // The default sentinel is replaced before comparison, so repeated CONTROL_DEFAULT calls do
        // not re-mark the field dirty.
        if (Objects.equals(backgroundColor, UtilitiesColor.CONTROL_DEFAULT)) {
            backgroundColor = defaultBackgroundColor;
        }

        if (Objects.equals(backgroundColor, this.backgroundColor)) {
            return;
        }

        this.backgroundColor = backgroundColor;
        markDirty(DefaultStyles.DIRTY_APPEARANCE);
    }

    /**
     * Text color of a control.
     *
     * @param textColor The text color to set.
     */
    public void setTextColor( Color textColor ) {
        if (Objects.equals(textColor, UtilitiesColor.CONTROL_DEFAULT)) {
            textColor = defaultTextColor;
        }

        if (Objects.equals(textColor, this.textColor)) {
            return;
        }

        this.textColor = textColor;
        markDirty(DefaultStyles.DIRTY_APPEARANCE);
    }

    /**
     * Sets new value of text field.
     *
     * @param text   New value of text field.
     * @xjal
     * &lt;xjalsubst&gt;$$item$$(text)&lt;/xjalsubst&gt;
     */
    public void setText(String text) {
        this.setText(text, false);
    }

    /**
     * Sets new value of text field.
     *
     * @param text              New value of text field.
     * @param executeEventActon True if value is set by user directly.
     *
     * @xjal
     * <visibility>aml</visibility>
     * <alternativeSignature>(String text)</alternativeSignature>
     * <xjalsubst>$$item$$(text, executeEventAction)</xjalsubst>
     */
    public void setText(String text, boolean executeEventActon) {
        // If parsing fails, the previous value is kept, but applyValue still runs. The action
        // fires and the value is marked dirty.
        String newValue = value;
        try {
            newValue = normalizeText(text);
        } catch (NumberFormatException ignored) {
        }
        applyValue(newValue, executeEventActon);
    }

    /**
     * Sets new value to text field.
     *
     * @param val   New value
     *
     */
    public void setText(double val) {
        this.setText(val, false);
    }

    /**
     * Sets new value to text field.
     *
     * @param val   New value
     * @param isInvokeAction   true if event action should be performed
     *
     * @xjal
     * <visibility>aml</visibility>
     * <alternativeSignature>(double val)</alternativeSignature>
     * <xjalsubst>$$item$$(val, isInvokeAction)</xjalsubst>
     */
    public void setText(double val, boolean isInvokeAction) {
        // Example: an int field given 3.6 shows "4", and a double field given 2 shows "2.0".
        applyValue(formatValue(clampValue(val)), isInvokeAction);
    }

    private String formatValue(double val) {
        // The int cast saturates at the Integer bounds. A double field with an infinite bound
        // shows "Infinity" or "-Infinity".
        return valueType == TYPE_INT ? String.valueOf((int)val) : String.valueOf(val);
    }

    private void applyValue(String val, boolean isInvokeAction) {
        // Stored without comparison, so even an unchanged value is marked dirty and the action
        // fires.
        this.value = val;

        if (isInvokeAction) {
            executeAction();
        }

        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    /**
     * Int values are rounded before limiting, so 9.6 against max 9 becomes 10 and then 9.
     */
    private double clampValue(double val) {
        if (valueType == TYPE_INT) {
            val = Math.round(val);
        }

        return Utilities.limit(this.min, val, this.max);
    }

    private String normalizeText(String text) throws NumberFormatException {
        // Null is an error for numeric fields, which setText catches to keep the old value. For
        // string fields, null becomes "".
        if (text == null) {
            switch (valueType) {
                case TYPE_DOUBLE:
                case TYPE_INT:
                    throw new NumberFormatException("null");
                default:
                    return "";
            }
        }

        String adjusted;
        double number;

        switch (valueType) {
            case TYPE_DOUBLE:
                // Parsable text is kept as typed, apart from trimming, so "1e3" stays "1e3". A
                // comma is retried as the decimal point, so "3,5" becomes "3.5". If both attempts
                // fail, the first parse error is rethrown.
                adjusted = text.trim();

                try {
                    number = Double.parseDouble(adjusted);
                } catch (NumberFormatException e) {
                    try {
                        adjusted = adjusted.replace(',', '.');
                        number = Double.parseDouble(adjusted);
                    } catch (NumberFormatException ignored) {
                        throw e;
                    }
                }
                break;
            case TYPE_INT:
                String trimmed = text.trim();
                adjusted = trimmed;

                try {
                    // Plain integers stay as typed. Otherwise the text is parsed as a double and
                    // rounded, so "2.6" becomes "3" and "2,4" becomes "2".
                    number = Integer.parseInt(adjusted);
                } catch (NumberFormatException e) {
                    try {
                        number = Math.round(Double.parseDouble(adjusted));
                    } catch (NumberFormatException ignored) {
                        try {
                            number = Math.round(Double.parseDouble(adjusted.replace(',', '.')));
                        } catch (NumberFormatException ignoredAgain) {
                            throw e;
                        }
                    }

                    adjusted = formatValue(number);
                }
                break;
            default:
                return text;
        }

        // Out-of-range input is replaced by the bound. For example, an int field with range 0..10
        // turns "15" into "10", and a double field turns it into "10.0".
        if (number < min) {
            adjusted = formatValue(min);
        } else if (number > max) {
            adjusted = formatValue(max);
        }
        return adjusted;
    }

    /**
     * Returns text field value.
     *
     * @return String   Text field value.
     * &lt;xjalsubst&gt;$$item$$&lt;/xjalsubst&gt;
     */
    public String getText() {
        return value;
    }

    /**
     * Returns int value of the shape.
     *
     * @return Int value.
     *
     * &lt;alternativeAPI&gt;$$item$$.getText()&lt;/alternativeAPI&gt;
     */
    public int getIntValue() {
        try {
            // Text such as "2.5" in a double field fails here. The failure is rethrown with the
            // field name.
            return Integer.parseInt(this.getText());
        } catch (Exception e) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.VALUE_PARSE_ERROR, getName(), e.toString()), e);
        }
    }

    /**
     * Returns double value of the shape.
     *
     * @return Double value.
     *
     * &lt;alternativeAPI&gt;$$item$$.getText()&lt;/alternativeAPI&gt;
     */
    public double getDoubleValue() {
        try {
            return Double.parseDouble(this.getText());
        } catch (Exception e) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.VALUE_PARSE_ERROR, getName(), e.toString()), e);
        }
    }

    /**
     * Sets new maximum and minimum values of a field.
     *
     * @param min   Minimal value.
     * @param max   Maximal value.
     *
     */
    public void setRange(double min, double max) {
        setRange(min, max, false);
    }

    /**
     * Sets new maximum and minimum values of a field.
     *
     * @param min              Minimal value.
     * @param max              Maximal value.
     * @param isInvokeAction   Rise event action.
     *
     * &lt;visibility&gt;aml&lt;/visibility&gt;
     * &lt;alternativeSignature&gt;(double min, double max)&lt;/alternativeSignature&gt;
     */
    public void setRange(double min, double max, boolean isInvokeAction){
        // Checks only that the field is numeric. String fields throw
        // UnsupportedOperationException.
        requireNumericType();

        // Both bounds at zero mean no bounds at all.
        if(min == 0.0 && max == 0.0){
            min = Double.NEGATIVE_INFINITY;
            max = Double.POSITIVE_INFINITY;
        }

        if(valueType == TYPE_INT){
            // Int bounds are rounded inward and clipped to the int range. For example, -Infinity
            // becomes Integer.MIN_VALUE.
            min = Math.max(Integer.MIN_VALUE,Math.ceil(min));
            max = Math.min(Integer.MAX_VALUE,Math.floor(max));
        }

        if(min >= max) {
            throw new RuntimeException((SharedUtils.formatSafe(Messages.INVALID_FIELD_RANGE, min, max)));
        }

        if ((min == this.min) && (max == this.max)) {
            return;
        }
        // Check if entry is within range
        this.min = min;
        this.max = max;
        // Only a current value outside the new range is rewritten. It goes through
        // setText(double), which also formats it for the value type.
        double doubleValue = getDoubleValue();
        if (doubleValue<min){
            setText(min, isInvokeAction);
        } else if(doubleValue>max){
            setText(max, isInvokeAction);
        }
    }

    private void requireNumericType() {
        if (valueType != TYPE_DOUBLE && valueType != TYPE_INT) {
            throw new UnsupportedOperationException(SharedUtils.formatSafe(Messages.NON_NUMERIC_FIELD, getName()));
        }
    }

    /**
     * Returns minimal value of a field.
     *
     * @return Minimal value. Throws UnsupportedOperationException if the field isn't of type TYPE_DOUBLE or TYPE_INT.
     *
     * &lt;xjalsubst&gt;$$item$$&lt;/xjalsubst&gt;
     */
    public double getMin(){
        requireNumericType();
        return min;
    }

    /**
     * Returns maximal value of a field.
     *
     * @return Maximal value. Throws UnsupportedOperationException if the field isn't of type TYPE_DOUBLE or TYPE_INT.
     *
     * &lt;xjalsubst&gt;$$item$$&lt;/xjalsubst&gt;
     */
    public double getMax(){
        requireNumericType();
        return max;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Rendering
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getSVGTag() {
        return "ControlTextField";
    }

    @Override
    protected void collectSVGAttributes(final java.util.List<String> keys, final java.util.List<String> values, final boolean isRun) {
        super.collectSVGAttributes(keys, values, isRun);
        if (isDirty(DefaultStyles.DIRTY_VALUE)) {
            DefaultStyles.addAttribute(keys, values, "value", this.value);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Events
    /////////////////////////////////////////////////////////////////////////////////////////

    /** @ignore */
    @Override
    @MireMexInternalAPI
    public void executeUserAction(String value) {
        // User text goes through the same normalization with the action enabled. Invalid numbers
        // keep the old value but still fire the action.
        this.setText(value, true);
    }
}
