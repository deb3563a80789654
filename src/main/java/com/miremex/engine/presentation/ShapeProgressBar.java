package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.util.List;

/**
 * The class representing "progress bar" graphical element in MireMex. This
 * element indicates progress of a lengthy operation. This shape can indicate a
 * specific amount of progress according to the progress value. (see
 * {@link #setValue(double)}).
 *
 */
public class ShapeProgressBar extends ShapeInputControl {
	/**
	 * A progress bar: value is shown as a fraction of [min, max], or as indeterminate.
	 */
	private static final long serialVersionUID = -5011873141082970311L;
	private boolean vertical;
	private double min;
	private double max;
	private boolean determinate;
	private String progressString;
	private double value;

	/**
	 * The color argument is ignored.
	 */
	@Deprecated
	public ShapeProgressBar(Presentable presentable, boolean showOnScreen, double x, double y, double widthLine, double heightFill, Color color, boolean vertical, double min, double max) {
		this(presentable, showOnScreen, x, y, widthLine, heightFill, vertical, min, max);
	}

	/**
	 * Creates new shape of progress bar.
	 *
	 * @param presentable    the parent object to which an animated shape is added.
	 *                       The parent is used to determine styles applied to the
	 *                       displayed shape
	 * @param showOnScreen   if <code>true</code> then this shape is visible
	 * @param x              the X position of shape
	 * @param y              the Y position of shape
	 * @param width          width of bar
	 * @param height         height of bar
	 * @param vertical       if <code>true</code>, a progress bar will be vertical
	 * @param min            minimal value of progress
	 * @param max            maximal value of progress
	 */
	public ShapeProgressBar(Presentable presentable, boolean showOnScreen, double x, double y, double width, double height, boolean vertical, double min, double max) {
		super(presentable, showOnScreen, x, y, width, height, null, null, true);
		// Validates and stores the range; throws when min >= max, except that 0/0 is taken as 0..100.
		setRange(min, max);
		this.vertical = vertical;
		// Starts at min, so progress begins at 0%.
		this.value = min;
		this.determinate = true;
		checkEngineState();
	}

	/**
	 * Final no-op: a progress bar has no user action to run.
	 */
	@MireMexInternalAPI
	@Override
	public final void action() {
	}

	@Override
	public final void setValueToDefault() {
	}

	/**
	 * Sets value to progress
	 * @param value the value of progress
	 */
	public void setValue(double value) {
		// Not clamped to [min, max], and the value is marked dirty even when unchanged.
		this.value = value;
		markDirty(DefaultStyles.DIRTY_VALUE);
	}

	/**
	 * Sets a specific text to show on this progress bar
	 * @param str the text
	 */
	public void setProgressString(String str) {
		// Null-safe equality check, so an unchanged text triggers no redraw.
		if ((str == null && progressString == null) || (str != null && str.equals(progressString)))
			return;
		progressString = str;
		markDirty(DefaultStyles.DIRTY_TEXT);
	}
	
	/**
	 * Sets whether progress bar is determinate.
	 * <p>Indeterminate progress means that no specific percentage of progress is
	 * being tracked.
	 * @param determinate if <code>false</code>, the progress bar is indeterminate
	 */
	public void setDeterminate(boolean determinate) {
		// Only an actual change is marked dirty.
		if (determinate == this.determinate)
			return;
		this.determinate = determinate;
		markDirty(DefaultStyles.DIRTY_VALUE);
	}
	
	/**
	 * Returns current value
	 * @return current value
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Returns percent value (how completed progress is)
	 * @return percent value
	 */
	public int getPercent() {
		// Not clamped. With min 0, max 200 and value 50 the result is 25, and a value above max
		// gives more than 100.
		return Utilities.roundToInt(100. * (value-min)/(max-min));
	}
	
	/**
	 * Sets the range of values for this progress bar.
	 * <p>
	 * if min=max=0 then it will regarded as min=0 and max=100.
	 *
	 * @param min the minimum value.
	 * @param max the maximum value.
	 * @throws RuntimeException if minimum value is greater than or equal to
	 *                         maximum value
	 */
	public void setRange(double min, double max) {
		// Both zero is treated as the range 0..100.
		if (min == 0 && max == 0) {
			max = 100;
		}
		if (min >= max) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.invalidRange, min, max));
		}
		// An unchanged range does not mark the layout dirty.
		if (min == this.min && max == this.max)
			return;
		this.min = min;
		this.max = max;
		markDirty(DefaultStyles.DIRTY_LAYOUT);
		markDirty(DefaultStyles.DIRTY_VALUE);
	}

	/**
	 * Returns min value
	 * @return min value
	 */
	public double getMin() {
		return min;
	}

	/**
	 * Returns max value
	 * @return max value
	 */
	public double getMax() {
		return max;
	}
	
	@MireMexInternalAPI
	@Override
	public void executeAction() {
        // Progress bars never execute actions, so calling this is an error.
        throw new UnsupportedOperationException();
	}

    @Override
    protected String getSVGTag() {
        return "ControlProgressBar";
    }

    @Override
    protected void collectSVGAttributes(List<String> attributes, List<String> values, boolean isRun) {
        super.collectSVGAttributes(attributes, values, isRun);
        // Only attributes whose dirty flag is set are emitted.
        if (isDirty(DefaultStyles.DIRTY_LAYOUT))
            DefaultStyles.addAttribute(attributes, values, "vertical", vertical);
        if (isDirty(DefaultStyles.DIRTY_TEXT))
            DefaultStyles.addAttribute(attributes, values, "text", progressString);
        if (isDirty(DefaultStyles.DIRTY_VALUE))
            DefaultStyles.addAttribute(attributes, values, "value", determinate ? SVGUtils.svgNumberFormat((value - min) / (max - min)) : "null");
    }
    
    
}
