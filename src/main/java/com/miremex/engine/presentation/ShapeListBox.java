/*
 * A list-box control that holds item strings and a selection, kept both as an array of values and
 * as a single current value equal to the first of them. Setters by value, by index or by index
 * array all replace both fields, optionally fire the control's action, then mark the value dirty.
 * setItems cuts each item at its first line break and reapplies the selection when some selected
 * values are no longer items. collectSVGAttributes writes only the parts flagged dirty.
 * executeUserAction takes the user's selection as newline-joined text and applies it with the
 * action fired.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Represents a multiple choice list control element of SVG presentation
 */
public class ShapeListBox extends ShapeInputControl {

	private static final long serialVersionUID = -4899073828843781821L;
	/**
	 * Mirrors values[0], or is null when values is empty; every setter updates the two together.
	 */
	@MireMexInternalAPI public String value;
	/**
	 * Starts empty so that setItems, called from the constructor, can loop over it before any
	 * selection exists.
	 */
	@MireMexInternalAPI public String[] values = new String[0];
    private String[] items;
    private boolean multiple;

	public ShapeListBox(Presentable owner, boolean visible, double x, double y,
			double width, double height, Color color, Color fillColor,
			Font font, String[] items, boolean multiple) {
		// Delegates with enabled set to true.
		this(owner, visible, x, y, width, height, color, fillColor, true, font, items, multiple);
	}
    public ShapeListBox( Presentable owner, boolean visible, double x, double y, double width, double height, Color textColor, Color fillColor, boolean enabled, Font font, String[] items, boolean multiple ) {
        super(owner, visible, x, y, width, height, textColor, fillColor, font, enabled);
        this.multiple = multiple;
        // values is still empty here, so setItems only stores the items and marks them dirty.
        setItems(items);
        checkEngineState();
    }

	public void setValue( String value ) {
        setValue(value, false);
    }

    public void setValue( String value, boolean fireAction ) {
        // A null value clears the selection; any other string becomes the only selection, even if
        // it is not one of the items.
        if (value == null) {
            this.values = new String[0];
            this.value = null;
        } else {
            this.values = new String[]{value};
            this.value = value;
        }
        // The action runs after both fields are updated, so it sees the new selection.
        if (fireAction) {
            executeAction();
        }
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    public void setValueIndex(int index) {
        setValueIndex(index, false);
    }

    public void setValueIndex(int index, boolean fireAction) {
        // An out-of-range index, such as -1 or items.length, clears the selection instead of
        // throwing.
        if (index < 0 || items.length - 1 < index) {
            this.values = new String[0];
            this.value = null;
        } else {
            this.values = new String[]{items[index]};
            this.value = items[index];
        }
        if (fireAction) {
            executeAction();
        }
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    public void setValues(String[] values) {
        setValues(values, false);
    }

    /**
     * sets value, processes elements are not present in items
     */
    public void setValues(String[] values, boolean fireAction) {
        applyValues(values, fireAction);
    }

    /**
     * sets value, processes elements are not present in items
     */
    private void applyValues(String[] values, boolean fireAction) {
        if (values == null || values.length == 0) {
            this.values = new String[0];
            this.value = null;
        } else {
            // The caller's array is stored without copying.
            this.values = values;
            this.value = values[0];
        }
        if (fireAction) {
            executeAction();
        }
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    public void setValuesIndices(int[] indices) {
        setValuesIndices(indices, false);
    }

    public void setValuesIndices(int[] indices, boolean fireAction) {
        if (indices == null || indices.length == 0) {
            this.values = new String[0];
            this.value = null;
        } else {
            // Each index must lie within items because it is used directly as an array index.
            this.values = new String[indices.length];
            for( int i = 0; i < indices.length; i++ ) {
                values[i] = items[indices[i]];
            }
            this.value = values[0];
        }
        if (fireAction) {
            executeAction();
        }
        markDirty(DefaultStyles.DIRTY_VALUE);
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns the position of the first item equal to value, or -1 when nothing is selected or
     * value is not an item.
     */
    public int getValueIndex() {
        if (this.value == null) {
            return -1;
        }
        for( int i = 0; i < items.length; i++ ) {
            if (items[i].equals(this.value)) {
                return i;
            }
        }
        return -1;
    }

    public String[] getValues() {
        return this.values;
    }

    /**
     * Returns the indices of the selected items (values) in the items array,
     * in the order of the items
     */
    public int[] getValuesIndices() {
        if (values.length == 0) {
            return new int[0];
        }
        List<Integer> valList = new ArrayList<>();
        List<String> valuesList = Arrays.asList(this.values);
        // The loop walks items rather than values, so the result follows item order; for example,
        // items {a,b,c} with values {c,a} give {0,2}.
        for( int i = 0; i < items.length; i++ ) {
            if (valuesList.contains(items[i])) {
                valList.add(i);
            }
        }
        final int[] result = new int[valList.size()];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = valList.get(i);
        }
        return result;
    }

    public String[] getItems() {
        return this.items;
    }

    /**
     * Sets list control items, for each item processed to remove everything after "newline" (\n)
     */
    public void setItems(String[] items) {
        setItems(items, false);
    }

    public void setItems(String[] items, boolean fireAction) {
        if (items == null) {
            items = new String[0];
        }
        // Items are trimmed in place in the caller's array.
        for( int i = 0; i < items.length; i++ ) {
            items[i] = SharedUtils.trimToLineBreak(items[i]);
        }
        this.items = items;
        List<String> newValues = new ArrayList<>();
        Set<String> itemsSet = EngineUtilities.setOf(this.items);
        // Keeps only the selected values that are still items; for example, values {a,x} with
        // items {a,b} leave {a}.
        for( String value : values ) {
            if (itemsSet.contains(value)) {
                newValues.add(value);
            }
        }
        // When every value survives, the selection is left as it is and no action fires; otherwise
        // applyValues resets value to the first survivor, or to null if none survive.
        if (newValues.size() != values.length) {
            applyValues(
                    newValues.toArray(new String[newValues.size()]),
                    fireAction
            );
        }
        markDirty(DefaultStyles.DIRTY_ITEMS);
    }

	@Override
	protected String getSVGTag() {
        return "ControlListBox";
	}

	@Override
	protected void collectSVGAttributes(List<String> attributeNames,	List<String> attributeValues, boolean isRun) {
		super.collectSVGAttributes(attributeNames, attributeValues, isRun);

        // Each attribute is written only while its dirty flag is set, so parts that have not
        // changed are not sent again.
        if (isDirty(DefaultStyles.DIRTY_ITEMS)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "text-array", SharedUtils.svgPackageMultipleLines(items));
        }
        if(isDirty(DefaultStyles.DIRTY_MULTIPLE)){
            DefaultStyles.addAttribute(attributeNames, attributeValues, "multiple", multiple);
        }
        if (isDirty(DefaultStyles.DIRTY_VALUE)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "value", SharedUtils.svgPackageMultipleLines(values));
        }
	}

	@MireMexInternalAPI
	@Override
	public void executeUserAction(String newValue) {
        String[] values;
        // An empty string means no selection; otherwise the text is split on newlines, so "a\nb"
        // becomes {"a","b"}, and String.split drops trailing empty entries.
        if (newValue.equals("")) {
            values = null;
        } else {
            values = newValue.split("\n");
        }
        // Passes true so that a selection made by the user fires the control's action.
        setValues(values, true);
	}

}
