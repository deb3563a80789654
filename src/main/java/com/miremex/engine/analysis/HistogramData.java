package com.miremex.engine.analysis;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;

/**
 * Histogram of samples over the range [xMin, xMax) split into intervals of equal width,
 * with the statistics of the samples. The probability density of an interval (PDF) is the
 * share of all samples that fell into it; the cumulative one (CDF) adds the shares of the
 * intervals to its left, those below the range included.
 */
public abstract class HistogramData implements Serializable
{
	private static final long serialVersionUID = 4675231185013348573L;

	protected final double xMin, xMax;
	protected final int[] counts;
	/** Samples below xMin and at or above xMax. */
	protected int countBelow, countAbove;
	private final boolean cdfEnabled;
	private final StatisticsDiscrete statistics = new StatisticsDiscrete();
	private DataUpdater_xjal updater;

	protected HistogramData(int numberOfIntervals, double xMin, double xMax, boolean cdfEnabled, DataUpdater_xjal updater)
	{
		if (numberOfIntervals <= 0 || !(xMax > xMin))
			throw EngineUtilities.formatRuntimeError(Messages.INVALID_ARGUMENT_VALUE);
		this.counts = new int[numberOfIntervals];
		this.xMin = xMin;
		this.xMax = xMax;
		this.cdfEnabled = cdfEnabled;
		this.updater = updater != null ? updater : DataUpdater_xjal.DEFAULT;
	}

	/**
	 * Adds a sample.
	 * @param value the sample
	 */
	public synchronized void add(double value)
	{
		statistics.add(value);
		if (value < xMin)
			countBelow++;
		else if (value >= xMax)
			countAbove++;
		else
			counts[Math.min((int) ((value - xMin) / getIntervalWidth()), counts.length - 1)]++;
	}

	/**
	 * Removes all samples.
	 */
	public synchronized void reset()
	{
		statistics.reset();
		java.util.Arrays.fill(counts, 0);
		countBelow = countAbove = 0;
	}

	/**
	 * Executes the update function of the updater.
	 */
	public void update()
	{
		updater.update(this);
	}

	/** @return the statistics of the samples */
	public StatisticsDiscrete getStatistics()
	{
		return statistics;
	}

	/** @return the number of samples */
	public int count()
	{
		return statistics.count();
	}

	/** @return the smallest sample */
	public double min()
	{
		return statistics.min();
	}

	/** @return the largest sample */
	public double max()
	{
		return statistics.max();
	}

	/** @return the mean of the samples */
	public double mean()
	{
		return statistics.mean();
	}

	/** @return whether the CDF is shown */
	public boolean isCDFEnabled()
	{
		return cdfEnabled;
	}

	/** @return the lower bound of the range */
	public double getXMin()
	{
		return xMin;
	}

	/** @return the upper bound of the range */
	public double getXMax()
	{
		return xMax;
	}

	/** @return the number of intervals */
	public int getNumberOfIntervals()
	{
		return counts.length;
	}

	/** @return the width of an interval */
	public double getIntervalWidth()
	{
		return (xMax - xMin) / counts.length;
	}

	/**
	 * @param i the index of the interval
	 * @return the share of the samples that fell into the interval, 0 if there are none
	 */
	public synchronized double getPDF(int i)
	{
		int n = count();
		return n == 0 ? 0 : (double) counts[i] / n;
	}

	/**
	 * @param i the index of the interval
	 * @return the share of the samples below the upper bound of the interval, 0 if there are none
	 */
	public synchronized double getCDF(int i)
	{
		int n = count();
		if (n == 0)
			return 0;
		long c = countBelow;
		for (int j = 0; j <= i; j++)
			c += counts[j];
		return (double) c / n;
	}
}
