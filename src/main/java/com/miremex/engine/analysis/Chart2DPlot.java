/*
 * Keeps a list of Appearance objects that runs in step with the chart's data sets, so that
 * appearance i styles data set i. Every addDataSet overload ends in the one that appends an
 * appearance and then the data set. removeItem drops the appearance at the index of the removed
 * item. The constructor checks that the two lists have the same size. The appearances set how
 * legend samples are drawn and are written into the item state, which is sent before the data
 * state whenever the items change.
 */
package com.miremex.engine.analysis;

import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all types of 2D charts.
 * 
 */
public abstract class Chart2DPlot extends Chart2D {

	private static final long serialVersionUID = 3638272481138477394L;

	/**
	 * Holds the drawing style of one data set. BasicStroke is not Serializable, so the strokes are
	 * transient: writeObject stores only the line width, and readObject rebuilds both strokes from
	 * it.
	 */
	public static class Appearance implements Serializable {
		private static final long serialVersionUID = 7443426896864212118L;

		Color color;
		boolean lineVisible, filled;
		InterpolationType interpolationType;
		PointStyle pointStyle;
		
		/**
		 * The selection stroke is four times as wide as the normal stroke and uses butt caps and
		 * miter joins; for example, a width of 1.5 gives a selection stroke of width 6.
		 */
		transient BasicStroke stroke, selectionStroke;
		
		public Appearance(Color color, boolean lineVisible, InterpolationType interpolationType, double lineWidth, PointStyle pointStyle) {
			this(color, lineVisible, false, interpolationType, lineWidth, pointStyle);
		}
		
		public Appearance(Color color, boolean lineVisible, boolean filled, InterpolationType interpolationType, double lineWidth, PointStyle pointStyle) {
			this.color = color;
			this.lineVisible = lineVisible;
			this.filled = filled;
			this.interpolationType = interpolationType;
			updateStrokes((float) lineWidth);
			this.pointStyle = pointStyle;
		}
		
		private void updateStrokes(float w) {
			this.stroke = new BasicStroke(w);
			this.selectionStroke = new BasicStroke(w * 4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		}
		
		/**
		 * The width is written after the default fields, and readObject must read it back at that
		 * same position in the stream.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeFloat(stroke.getLineWidth());
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			updateStrokes(in.readFloat());
		}
		
	}
	
	// triangle point shape, shifted to the point position while drawing
	final private int[] triXs = {-3, 0, 3};
	final private int[] triYs = { 2,-3, 2};

	/**
	 * Must stay the same length as items and in the same order, because legend drawing and state
	 * writing look up appearances by item index.
	 */
	protected List<Appearance> appearances;

	public Chart2DPlot(
		Presentable owner, boolean visible,
		double x, double y, double width, double height, 
		Color fillColor, Color lineColor, 
		double paddingTop, double paddingLeft, double paddingBottom, double paddingRight,
		Color titleColor, Color labelsColor, Color ticksColor, double labelSpace,
		Direction direction,
		ScaleType scale, double scaleMin, double scaleMax,
		GridPosition gridX, GridPosition gridY,
		Color gridLineColor, Color gridLineColor2,
		List<DataSet> dataSets, List<String> legends,
		List<Appearance> appearances)
	{
		super(owner, visible, x, y, width, height,
				fillColor, lineColor, 
				paddingTop, paddingLeft, paddingBottom, paddingRight,
				titleColor, labelsColor, ticksColor, 
				labelSpace,
				direction,
				scale, scaleMin, scaleMax,
				gridX, gridY,
				gridLineColor, gridLineColor2,
				dataSets, legends);
		
		// A null list becomes an empty one. A list that is passed in is stored as it is, not
		// copied.
		if (appearances == null) this.appearances = new ArrayList<Appearance>();
		else this.appearances = appearances;
		
		// Throws a presentable error when the counts differ, so a non-empty dataSets list needs a
		// matching number of appearances.
		checkAppearanceCount();
	}

	/**
	 * Adds a data set to the chart, and converts all the appearance properties to a valid appearance item.
	 */	
	public void addDataSet(DataSet data, String legend,
		Color color, boolean lineVisible,
		InterpolationType it,
		double width, PointStyle pointStyle)
	{
		addDataSet(data, legend, new Appearance(color, lineVisible, it, width, pointStyle));
	}
	
	@Deprecated
	public void addDataSet(DataSet data, String legend,
			Color color, boolean lineVisible, boolean filled,
			InterpolationType it,
			double width, PointStyle pointStyle)
		{
			addDataSet(data, legend, new Appearance(color, lineVisible, filled, it, width, pointStyle));
		}
	
	/**
	 * The appearance is appended before the data set, so both land at the same index before
	 * onItemsChanged runs.
	 */
	public void addDataSet(DataSet data, String legend, Appearance appearance) {
		appearances.add(appearance);
		super.addDataSet(data, legend);
		onItemsChanged();
	}
	
	@Override
	public void addDataSet(DataSet data, String legend) {
		// Uses the default style: royal blue, a visible line, linear interpolation, width 1 and no
		// point markers.
		addDataSet(data, legend, UtilitiesColor.royalBlue, true, INTERPOLATION_LINEAR, 1, POINT_NONE);
	}
	
	/**
	 * Adds a data set with the default legend and the default appearance.
	 */	 
	public void addDataSet(DataSet data) {
		addDataSet(data, Messages.DEFAULT_LEGEND, UtilitiesColor.royalBlue, true, INTERPOLATION_LINEAR, 1, POINT_NONE);
	}

	/**
	 * Fixes the value scale ranging from lowerLimit to upperLimit.
	 * 
	 * @param lowerLimit The lower limit of the value scale.
	 * @param upperLimit The upper limit of the value scale.
	 */
	public void setFixedVerticalScale(double lowerLimit, double upperLimit) {
		settings.scaleTypeY = SCALE_FIXED;
		settings.scaleMinY = lowerLimit;
		settings.scaleMaxY = upperLimit;
		// Marking the scale dirty causes the new fixed limits to be written out.
		markDirty(DefaultStyles.PROPERTY_SCALE);
	}
	
	@Override
	protected int removeItem(ChartItem item) {
		int index = super.removeItem(item);
		// A negative index means no item was removed. Otherwise the appearance at the same index
		// is removed so the two lists stay aligned.
		if (index >= 0) appearances.remove(index);
		return index;
	}
	
	public Appearance getAppearance(int index) {
		return appearances.get(index);
	}
	
	@Override
	public void setColor(int index, Color color) {
		// get throws on an index that is out of range; the null check only covers null entries in
		// the list.
		Appearance app = appearances.get(index);
		if (app == null) return;
		app.color = color;
		super.setColor(index, color);
	}
	
	@Override
	public Color getColor(int index) {
		Appearance app = appearances.get(index);
		return app != null ? app.color : null;
	}
	
	private void checkAppearanceCount() {
		if (appearances.size() != items.size()) {
			throw EngineUtilities.presentableError(owner, Messages.APPEARANCE_COUNT_MISMATCH);
		}
	}
	
	protected void drawPoint(Graphics2D g, int x, int y, PointStyle shape) {
		switch (shape) {
		case POINT_NONE:
			return;
		case POINT_SQUARE:
			// Squares and circles are 4 by 4 pixels, with their top-left corner 2 pixels up and
			// left of the point.
			g.fillRect(x - 2, y - 2, 4, 4);
			break;
		case POINT_CIRCLE:
			g.fillOval(x - 2, y - 2, 4, 4);
			break;
		case POINT_TRIANGLE:
			// The shared offset arrays are shifted to the point, drawn and shifted back while
			// holding a lock, so two concurrent draws cannot mix their offsets. For example, the
			// point (10,20) gives the vertices (7,22), (10,17) and (13,22).
			synchronized (triXs) {
				for (int i = 0; i < 3; i++) {
					triXs[i] += x;
					triYs[i] += y;
				}
				g.fillPolygon(triXs, triYs, 3);
				for (int i = 0; i < 3; i++) {
					triXs[i] -= x;
					triYs[i] -= y;
				}
			}
			break;
		}
	}
	
	protected static boolean inBounds(int x, int y, int width, int height) {
		// Both edges are inclusive, so x equal to width still counts as inside.
		if (x >= 0 && x <= width && y >= 0 && y <= height) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void drawLegendEntry(Graphics2D g, int index) {
		Appearance app = appearances.get(index);
		g.setColor(app.color);
		// The legend sample uses fixed local coordinates: a line from x 5 to x 17 at y 10, with
		// markers at x 7 and x 14.
		final int y = 10;
		if (app.lineVisible) {
			g.setStroke(app.stroke);
			g.drawLine(5, y, 17, y);
		}
		if (app.pointStyle != POINT_NONE) {
			drawPoint(g, 7, y, app.pointStyle);
			drawPoint(g, 14, y, app.pointStyle);
		}
	}
	
	@Override
	protected void writeState(List<String> names, List<String> values, boolean forRecord) {
		super.writeState(names, values, forRecord);
		
		if (isDirty(DefaultStyles.PROPERTY_ITEMS)) {
			// Sends "clear-items", then one "item" per legend, then "items-completed". Each item
			// holds seven newline-separated fields: color, legend, line visibility, width,
			// interpolation, point style and filled.
			DefaultStyles.addAttribute(names, values, "clear-items");
			
			for  (int i = 0; i < legends.size(); i++) {
				Appearance app = appearances.get(i);
				
				String item;
				item = ""; 
				item += SVGUtils.svgColor(app.color) + '\n';
				item += legends.get(i) + '\n';
				// A zero-width stroke reports the line as not visible, whatever lineVisible says.
				item += (app.stroke.getLineWidth() == 0 ? "false" : app.lineVisible) + "\n";
				item += SVGUtils.svgNumberFormat(app.stroke.getLineWidth()) + '\n';
				item += app.interpolationType + "\n";
				item += app.pointStyle + "\n";
				item += app.filled + "\n";
				
				DefaultStyles.addProperty(names, values, "item", item);
			}
			DefaultStyles.addAttribute(names, values, "items-completed");
		}
	
  		// After a change to the items, the data state is written with the flag false. When only
  		// the data changed, it is written with the flag true.
  		if (isDirty(DefaultStyles.PROPERTY_ITEMS))
  			writeDataState(names, values, false);
  		else if (isDirty(DefaultStyles.PROPERTY_DATA))
  			writeDataState(names, values, true);
	}
}
