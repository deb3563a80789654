package com.miremex.engine.analysis;

/**
 * Histogram of samples over a fixed range, which also gives the shares of the samples
 * that fell outside the range.
 */
public class HistogramSimpleData extends HistogramData
{
	private static final long serialVersionUID = -1622870853497283349L;

	/**
	 * @param numberOfIntervals the number of intervals
	 * @param xMin the lower bound of the range
	 * @param xMax the upper bound of the range
	 * @param cdfEnabled whether the CDF is shown
	 */
	public HistogramSimpleData(int numberOfIntervals, double xMin, double xMax, boolean cdfEnabled)
	{
		this(numberOfIntervals, xMin, xMax, cdfEnabled, null);
	}

	public HistogramSimpleData(int numberOfIntervals, double xMin, double xMax, boolean cdfEnabled, DataUpdater_xjal updater)
	{
		super(numberOfIntervals, xMin, xMax, cdfEnabled, updater);
	}

	/** @return the share of the samples below the range, 0 if there are none */
	public synchronized double getPDFOutsideLow()
	{
		int n = count();
		return n == 0 ? 0 : (double) countBelow / n;
	}

	/** @return the share of the samples at or above the upper bound of the range, 0 if there are none */
	public synchronized double getPDFOutsideHigh()
	{
		int n = count();
		return n == 0 ? 0 : (double) countAbove / n;
	}
}
