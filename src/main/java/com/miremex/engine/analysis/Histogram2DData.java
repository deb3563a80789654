package com.miremex.engine.analysis;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;

/**
 * Two-dimensional histogram: counts of (x, y) samples over the range [xMin, xMax] x [yMin, yMax]
 * split into a grid of intervals of equal size. Samples outside the range are not counted.
 */
public class Histogram2DData implements Serializable
{
	private static final long serialVersionUID = 8125730245712402113L;

	private final double xMin, xMax, yMin, yMax;
	private final int[][] counts;
	private int count;
	private DataUpdater_xjal updater;

	/**
	 * @param numberOfXIntervals the number of intervals along x
	 * @param xMin the lower bound of x
	 * @param xMax the upper bound of x
	 * @param numberOfYIntervals the number of intervals along y
	 * @param yMin the lower bound of y
	 * @param yMax the upper bound of y
	 */
	public Histogram2DData(int numberOfXIntervals, double xMin, double xMax, int numberOfYIntervals, double yMin, double yMax)
	{
		this(numberOfXIntervals, xMin, xMax, numberOfYIntervals, yMin, yMax, null);
	}

	public Histogram2DData(int numberOfXIntervals, double xMin, double xMax, int numberOfYIntervals, double yMin, double yMax, DataUpdater_xjal updater)
	{
		if (numberOfXIntervals <= 0 || numberOfYIntervals <= 0 || !(xMax > xMin) || !(yMax > yMin))
			throw EngineUtilities.formatRuntimeError(Messages.INVALID_ARGUMENT_VALUE);
		this.counts = new int[numberOfXIntervals][numberOfYIntervals];
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
		this.updater = updater != null ? updater : DataUpdater_xjal.DEFAULT;
	}

	/**
	 * Adds a sample; one outside the range is ignored.
	 */
	public synchronized void add(double x, double y)
	{
		if (!(x >= xMin && x <= xMax && y >= yMin && y <= yMax))
			return;
		int nx = counts.length, ny = counts[0].length;
		int i = Math.min((int) ((x - xMin) / (xMax - xMin) * nx), nx - 1);
		int j = Math.min((int) ((y - yMin) / (yMax - yMin) * ny), ny - 1);
		counts[i][j]++;
		count++;
	}

	/** Removes all samples. */
	public synchronized void reset()
	{
		for (int[] c : counts)
			java.util.Arrays.fill(c, 0);
		count = 0;
	}

	/** Executes the update function of the updater. */
	public void update()
	{
		updater.update(this);
	}

	/** @return the number of samples counted */
	public int count()
	{
		return count;
	}

	/**
	 * @return the share of the counted samples in the cell (i, j), 0 if there are none
	 */
	public synchronized double getPDF(int i, int j)
	{
		return count == 0 ? 0 : (double) counts[i][j] / count;
	}

	public int getNumberOfXIntervals()
	{
		return counts.length;
	}

	public int getNumberOfYIntervals()
	{
		return counts[0].length;
	}

	public double getXMin()
	{
		return xMin;
	}

	public double getXMax()
	{
		return xMax;
	}

	public double getYMin()
	{
		return yMin;
	}

	public double getYMax()
	{
		return yMax;
	}
}
