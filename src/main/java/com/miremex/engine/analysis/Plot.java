package com.miremex.engine.analysis;

import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

/**
 * Chart that plots a set of series datasets (by default, it is one series) along the horizontal axis (labeled as <b>X</b>)
 * and vertical axis (labeled as <b>Y</b>).
 *
 * @see DataSet
 * @see Chart2DPlot
 * @see Chart
 * 
 */
public class Plot extends Chart2DPlot
{
	private static final long serialVersionUID = -3081404804951469020L;
	
	/**
	 * Min x value of the datasets, updated each time the {@link #refresh()} method is called.
	 */
	private double minX;
	
	/**
	 * Max x value of the datasets, updated each time the {@link #refresh()} method is called.
	 */
	private double maxX;
	
	/**
	 * Min y value of the datasets, updated each time the {@link #refresh()} method is called.
	 */
	private double minY;
	
	/**
	 * Max y value of the datasets, updated each time the {@link #refresh()} method is called.
	 */
	private double maxY;
	
	/**
	 * X axis.
	 */
	private Axis xAxis;
	
	/**
	 * Y axis.
	 */
	private Axis yAxis;
	
	/**
	 * Horizontal scale settings go into scaleType, scaleMin and scaleMax, and vertical ones into
	 * scaleTypeY, scaleMinY and scaleMaxY. The superclass receives only the vertical set, so the
	 * horizontal set is written after it returns.
	 */
	public Plot(Presentable owner, 
			boolean visible, 
			double x, 
			double y, 
			double width, 
			double height, 
			Color fillColor, 
			Color lineColor, 
			double paddingTop, 
			double paddingLeft, 
			double paddingBottom, 
			double paddingRight, 
			Color titleColor, 
			Color labelsColor, 
			Color ticksColor, 
			double labelSpace, 
			Direction direction, 
			ScaleType scaleTypeX, 
			double minX, 
			double maxX, 
			ScaleType scaleTypeY,
			double minY,
			double maxY,
			GridPosition gridX, 
			GridPosition gridY, 
			Color gridLineColor, 
			Color gridLineColor2,
			List<DataSet> dataSets, 
			List<String> titles, 
			List<Appearance> appearances)
	{
		super(owner, visible, x, y, width, height, fillColor, lineColor, paddingTop, paddingLeft, paddingBottom, paddingRight, titleColor, labelsColor, ticksColor, labelSpace, direction, scaleTypeY, minY, maxY, gridX, gridY, gridLineColor, gridLineColor2, dataSets, titles, appearances);
		
		this.settings.scaleType = scaleTypeX;
		this.settings.scaleMin = minX;
		this.settings.scaleMax = maxX;
		
		// Must run after the horizontal settings are stored, because it checks both axes. With a
		// fixed scale whose min is not below its max, the constructor throws.
		updateAxes();
	}
	
	/**
	 * Sets the fixed horizontal scale of the chart to START ... END. In case of <b>Auto-scaling from 0</b> scale, the start
	 * value will be 0 regardless of what is set here. In case of <b>Auto-scaling</b> scale, the START and END values
	 * serve as the initial range of horizontal values displayed. If during the simulation run the displayed range becomes wider,
	 * the range will adjust accordingly. In the case of <b>Fixed</b> scale, the range will be limited to the value set
	 * here. Any x-values outside of this range will not be displayed on the chart.
	 * 
	 * @param min
	 *            Lower value on the horizontal axis.
	 * @param max
	 *            Upper value on the horizontal axis.
	 */
	public void setFixedHorizontalScale(double min, double max)
	{
		// The settings are written before updateAxes checks them, so an invalid range throws only
		// after it is already stored.
		this.settings.scaleType = ScaleType.SCALE_FIXED;
		this.settings.scaleMin = min;
		this.settings.scaleMax = max;
		
		markDirty(DefaultStyles.SCALE);
		updateAxes();
		updateView();
	}

	/**
	 * Sets the fixed vertical scale of this chart to START ... END. In case of <b>Auto-scaling from 0</b> type
	 * scale, the start value will be 0 regardless of what is set here. In case of <b>Auto-scaling</b> type scale,
	 * the START and END values serve as the initial range of vertical values displayed. If during the simulation run
	 * the displayed range becomes wider, the range will adjust accordingly. In the case of <b>Fixed</b> scale, the
	 * range will be limited to the value set here. Any y-values outside of this range will not be displayed on
	 * the chart.
	 * 
	 * @param min
	 *            Lower value on the vertical axis.
	 * @param max
	 *            Upper value on the vertical axis.
	 */
	@Override
	public void setFixedVerticalScale(double min, double max)
	{
		super.setFixedVerticalScale(min, max);
		updateAxes();
		updateView();
	}

	/**
	 * Redraws the Chart object reflecting any changes of parameters and values of associated datasets which occurred in the model.
	 */
	@Override
	public void refresh()
	{
		// Starting at +infinity/-infinity lets the first dataset's bounds take over. Auto-from-0
		// starts at 0 instead, so zero is always inside the range: x data in [5, 20] yields [0,
		// 20].
		if (this.settings.scaleType != ScaleType.SCALE_AUTO_FROM_0)
		{
			minX = Double.POSITIVE_INFINITY;
			maxX = Double.NEGATIVE_INFINITY;
		}
		else
			minX = maxX = 0;
		
		if (this.settings.scaleTypeY != ScaleType.SCALE_AUTO_FROM_0)
		{
			minY = Double.POSITIVE_INFINITY;
			maxY = Double.NEGATIVE_INFINITY;
		}
		else
			minY = maxY = 0;
		
		for (int i = 0; i < dataSets.size(); i++)
		{
			DataSet dataset = dataSets.get(i);
			// Bounds that are infinite in the outward direction are skipped. If every dataset is
			// skipped, minX stays +infinity and maxX stays -infinity.
			if (dataset.getXMin() < minX && dataset.getXMin() != Double.NEGATIVE_INFINITY)
				minX = dataset.getXMin();
			if (dataset.getXMax() > maxX && dataset.getXMax() != Double.POSITIVE_INFINITY)
				maxX = dataset.getXMax();
			if (dataset.getYMin() < minY && dataset.getYMin() != Double.NEGATIVE_INFINITY)
				minY = dataset.getYMin();
			if (dataset.getYMax() > maxY && dataset.getYMax() != Double.POSITIVE_INFINITY)
				maxY = dataset.getYMax();
		}

		// Fixed axes keep the range set in updateAxes, and only auto axes follow the data. The
		// axes are null while their grid is GRID_NONE.
		if (xAxis != null && this.settings.scaleType != ScaleType.SCALE_FIXED)
			xAxis.setRange(minX, maxX);
		if (yAxis != null && this.settings.scaleTypeY != ScaleType.SCALE_FIXED)
			yAxis.setRange(minY, maxY);
		
		super.refresh();
	}
	//-------------------------------------------------------------------------
	
	private void updateAxes()
	{
		// The negated comparison also rejects NaN bounds. Equal bounds are rejected too, since
		// they would give a zero range, which drawSeries divides by.
		if (this.settings.scaleType == ScaleType.SCALE_FIXED && !(this.settings.scaleMin < this.settings.scaleMax))
			throw EngineUtilities.presentableError(owner, Messages.invalidHorizontalScale);
		if (this.settings.scaleTypeY == ScaleType.SCALE_FIXED && !(this.settings.scaleMinY < this.settings.scaleMaxY))
			throw EngineUtilities.presentableError(owner, Messages.invalidVerticalScale);
		
		if (this.settings.gridPosition != GridPosition.GRID_NONE)
		{
			xAxis = new Axis(Direction.EAST, 
					this.settings.scaleType == ScaleType.SCALE_FIXED,
					this.settings.scaleType == ScaleType.SCALE_FIXED, 
					this.settings.gridPosition,
					DefaultStyles.defaultFont(), 
					this.settings.gridLineColor, 
					this.settings.gridLineColor2,
					true);
			xAxis.setSize(this.settings.width, this.settings.height);
			
			switch (this.settings.scaleType)
			{
			// Auto ranges are left to refresh(), which sets them from the data.
			case SCALE_AUTO: 
			case SCALE_AUTO_FROM_0: 
				break;
				
			case SCALE_FIXED:
				xAxis.setRange(this.settings.scaleMin, this.settings.scaleMax);
				break;
				
			default:
				throw new RuntimeException(SharedUtils.formatSafe(Messages.unknownHorizontalScaleType, 
						this.settings.scaleType));
			}
		}

		if (this.settings.gridPositionY != GridPosition.GRID_NONE)
		{
			yAxis = new Axis(Direction.NORTH, 
					this.settings.scaleTypeY == ScaleType.SCALE_FIXED, 
					this.settings.scaleTypeY == ScaleType.SCALE_FIXED,
					this.settings.gridPositionY,
					DefaultStyles.defaultFont(), 
					this.settings.gridLineColor, 
					this.settings.gridLineColor2, 
					true);
			yAxis.setSize(this.settings.width, this.settings.height);

			switch (this.settings.scaleTypeY)
			{
			case SCALE_AUTO: 
			case SCALE_AUTO_FROM_0: 
				break;
			case SCALE_FIXED:
				yAxis.setRange(this.settings.scaleMinY, this.settings.scaleMaxY);
				break;
				
			default:
				throw new RuntimeException(SharedUtils.formatSafe(Messages.unknownVerticalScaleType, 
						this.settings.scaleTypeY));
			}
		}
	}
	
	@Override
	@Deprecated
	protected void paintChart(Graphics2D g2d, int width, int height)
	{
		super.paintChart(g2d, width, height);
		
		if (xAxis != null)
			xAxis.setSize(width, height);
		if (yAxis != null)
			yAxis.setSize(width, height);
		
		// Draw the series
		
		if (dataSets.size() > 0)
		{
			g2d.setClip(0, 0, width, height);

			double xmin = 0, xmax = 0, ymin = 0, ymax = 0;
			switch (this.settings.scaleType)
			{
			case SCALE_AUTO: 
			case SCALE_AUTO_FROM_0: 

				// With an axis, its min and max are used. Without one, the raw data bounds from
				// the last refresh() are used.
				xmin = xAxis == null ? minX : xAxis.getMin();
				xmax = xAxis == null ? maxX : xAxis.getMax();

				// Stretches the range to include 0: [5, 20] becomes [0, 20], and [-8, -3] becomes
				// [-8, 0].
				if (this.settings.scaleType == ScaleType.SCALE_AUTO_FROM_0)
				{
					if (xmin > 0)
						xmin = 0;
					else if (xmax < 0)
						xmax = 0;
				}
				break;
				
			case SCALE_FIXED:
				xmin = this.settings.scaleMin;
				xmax = this.settings.scaleMax;
				break;
				
			// An unknown type leaves both bounds at 0, so the range is 0.
			default: 
				break;
			}

			switch (this.settings.scaleTypeY)
			{
			case SCALE_AUTO: 
			case SCALE_AUTO_FROM_0:

				ymin = yAxis == null ? minY : yAxis.getMin();
				ymax = yAxis == null ? maxY : yAxis.getMax();

				if (this.settings.scaleTypeY == ScaleType.SCALE_AUTO_FROM_0)
				{
					if (ymin > 0)
						ymin = 0;
					else if (ymax < 0)
						ymax = 0;
				}
				break;
				
			case SCALE_FIXED:
				ymin = this.settings.scaleMinY;
				ymax = this.settings.scaleMaxY;
				break;
				
			default: 
				break;
			}

			// These ranges are divisors in drawSeries. When max equals min the division gives
			// infinity or NaN, and the int cast turns those into Integer.MAX_VALUE/MIN_VALUE or 0.
			double xrange = xmax - xmin;
			double yrange = ymax - ymin;
			
			// With a selection, unselected series are painted first in the unselected color, so
			// the selected ones end up on top.
			if (!hasSelection())
			{
				for (int i = 0; i < dataSets.size(); i++)
					drawSeries(g2d, i, false, xmin, xrange, ymin, yrange, width, height);
			}
			else
			{
				// Draw all the series that are not selected
				for (int i = 0; i < dataSets.size(); i++)
				{
					if (!isSelected(i))
						drawSeries(g2d, i, true, xmin, xrange, ymin, yrange, width, height);
				}
				
				// Draw all the selected series on top
				for (int i = 0; i < dataSets.size(); i++)
				{
					if (isSelected(i))
						drawSeries(g2d, i, false, xmin, xrange, ymin, yrange, width, height);
				}
			}

			// The clip is cleared before the axes are painted, so their labels can fall outside
			// the plotting area.
			g2d.setClip(null);
		}
		
		if (xAxis != null)
			xAxis.paint(g2d);
		if (yAxis != null)
			yAxis.paint(g2d);
	}
	//-------------------------------------------------------------------------
	
	private void drawSeries(Graphics2D g2d, 
			int iSeries, boolean bSelected,
			double xmin, double xrange, 
			double ymin, double yrange,
			int width, int height)
	{
		DataSet dataset = dataSets.get(iSeries);
		// appearances is indexed in parallel with dataSets.
		Appearance appearance = appearances.get(iSeries);

		int n = dataset.size();
		if (n == 0)
			return;
		
		// bSelected set to true paints the series in unselectedColor.
		g2d.setColor(bSelected ? unselectedColor : appearance.color);
		g2d.setStroke(appearance.stroke);
				
		int i = 0;
		// Maps data to pixels, with y flipped so ymax lands at the top. With xmin 0, xrange 10,
		// width 200 and x 2.5, the pixel is 50.
		int x1 = (int) ((dataset.getX(i) - xmin) / xrange * width);
		int y1 = (int) (height - (dataset.getY(i) - ymin) / yrange * height);
		
		// Draw the first point
		if (appearance.pointStyle != PointStyle.POINT_NONE && inBounds(x1, y1, width, height))
			drawPoint(g2d, x1, y1, appearance.pointStyle);
		
		for (int i2 = 0; i2 < n - 1; i2++) 
		{
			i++;
			int x2 = (int) ((dataset.getX(i) - xmin) / xrange * width);
			int y2 = (int) (height - (dataset.getY(i) - ymin) / yrange * height);
			
			// Points that round to the same pixel as the previous one are neither drawn nor
			// connected.
			if (x2 != x1 || y2 != y1)
			{
				// A segment is drawn when either endpoint is inside, and the clip trims the rest.
				// A segment whose endpoints are both outside is skipped even if it crosses the
				// area.
				if (appearance.lineVisible && (inBounds(x1, y1, width, height) || inBounds(x2, y2, width, height)))
				{
					if (appearance.interpolationType == INTERPOLATION_LINEAR)
					{
						g2d.drawLine(x1, y1, x2, y2);
					}
					else
					{
						// Step interpolation: horizontal at the previous y, then vertical to the
						// new y.
						g2d.drawLine(x1, y1, x2, y1);
						g2d.drawLine(x2, y1, x2, y2);
					}
				}
				if (appearance.pointStyle != PointStyle.POINT_NONE && inBounds(x2, y2, width, height))
					drawPoint(g2d, x2, y2, appearance.pointStyle);
			}
			y1 = y2;
			x1 = x2;
		}
		
	}
	//-------------------------------------------------------------------------
	
	@Override
	protected String getShapeTypeName()
	{
		return "ChartPlot";
	}
	
	@Override
	void addSpecificAttributes(List<String> keys, List<String> values)
	{
		DefaultStyles.addAttribute(keys, values, "scale-type-x", this.settings.scaleType);
		// Min and max are written only for fixed scales.
		if (this.settings.scaleType == ScaleType.SCALE_FIXED)
		{
			DefaultStyles.addAttribute(keys, values, "scale-min-x", this.settings.scaleMin);
			DefaultStyles.addAttribute(keys, values, "scale-max-x", this.settings.scaleMax);
		}
		
		DefaultStyles.addAttribute(keys, values, "scale-type-y", this.settings.scaleTypeY);
		if (this.settings.scaleTypeY == ScaleType.SCALE_FIXED)
		{
			DefaultStyles.addAttribute(keys, values, "scale-min-y", this.settings.scaleMinY);
			DefaultStyles.addAttribute(keys, values, "scale-max-y", this.settings.scaleMaxY);
		}
	}
}
