package com.miremex.engine.analysis;

import com.miremex.engine.Presentable;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class of the charts that show data items as parts of their total.
 */
public abstract class Chart1DSum extends Chart {

	private static final long serialVersionUID = -7789211592813064172L;

	/** The data items: the items of the chart. */
	protected final List<DataItem> dataItems;
	/** The colors of the items. */
	protected final List<Color> colors;
	/** The share of each item in the total, updated by {@link #updateTotals()}. */
	protected final List<Double> fractions = new ArrayList<>();
	/** The total of the item values, updated by {@link #updateTotals()}. */
	protected double totalValue;

	@SuppressWarnings("unchecked")
	protected Chart1DSum(Presentable owner, boolean visible, double x, double y, double width, double height,
			Color fillColor, Color lineColor,
			double paddingTop, double paddingLeft, double paddingBottom, double paddingRight,
			Color titleColor, Color labelsColor, Color ticksColor, double labelSpace, Direction direction,
			List<DataItem> dataItems, List<String> titles, List<Color> colors) {
		super(owner, visible, x, y, width, height, fillColor, lineColor, paddingTop, paddingLeft, paddingBottom, paddingRight,
				titleColor, labelsColor, ticksColor, labelSpace, direction, dataItems, titles);
		this.dataItems = (List<DataItem>) (List<?>) items;
		// Given no colors, each item has none (null) until one is set.
		this.colors = colors != null ? colors : new ArrayList<Color>(Collections.nCopies(items.size(), null));
		settings.stackDirection = direction;
		updateTotals();
	}

	/**
	 * Recomputes the total of the item values and the share of each item in it (0 while the total is 0).
	 */
	protected void updateTotals() {
		double total = 0;
		for (DataItem item : dataItems)
			total += item.getValue();
		totalValue = total;
		fractions.clear();
		for (DataItem item : dataItems)
			fractions.add(total != 0 ? item.getValue() / total : 0.0);
	}

	@Override
	public Color getColor(int index) {
		return colors.get(index);
	}

	@Override
	public void setColor(int index, Color color) {
		colors.set(index, color);
		super.setColor(index, color);
	}

	@Override
	protected int removeItem(ChartItem item) {
		int index = super.removeItem(item);
		if (index >= 0 && index < colors.size())
			colors.remove(index);
		return index;
	}

	@Override
	protected void writeState(List<String> names, List<String> values, boolean forRecord) {
		super.writeState(names, values, forRecord);
		boolean itemsChanged = isDirty(DefaultStyles.PROPERTY_ITEMS);
		if (itemsChanged) {
			DefaultStyles.addAttribute(names, values, "clear-items");
			for (int i = 0; i < dataItems.size(); i++)
				DefaultStyles.addAttribute(names, values, "item", SVGUtils.svgColor(getColor(i)) + '\n' + (i < legends.size() ? legends.get(i) : "") + '\n');
			DefaultStyles.addAttribute(names, values, "items-completed");
		}
		if (itemsChanged || isDirty(DefaultStyles.PROPERTY_DATA)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < dataItems.size(); i++)
				sb.append(i == 0 ? "" : ":").append(SVGUtils.svgNumberFormat(dataItems.get(i).getValue()));
			DefaultStyles.addAttribute(names, values, "values", sb.toString());
		}
	}

	@Override
	void addSpecificAttributes(List<String> keys, List<String> values) {
		super.addSpecificAttributes(keys, values);
		DefaultStyles.addAttribute(keys, values, "stack-direction", settings.stackDirection);
		DefaultStyles.addAttribute(keys, values, "scale-type", settings.scaleType);
		DefaultStyles.addAttribute(keys, values, "scale-max", settings.scaleMax);
		DefaultStyles.addAttribute(keys, values, "bar-width", settings.barWidth);
	}
}
