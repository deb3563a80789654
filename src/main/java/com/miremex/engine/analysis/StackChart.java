package com.miremex.engine.analysis;

import com.miremex.engine.Presentable;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;

/**
 * A <i>stack chart</i> displays a set of values as a stack of colored
 * progress bars representing fragments of whole. The length of each bar is
 * proportional to the corresponding value.
 * <p>
 * The <i>stack chart</i> is highly flexible
 * which lets you customize the following properties:
 * <ul>
 * <li>Relative <i>position</i> of the stack
 * <li>Relative <i>direction</i> of the bars
 * <li>Color of each bar
 * <li>Label under each bar with custom text
 * </ul>
 * <p>
 * If a data item is selected, the stack chart is redrawn
 * applying visual effects to highlight selected item or items. Selected
 * items keep their own color, while the items that are not selected are
 * drawn in the unselected color with a border around.
 * <p>
 * A <i>stack chart</i> representation helps in understanding of a relationship of a
 * whole to its parts and makes it possible to perform comparison between
 * parts easy. This is helpful when you need to see how much each part
 * contributes to the whole object, i.e. to estimate the influence of each
 * part. A <i>stack chart</i> can also be helpful when comparing volumes of
 * data.
 * 
 * @see Chart1DSum
 * @see Chart
 * 
 */
public class StackChart extends Chart1DSum
{
	private static final long serialVersionUID = -3894497970184958190L;
	
	/**
	 * Rectangle of the current bar. Reused for all bars.
	 */
	private transient Rectangle2D.Double barRect = new Rectangle2D.Double();
	
	/**
	 * Value axis, created if grid is set to be displayed.
	 */
	private Axis valueAxis;

	/**
	 * Creates stack chart object.
	 * 
	 * @param owner
	 *            Agent where these chart belongs to.
	 * @param visible
	 *            State of the visibility of the chart at the time of creation.
	 * @param x
	 *            Horizontal coordinate of the chart (in local coordinates).
	 * @param y
	 *            Vertical coordinate of the chart (in local coordinates).
	 * @param width
	 *            Width of the chart.
	 * @param height
	 *            Height of the chart.
	 * @param fillColor
	 *            Background fill color of the chart.
	 * @param lineColor
	 *            Border color of the chart.
	 * @param paddingTop
	 *            Chart top padding in pixels.
	 * @param paddingLeft
	 *            Chart left padding in pixels.
	 * @param paddingBottom
	 *            Chart bottom padding in pixels.
	 * @param paddingRight
	 *            Chart right padding in pixels.
	 * @param titleColor
	 *            Chart title color.
	 * @param labelsColor
	 *            Chart labels color.
	 * @param ticksColor
	 *            Color of axes ticks on the bar line.
	 * @param labelSpace
	 *            Space between value and value label on the value axis.
	 * @param direction
	 *            Direction of the chart.
	 * @param stackDirection
	 *            Direction of the stack.
	 * @param scaleType
	 *            Type of the value axis scale (adjustable, fixed, or 100%)
	 * @param fixedMax
	 *            Maximal value of the value axis in case of fixed scale
	 * @param barWidth
	 *            Width of a bar as a fraction of the chart (or stack) height
	 * @param grid
	 *            Grid position
	 * @param gridLineColor
	 *            Grid line color
	 * @param gridLineColor2
	 *            Grid line two color
	 * @param dataItems
	 *            Data items displayed by the chart
	 * @param titles
	 *            Titles of the data items, used to display tooltip for value
	 *            from correspondent item
	 * @param colors
	 *            Colors of the bars and tooltip color
	 */
	public StackChart(Presentable owner, 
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
			Direction stackDirection, 
			ScaleType scaleType, 
			double fixedMax, 
			double barWidth, 
			GridPosition grid, 
			Color gridLineColor, 
			Color gridLineColor2, 
			List<DataItem> dataItems, 
			List<String> titles, 
			List<Color> colors)
	{
		// Settings are stored after the superclass constructor, and configureAxis then checks
		// them.
		super(owner, visible, x, y, width, height, fillColor, lineColor, paddingTop, paddingLeft, paddingBottom, paddingRight, titleColor, labelsColor, ticksColor, labelSpace, direction, dataItems, titles, colors);
		
		this.settings.stackDirection = stackDirection;
		this.settings.scaleType = scaleType;
		this.settings.scaleMax = fixedMax;
		this.settings.barWidth = barWidth;
		this.settings.gridPosition = grid;
		this.settings.gridLineColor = gridLineColor;
		this.settings.gridLineColor2 = gridLineColor2;

		configureAxis();
	}
	
	/**
	 * Sets the fixed scale of this chart. The range will be limited to the value set here. Any values
	 * outside of this range will not be displayed on
	 * the chart.
	 * 
	 * @param max
	 *            Upper value on the value axis.
	 */
	public void setFixedScale(double max)
	{
		// The value is stored before configureAxis checks it, so a rejected max throws after it is
		// already written.
		this.settings.scaleType = ScaleType.SCALE_FIXED;
		this.settings.scaleMax = max;
		
		markDirty(DefaultStyles.SCALE);
		configureAxis();
		updateView();
	}

	/**
	 * Redraws the Chart object reflecting any changes of parameters and values of associated DataItem's which occurred in the model.
	 */
	@Override
	public void refresh()
	{
		// Totals must be recomputed before totalValue is used for the range. Only the auto scale
		// follows the total; fixed and 100% keep the range from configureAxis.
		updateTotals();
		
		// set range (the axis doesn't need the minValue)
		if (valueAxis != null && this.settings.scaleType == ScaleType.SCALE_AUTO)
			valueAxis.setRange(0, totalValue);

		super.refresh();
	}
	//-------------------------------------------------------------------------
	
	private void configureAxis()
	{
		// Checked for every scale type. The negated test rejects NaN and negatives but accepts 0.
		if (!(this.settings.scaleMax >= 0))
			throw new RuntimeException(SharedUtils.formatSafe(Messages.invalidScaleMax, 
					this.settings.scaleMax));

		if (this.settings.gridPosition != GridPosition.GRID_NONE)
		{
			// The axis runs along the stack direction.
			valueAxis = new Axis(this.settings.stackDirection, 
					this.settings.scaleType != ScaleType.SCALE_AUTO,
					this.settings.scaleType == ScaleType.SCALE_FIXED,
					this.settings.gridPosition,
					DefaultStyles.defaultFont(), 
					this.settings.gridLineColor, 
					this.settings.gridLineColor2,
					true);
			valueAxis.setSize(this.settings.width, this.settings.height);
			
			switch (this.settings.scaleType)
			{
			case SCALE_AUTO:
				break;
			case SCALE_FIXED:
				valueAxis.setRange(0, this.settings.scaleMax);
				break;
			case SCALE_100_PERCENT:
				// The 100% scale always shows 0–100, labelled with a percent sign.
				valueAxis.setPattern("#'%'");
				valueAxis.setRange(0, 100);
				break;
			default:
				throw new RuntimeException(SharedUtils.formatSafe(Messages.unknownScaleType, 
						this.settings.scaleType));
			}
		}
	}
	//-------------------------------------------------------------------------
	
	@Override
	protected void paintChart(Graphics2D g2d, int width, int height)
	{
		super.paintChart(g2d, width, height);
		
		if (valueAxis != null)
			valueAxis.setSize(width, height);
		
		// Nothing is drawn for an empty list or a non-positive total, which keeps the auto-scale
		// division off a zero total.
		if (dataItems.size() > 0 && totalValue > 0)
		{
			g2d.setClip(0, 0, width, height);
			
			double barThickness; 
			double barStartY;
			// EAST/WEST stacks take their thickness from the height, and NORTH/SOUTH from the
			// width. barStartY centers the bar across the stack, so for vertical stacks it is an x
			// offset. With height 100 and barWidth 0.5, thickness is 50 and the start is 25.
			if (this.settings.stackDirection != Direction.NORTH && this.settings.stackDirection != Direction.SOUTH)
			{
				barThickness = height * this.settings.barWidth;
				barStartY = (height - barThickness) / 2;
			}
			else
			{
				barThickness = width * this.settings.barWidth;
				barStartY = (width - barThickness) / 2;
			}
			
			double stackLengthSoFar = 0;
			for (int i = 0; i < dataItems.size(); i++)
			{
				double value = dataItems.get(i).getValue();

				// Length of the current bar
				double barLength = this.settings.stackDirection != Direction.NORTH && this.settings.stackDirection != Direction.SOUTH ? width : height;
				// There is no default case, so an unlisted scale type leaves the bar at full
				// length.
				switch (this.settings.scaleType)
				{
				case SCALE_AUTO:
					// With an axis, lengths are relative to the axis max, which may exceed the
					// total. Without one, the stack fills the chart exactly. With width 300, total
					// 60 and value 20, the bar is 100.
					barLength *= value / (valueAxis == null ? totalValue : valueAxis.getMax());
					break;
					
				case SCALE_FIXED:
					// Values above scaleMax run past the edge and are trimmed by the clip.
					barLength *= value / this.settings.scaleMax;
					break;
					
				case SCALE_100_PERCENT:
					// fractions must be indexed in parallel with dataItems.
					barLength *= fractions.get(i);
					break;
				}					
					
				// Create bar rectangle
				switch (this.settings.stackDirection)
				{
				// NORTH stacks grow upward from the bottom edge.
				case NORTH:
					barRect.setRect(barStartY, 
							height - stackLengthSoFar - barLength, 
							barThickness, 
							barLength);
					break;
					
				case EAST:
					barRect.setRect(stackLengthSoFar, 
							barStartY, 
							barLength, 
							barThickness); 
					break;
					
				case SOUTH:
					barRect.setRect(barStartY,
							stackLengthSoFar, 
							barThickness, 
							barLength);
					break;
					
				// WEST stacks grow leftward from the right edge.
				case WEST: 
					barRect.setRect(width - stackLengthSoFar - barLength, 
							barStartY, 
							barLength, 
							barThickness);
					break;
					
				default:
					throw new RuntimeException(SharedUtils.formatSafe(Messages.unknownDirection, 
							this.settings.stackDirection));
				}
				
				// Draw the bar rectangle
				if (isSelected(i) || !hasSelection())
				{
					g2d.setColor(colors.get(i));
					g2d.fill(barRect);
				}
				else
				{
					g2d.setColor(unselectedColor);
					g2d.fill(barRect);
					
					g2d.setColor(unselectedLineColor);
					g2d.setStroke(DefaultStyles.getBorderStroke());
					g2d.draw(barRect);
				}

				stackLengthSoFar += barLength;
			}

			// The clip is cleared before the axis is painted, so its labels can fall outside the
			// bars' area.
			g2d.setClip(null);
		}
		
		if (valueAxis != null)
			valueAxis.paint(g2d);
	}
	//-------------------------------------------------------------------------
	
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	    in.defaultReadObject();
	    // barRect is transient and comes back null after deserialization, so it is recreated here
	    // before paintChart uses it.
	    this.barRect = new Rectangle2D.Double();
	}

	@Override
	protected String getShapeTypeName()
	{
		return "ChartStack";
	}
	
	@Override
	public void postSVGShapeSpecificAttributes(List<String> keys, List<String> values, boolean isRun)
	{
		super.postSVGShapeSpecificAttributes(keys, values, isRun);
		// Adds the scale-specific attributes after the common ones.
		addSpecificAttributes(keys, values);
	}
}
