/*
 * Combo box control whose value is always held as a String, interpreted as text, double or int
 * according to a type fixed at construction. setItems trims and validates the item list against
 * that type, then replaces a value that is no longer listed: with the first item when not
 * editable, otherwise with an empty string. String input goes through normalizeValue, which
 * accepts comma decimals and rounds to int where needed; invalid input is dropped without changing
 * anything. collectSVGAttributes sends only the items, editable flag and value whose dirty flags
 * are set.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

public class ShapeComboBox extends ShapeInputControl {

    private static final long serialVersionUID = 2861831380777839301L;

    @MireMexInternalAPI
    public String value;

    /**
     * Set once in the constructor, and required before setItems because item validation and value
     * normalization depend on it.
     */
    private final ValueType valueType;

    private String[] items;
    private boolean editable;

    public ShapeComboBox(
            Presentable owner,
            boolean publicAccess, double x, double y,
            double width, double height,
            Color textColor, Color backColor,
            Font font, String[] items, boolean editable, ValueType valueType) {
        this(owner, publicAccess, x, y, width, height, textColor, backColor, true, font, items, editable, valueType);
    }

    public ShapeComboBox(
            Presentable owner,
            boolean publicAccess, double x, double y,
            double width, double height,
            Color textColor, Color backColor,
            boolean enable, Font font, String[] items, boolean editable, ValueType valueType) {
        super(owner, publicAccess, x, y, width, height, textColor, backColor, font, enable);

        // A type other than the three supported ones, including null, throws before any field is
        // set.
        this.valueType = validateType(valueType);
        if (valueType == TYPE_DOUBLE || valueType == TYPE_INT) {
            value = "0";
        } else {
            value = "";
        }
        // Must be assigned before setItems, which uses it to choose the fallback value when the
        // current value is not an item.
        this.editable = editable;
        setItems(items);
    }

    private static ValueType validateType(ValueType type) {
        if (type != TYPE_STRING && type != TYPE_DOUBLE && type != TYPE_INT) {
            throw new IllegalArgumentException(
                    SharedUtils.formatSafe(Messages.nml, type, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT"));
        }
        return type;
    }

    public void setValue(String value) {
        setValue(value, false);
    }

    /**
     * Text that fails to parse for a numeric type is silently ignored: the value, the action and
     * the dirty flag all stay untouched.
     */
    public void setValue(String value, boolean fireAction) {
        try {
            value = normalizeValue(value);
            applyValue(value, fireAction);
        } catch (NumberFormatException e) {
            /* ignore incorrect values */
        }
    }

    public void setValueIndex(int index) {
        setValueIndex(index, false);
    }

    public void setValueIndex(int index, boolean fireAction) {
        // An out-of-range index, including -1, sets the value to an empty string.
        String value = index >= 0 && index < items.length ? items[index] : "";
        applyValue(value, fireAction); // already validated
    }

    /**
     * Null becomes "" for the string type and throws for numeric types; string values pass through
     * untrimmed.
     */
    private String normalizeValue(String s) throws NumberFormatException {
        if (s == null) {
            switch (valueType) {
                case TYPE_DOUBLE:
                case TYPE_INT:
                    throw new NumberFormatException("null");
                default:
                    return "";
            }
        }
        switch (valueType) {
            case TYPE_DOUBLE:
                // Text that already parses is kept as trimmed; otherwise "3,5" becomes "3.5". If
                // both forms fail, the first exception is rethrown.
                s = s.trim();
                try {
                    Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    // if parsing fails, try to replace comma by dot.
                    try {
                        String alt = s.replace(',', '.');
                        Double.parseDouble(alt);
                        s = alt;
                    } catch (NumberFormatException e2) {
                        throw e;
                    }
                }
                break;
            case TYPE_INT:
                // Text such as "42" that parses as an int is kept as trimmed. "3.6" rounds to 4
                // and "2,5" is read as 2.5 and rounds to 3; both are then reformatted through
                // formatDouble.
                s = s.trim();
                double value;
                try {
                    value = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    // try to round to int value.
                    try {
                        value = Math.round(Double.parseDouble(s));
                    } catch (NumberFormatException e2) {
                        // then the comma replaced by dot.
                        try {
                            value = Math.round(Double.parseDouble(s.replace(',', '.')));
                        } catch (NumberFormatException e3) {
                            // now an exception was thrown as int value is wrong
                            throw e;
                        }
                    }
                    s = formatDouble(value);
                }
                break;
        }
        // does not work with strings, TYPE_STRING is valid
        return s;
    }

    public void setValue(double value) {
        setValue(value, false);
    }

    /**
     * Numbers skip normalizeValue and are formatted directly; for the double and string types, 2.0
     * becomes "2.0".
     */
    public void setValue(double value, boolean fireAction) {
        applyValue(formatDouble(value), fireAction);
    }

    private String formatDouble(double value) {
        return valueType == TYPE_INT ? String.valueOf(Utilities.roundToInt(value)) : String.valueOf(value);
    }

    /**
     * Every call marks DIRTY_VALUE, even when the value is unchanged; a requested action runs
     * first.
     */
    private void applyValue(String value, boolean fireAction) {
        this.value = value;
        if (fireAction) executeAction();
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the first item exactly equal to the value, or -1; for items {"1.0", "2"} and value
     * "2" it returns 1.
     */
    public int getValueIndex() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A value that does not parse, such as "" or "2.5", becomes a RuntimeException carrying the
     * control name and the original cause.
     */
    public int getIntValue() {
        try {
            return Integer.parseInt(getValue());
        } catch (Exception e) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.hel, getName(), e.toString()), e);
        }
    }

    public double getDoubleValue() {
        try {
            return Double.parseDouble(getValue());
        } catch (Exception e) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.hel, getName(), e.toString()), e);
        }
    }

    /**
     * Returns the array held by the control itself, so changing its elements marks nothing dirty.
     */
    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        setItems(items, false);
    }

    /**
     * Null counts as an empty list. Passing the array that is already held returns at once, even
     * if its elements were changed in place.
     */
    public void setItems(String[] items, boolean fireAction) {
        if (items == null) {
            items = new String[0];
        }
        if (items == this.items) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            // Each element of the caller's array is replaced by its trimmed form before
            // validation.
            items[i] = SharedUtils.trimToLineBreak(items[i]);
        }
        validateItems(items);
        this.items = items;
        if (!UtilitiesArray.arrayContains(this.items, value)) {
            if (!editable && items.length > 0) {
                applyValue(items[0], fireAction);
            } else {
                applyValue("", fireAction);
            }
        }
        // DIRTY_TEXT is marked whenever a new array is accepted, whether or not the value changed.
        markDirty(DefaultStyles.DIRTY_TEXT);
    }

    private void validateItems(String[] items) {
        // The index is declared outside the loops so the error message can name the failing
        // position and item; the original stack trace is kept on the new exception.
        int i = 0;
        try {
            if (valueType == TYPE_DOUBLE) {
                for (i = 0; i < items.length; i++) {
                    Double.parseDouble(items[i]);
                }
            } else if (valueType == TYPE_INT) {
                for (i = 0; i < items.length; i++) {
                    Integer.parseInt(items[i]);
                }
            }
        } catch (NumberFormatException e) {
            NumberFormatException nfe = new NumberFormatException(
                    SharedUtils.formatSafe(Messages.ien, i, items[i]));
            nfe.setStackTrace(e.getStackTrace());
            throw nfe;
        }
    }

    @Override
    protected String getSVGTag() {
        return "ControlComboBox";
    }

    @Override
    protected void collectSVGAttributes(List<String> attributeNames, List<String> attributeValues, boolean isRun) {
        super.collectSVGAttributes(attributeNames, attributeValues, isRun);
        if (isDirty(DefaultStyles.DIRTY_TEXT)) {
            // All items are packed into a single multi-line attribute value.
            DefaultStyles.addAttribute(attributeNames, attributeValues, "text-array", SharedUtils.svgPackageMultipleLines(items));
        }
        if (isDirty(DefaultStyles.DIRTY_EDITABLE)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "editable", editable);
        }
        if (isDirty(DefaultStyles.DIRTY_VALUE)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "value", value);
        }
    }

    @MireMexInternalAPI
    @Override
    public void executeUserAction(String value) {
        // Client text is normalized the same way as programmatic input: invalid text is ignored,
        // and valid text is applied with the action fired.
        setValue(value, true);
    }
}
