package com.miremex.engine.analysis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.Shape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Base class of the charts: a rectangle of the given size with paddings around the chart area,
 * showing a list of chart items with their legends. The user may select items at the client;
 * the items that are not selected are then drawn in {@link #unselectedColor}.
 */
public abstract class Chart extends Shape {

	private static final long serialVersionUID = -2319872304471723345L;

	/**
	 * A direction on the chart.
	 */
	public enum Direction {
		NORTH, EAST, SOUTH, WEST
	}

	/**
	 * Where the grid and its labels of an axis are drawn.
	 */
	public enum GridPosition {
		/** No grid. */
		GRID_NONE,
		/** Grid with the labels at the default side. */
		GRID_DEFAULT
	}

	public static final Direction NORTH = Direction.NORTH;
	public static final Direction EAST = Direction.EAST;
	public static final Direction SOUTH = Direction.SOUTH;
	public static final Direction WEST = Direction.WEST;
	public static final GridPosition GRID_DEFAULT = GridPosition.GRID_DEFAULT;
	public static final ScaleType SCALE_FIXED = ScaleType.SCALE_FIXED;

	/**
	 * The settings of a chart. Each kind of chart uses those it needs.
	 */
	static class Settings implements Serializable {
		private static final long serialVersionUID = 5106423887604117254L;

		double width, height;
		Color fillColor, lineColor;
		double paddingTop, paddingLeft, paddingBottom, paddingRight;
		Color titleColor, labelsColor, ticksColor;
		double labelSpace;
		Direction direction;
		/** Horizontal (or the only) scale. */
		ScaleType scaleType;
		double scaleMin, scaleMax;
		/** Vertical scale. */
		ScaleType scaleTypeY;
		double scaleMinY, scaleMaxY;
		GridPosition gridPosition, gridPositionY;
		Color gridLineColor, gridLineColor2;
		Direction stackDirection;
		double barWidth;
	}

	/** Color of the items that are not selected while some item is. */
	protected Color unselectedColor = new Color(0xDCDCDC);
	/** Border color of the items that are not selected while some item is. */
	protected Color unselectedLineColor = new Color(0xA0A0A0);

	protected final Presentable owner;
	final Settings settings = new Settings();
	protected final List<ChartItem> items;
	protected final List<String> legends;

	private final BitSet selection = new BitSet();
	/** Versions of the items at the last refresh. */
	private transient long[] seenVersions;

	@SuppressWarnings("unchecked")
	protected Chart(Presentable owner, boolean visible, double x, double y, double width, double height,
			Color fillColor, Color lineColor,
			double paddingTop, double paddingLeft, double paddingBottom, double paddingRight,
			Color titleColor, Color labelsColor, Color ticksColor, double labelSpace, Direction direction,
			List<? extends ChartItem> items, List<String> legends) {
		this.owner = owner;
		this.visible = visible;
		this.x = x;
		this.y = y;
		settings.width = width;
		settings.height = height;
		settings.fillColor = fillColor;
		settings.lineColor = lineColor;
		settings.paddingTop = paddingTop;
		settings.paddingLeft = paddingLeft;
		settings.paddingBottom = paddingBottom;
		settings.paddingRight = paddingRight;
		settings.titleColor = titleColor;
		settings.labelsColor = labelsColor;
		settings.ticksColor = ticksColor;
		settings.labelSpace = labelSpace;
		settings.direction = direction;
		this.items = items != null ? (List<ChartItem>) items : new ArrayList<ChartItem>();
		this.legends = legends != null ? legends : new ArrayList<String>();
	}

	/**
	 * Returns the name of the kind of chart, sent to the client.
	 */
	protected abstract String getShapeTypeName();

	/**
	 * Returns the color of the item with the given index.
	 */
	public abstract Color getColor(int index);

	/**
	 * Sets the color of the item with the given index.
	 */
	public void setColor(int index, Color color) {
		markDirty(DefaultStyles.PROPERTY_ITEMS);
	}

	/**
	 * Redraws the chart reflecting the changes of its items.
	 */
	public void refresh() {
		int n = items.size();
		if (seenVersions == null || seenVersions.length != n) {
			seenVersions = new long[n];
			java.util.Arrays.fill(seenVersions, -1);
		}
		boolean changed = false;
		for (int i = 0; i < n; i++) {
			long v = items.get(i).getVersion();
			if (v != seenVersions[i]) {
				seenVersions[i] = v;
				changed = true;
			}
		}
		if (changed)
			updateView();
	}

	@Override
	public void updateDynamicProperties() {
		super.updateDynamicProperties();
		refresh();
	}

	/**
	 * Makes the client redraw the data of the chart.
	 */
	protected void updateView() {
		markDirty(DefaultStyles.PROPERTY_DATA);
	}

	/**
	 * Called when items are added or removed.
	 */
	protected void onItemsChanged() {
		seenVersions = null;
		selection.clear();
		markDirty(DefaultStyles.PROPERTY_ITEMS);
		updateView();
	}

	/**
	 * Removes the item and its legend.
	 * @return the index the item had, or -1 if it is not in the chart
	 */
	protected int removeItem(ChartItem item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			items.remove(index);
			if (index < legends.size())
				legends.remove(index);
			onItemsChanged();
		}
		return index;
	}

	/**
	 * Returns whether some item is selected.
	 */
	public boolean hasSelection() {
		return !selection.isEmpty();
	}

	/**
	 * Returns whether the item with the given index is selected.
	 */
	public boolean isSelected(int index) {
		return selection.get(index);
	}

	/**
	 * Handles a click on an item at the client: the action is the index of the item, whose
	 * selection is toggled; any other index clears the selection.
	 */
	@Override
	@MireMexInternalAPI
	public void executeUserAction(String action) {
		int index;
		try {
			index = Integer.parseInt(action.trim());
		} catch (NumberFormatException e) {
			return;
		}
		if (index >= 0 && index < items.size())
			selection.flip(index);
		else
			selection.clear();
		markDirty(DefaultStyles.DIRTY_VALUE);
		updateView();
	}

	@Override
	public boolean contains(double px, double py) {
		return DefaultStyles.isInsideRectangle(DefaultStyles.toLocalX(px, py, x, y, rotation, scaleX),
				DefaultStyles.toLocalY(px, py, x, y, rotation, scaleY), settings.width, settings.height);
	}

	@Override
	protected String getSVGTag() {
		return "chart";
	}

	@Override
	@MireMexInternalAPI
	public void postSVGShapeSpecificAttributes(List<String> names, List<String> values, boolean isRun) {
		super.postSVGShapeSpecificAttributes(names, values, isRun);
		writeState(names, values, isRun);
	}

	/**
	 * Writes the attributes of the chart that changed.
	 */
	protected void writeState(List<String> names, List<String> values, boolean forRecord) {
		if (isDirty(DefaultStyles.DIRTY_LAYOUT)) {
			DefaultStyles.addAttribute(names, values, "chart-type", getShapeTypeName());
			DefaultStyles.addAttribute(names, values, "width", settings.width);
			DefaultStyles.addAttribute(names, values, "height", settings.height);
			DefaultStyles.addAttribute(names, values, "fill", settings.fillColor);
			DefaultStyles.addAttribute(names, values, "stroke", settings.lineColor);
			DefaultStyles.addAttribute(names, values, "padding", SVGUtils.svgNumberFormat(settings.paddingTop) + ":" + SVGUtils.svgNumberFormat(settings.paddingLeft) + ":"
					+ SVGUtils.svgNumberFormat(settings.paddingBottom) + ":" + SVGUtils.svgNumberFormat(settings.paddingRight));
			DefaultStyles.addAttribute(names, values, "title-color", settings.titleColor);
			DefaultStyles.addAttribute(names, values, "labels-color", settings.labelsColor);
			DefaultStyles.addAttribute(names, values, "ticks-color", settings.ticksColor);
			DefaultStyles.addAttribute(names, values, "label-space", settings.labelSpace);
			DefaultStyles.addAttribute(names, values, "direction", settings.direction);
		}
		if (isDirty(DefaultStyles.DIRTY_VALUE)) {
			DefaultStyles.addAttribute(names, values, "selection",
					selection.stream().mapToObj(String::valueOf).collect(java.util.stream.Collectors.joining(",")));
		}
	}

	/**
	 * Writes the attributes specific to the kind of chart.
	 */
	void addSpecificAttributes(List<String> keys, List<String> values) {
		DefaultStyles.addAttribute(keys, values, "grid", settings.gridPosition);
		DefaultStyles.addAttribute(keys, values, "grid-color", settings.gridLineColor);
		DefaultStyles.addAttribute(keys, values, "grid-color-2", settings.gridLineColor2);
	}

	/**
	 * Paints the chart in its own frame: background, the chart area inside the paddings and the legend below it.
	 */
	@Deprecated
	public void paint(Graphics2D g) {
		int w = (int) Math.round(settings.width), h = (int) Math.round(settings.height);
		if (settings.fillColor != null) {
			g.setColor(settings.fillColor);
			g.fillRect(0, 0, w, h);
		}
		int left = (int) settings.paddingLeft, top = (int) settings.paddingTop;
		int cw = (int) (w - settings.paddingLeft - settings.paddingRight);
		int ch = (int) (h - settings.paddingTop - settings.paddingBottom);
		g.translate(left, top);
		paintChart(g, cw, ch);
		g.translate(-left, -top);
		g.setFont(DefaultStyles.defaultFont());
		int lineHeight = 20;
		int legendTop = top + ch + (int) settings.labelSpace;
		for (int i = 0; i < legends.size(); i++) {
			int ly = legendTop + i * lineHeight;
			g.translate(left, ly);
			drawLegendEntry(g, i);
			if (settings.titleColor != null)
				g.setColor(settings.titleColor);
			g.drawString(String.valueOf(legends.get(i)), 22, 14);
			g.translate(-left, -ly);
		}
		if (settings.lineColor != null) {
			g.setColor(settings.lineColor);
			g.drawRect(0, 0, w, h);
		}
	}

	/**
	 * Paints the chart area.
	 */
	@Deprecated
	protected void paintChart(Graphics2D g, int width, int height) {
		if (settings.ticksColor != null) {
			g.setColor(settings.ticksColor);
			g.setStroke(DefaultStyles.getBorderStroke());
			g.drawRect(0, 0, width, height);
		}
	}

	/**
	 * Paints the sample of the item with the given index in the legend: a square of its color.
	 */
	@Deprecated
	protected void drawLegendEntry(Graphics2D g, int index) {
		g.setColor(getColor(index));
		g.fillRect(5, 5, 12, 12);
	}
}
