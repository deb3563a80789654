package com.miremex.engine.analysis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.Serializable;

/**
 * A class representing statistics of dependencies changed over time as continuous
 * function: mean, standard deviation, integral, min, max. After each collected value, its
 * time step (or weight) is specified. Updates may be done in arbitrary moments of
 * time, the time must not decrease.
 * 
 */
public class StatisticsContinuous implements Serializable
{
	private static final long serialVersionUID = 226695909222961877L;
	
	protected int sampleCount;

	protected double minValue, maxValue;

	/**
	 * Each value is held constant from its time until the next add, and the integrals cover only
	 * completed intervals.
	 */
	private double lastValue, lastTime, timeStart, integral, squaredIntegral;
	
	protected DataUpdater_xjal updater;

	public StatisticsContinuous()
	{
		this(null);
	}

	public StatisticsContinuous(DataUpdater_xjal updater)
	{
		// A null updater becomes DEFAULT, so update() always has one to call.
		this.updater = updater != null 
				? updater 
				: DataUpdater_xjal.DEFAULT;
		reset();
	}

	@MireMexInternalCodegenAPI
	public void destroyUpdater_xjal()
	{
		updater = DataUpdater_xjal.DEFAULT;
	}

	/**
	 * @return the number of values added to the collection.
	 * @see java.util.Collection#size()
	 */
	public int count()
	{
		return sampleCount;
	}

	/**
	 * @return the smallest value among all the values ever added to this data
	 *         collection or <code>Double.POSITIVE_INFINITY</code> if no data is
	 *         contained.
	 */
	public double min()
	{
		return minValue;
	}

	/**
	 * @return the largest value among all the values ever added to this data
	 *         collection or <code>Double.NEGATIVE_INFINITY</code> if no data is
	 *         contained.
	 */
	public double max()
	{
		return maxValue;
	}

	/**
	 * @return average collected value at current time or <code>0</code> if no data
	 *         is contained.
	 */
	public synchronized double mean()
	{
		// At lastTime the latest value has been held for zero time, so it does not affect the mean
		// yet.
		return mean(lastTime);
	}

	/**
	 * @param time
	 *            Time at which the value is taken
	 * @return average collected value at time <code>time</code> or
	 *         <code>0</code> if no data is contained (considering the
	 *         last point to hold till <code>time</code>)
	 */
	public synchronized double mean(double time)
	{
		if ( sampleCount == 0 )
			return 0;
		checkTime(time);
		// Zero elapsed time would divide by zero, so the held value is returned instead.
		if ( time == timeStart )
			return lastValue;
		// Example: after add(2, 0) and add(4, 10) the integral is 20, and mean(20) = (20 + 4·10) /
		// 20 = 3.
		return ( integral + lastValue * (time - lastTime) ) / (time - timeStart);
	}

	/**
	 * @return variance <i>&sigma;<i><sup>2</sup> of the collection
	 *         of values at current time, or <code>0</code> if no data
	 *         is contained.
	 */
	public synchronized double variance()
	{
		return variance(lastTime);
	}

	/**
	 * @param time
	 *            Time at which the value is taken
	 * @return variance <i>&sigma;<i><sup>2</sup> of the collection
	 *         of values at time <code>time</code> or
	 *         <code>0</code> if no data is contained (considering the
	 *         last point to hold till <code>time</code>)
	 */
	public synchronized double variance(double time)
	{
		if ( sampleCount == 0 )
			return 0;
		checkTime(time);
		if ( time == timeStart )
			return 0;
		double mean = mean(time);
		// Computed as E[x²] − mean². In the example above: (40 + 16·10) / 20 − 9 = 1. Rounding can
		// make the result slightly negative, so it is clamped at zero.
		return Math.max( 0, ( squaredIntegral + lastValue * lastValue * (time - lastTime) )
				/ (time - timeStart) - mean * mean );
	}

	/**
	 * @return standard deviation at current time, or <code>0</code>
	 *         if no data is contained.
	 */
	public synchronized double deviation()
	{
		return deviation(lastTime);
	}

	/**
	 * @param time
	 *            Time at which the value is taken
	 * @return standard deviation at time <code>time</code>, or
	 *         <code>0</code> if no data is contained (considering the
	 *         last point to hold till <code>time</code>)
	 */
	public double deviation(double time)
	{
		return Math.sqrt(variance(time));
	}

	/**
	 * Confidence radius for the current accuracy of <i>95%</i>. If
	 * sampleCount is equal to <i>0</i> (no data is stored) returns positive
	 * infinity. 1.96 is theoretically the right value for
	 * confidence rate of <i>95%</i> only if the sum being averaged is distributed
	 * normally and the deviation is obtained as if the mean is known.
	 * 
	 * @return accuracy confidence = <i>1.96&sigma;/T<i>0.5<i>
	 *         at <i>95%<i> or <code>+infinity</code> if less than two data
	 *         samples are available.
	 */
	public synchronized double meanConfidence()
	{
		return meanConfidence(lastTime);
	}

	/**
	 * Confidence radius for the current accuracy of <i>95%</i> at
	 * time <code>time</code>. If sampleCount is equal to <i>0</i> (no data is
	 * stored) returns positive infinity. 1.96 is theoretically the
	 * right value for confidence rate of <i>95%</i> only if the sum being
	 * averaged is distributed normally and the deviation is obtained as if the
	 * mean is known. 
	 * 
	 * @param time
	 *            Time at which the value is taken
	 * @return accuracy confidence = <i>1.96&sigma;/t<i>0.5<i>
	 *         at <i>95%<i> or <code>+infinity</code> if less than two data
	 *         samples are available (considering the
	 *         last point to hold till <code>time</code>).
	 */
	public synchronized double meanConfidence(double time)
	{
		if ( sampleCount == 0 )
			return Double.POSITIVE_INFINITY;
		checkTime(time);
		if ( time == timeStart )
			return Double.POSITIVE_INFINITY;
		if ( sampleCount < 2 )
			return Double.POSITIVE_INFINITY;
		// The divisor is the square root of the elapsed time, not of the sample count.
		return 1.96 * deviation(time) / Math.sqrt(time - timeStart);
	}

	/**
	 * @return integral at current time.
	 */
	public synchronized double integral()
	{
		return integral(lastTime);
	}

	/**
	 * @param time
	 *            Time at which the value is taken
	 * @return integral till time <code>time</code>.
	 */
	public synchronized double integral(double time)
	{
		if ( sampleCount == 0 )
			return 0;
		checkTime(time);
		// Extends the last value as held until time.
		return integral + lastValue * (time - lastTime);
	}

	/**
	 * Clears all the data previously collected.
	 */
	public synchronized void reset()
	{
		// lastValue, lastTime and timeStart are kept. The first add after a reset overwrites the
		// two times.
		sampleCount = 0;
		minValue = Double.POSITIVE_INFINITY;
		maxValue = Double.NEGATIVE_INFINITY;
		integral = squaredIntegral = 0;
	}

	/**
	 * Adds the new value of continuous parameter <code>value</code> into the
	 * collection, calculating new statistics.
	 * 
	 * @param value
	 *            New statistics of the time function
	 * @param time
	 *            Time corresponding to the new value
	 * @exception RuntimeException
	 *                if value is NaN or time attempts to decrease
	 */
	public synchronized void add(double value, double time)
	{
		// 0. value or time incorrect -> runtime exception
		if ( Double.isNaN(value) )
			throw new RuntimeException(SharedUtils.formatSafe(Messages.nanValue,
				value));
		// The first sample sets lastTime to its own time, so the step below adds zero whatever
		// lastValue holds from before a reset. That sample also skips checkTime, so time may
		// restart lower after a reset.
		if ( sampleCount == 0 )
			timeStart = lastTime = time;
		else
			checkTime(time);

		// 1. increase sampleCount
		++sampleCount;

		// 2. calculate mean and deviation
		double dI = (time - lastTime) * lastValue;
		// Integrates the previous value over the interval just closed, and squaredIntegral
		// receives lastValue² · Δt.
		integral += dI;
		squaredIntegral += dI * lastValue;
		// Must follow the integration, which needs the previous time and value.
		lastTime = time;
		lastValue = value;

		// Min and max reflect only the sampled values, not their durations.
		if (value < minValue)
			minValue = value;
		if (value > maxValue)
			maxValue = value;
	}

	/**
	 * Update statistics info.
	 * <p>
	 * Executes the update function of the updater.
	 */
	public void update()
	{
		updater.update(this);
	}

	@Override
	public synchronized String toString()
	{
		StringBuilder buf = new StringBuilder(100);
		buf.append(Messages.countLabel).append('\t').append(Utilities.format(
				count())).append(EngineUtilities.LINE_SEPARATOR);
		buf.append(Messages.meanLabel).append('\t').append(Utilities.format(
				mean())).append(EngineUtilities.LINE_SEPARATOR);
		buf.append(Messages.minLabel).append('\t').append(Utilities.format(
				min())).append(EngineUtilities.LINE_SEPARATOR);
		buf.append(Messages.maxLabel).append('\t').append(Utilities.format(
				max())).append(EngineUtilities.LINE_SEPARATOR);
		buf.append(Messages.deviationLabel).append('\t').append(Utilities.format(
				deviation())).append(EngineUtilities.LINE_SEPARATOR);
		buf.append(Messages.meanConfidenceLabel).append('\t').append(Utilities.format(
				meanConfidence())).append(
				EngineUtilities.LINE_SEPARATOR);
		buf.append(Messages.integralLabel).append('\t').append(Utilities.format(
				integral())).append(EngineUtilities.LINE_SEPARATOR);
		return buf.toString();
	}
	
//-------------------------------------------------------------------------
	
	private void checkTime(double time)
	{
		// The negated test also rejects a NaN time. An equal time is allowed.
		if ( !(time >= lastTime) )
			throw new RuntimeException(SharedUtils.formatSafe(Messages.timeDecreasing,
				Utilities.format(time), Utilities.format(lastTime)));
	}
	
	/**
	 * Current start time of collecting statistics for restricting.
	 * 
	 * @return Start time
	 */
	@MireMexInternalAPI
	public double getTimeStart()
	{
		return timeStart;
	}
}
