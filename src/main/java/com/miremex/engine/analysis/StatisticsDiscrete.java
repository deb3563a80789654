package com.miremex.engine.analysis;

/**
 * Statistics of a series of samples of equal weight: count, mean, min, max, variance,
 * standard deviation and the 95% confidence radius of the mean.
 * <p>
 * The statistics are those of {@link StatisticsContinuous} with sample number <i>i</i>
 * (from 0) held over the unit interval [<i>i</i>, <i>i</i>+1), read at time <i>count</i>.
 */
public class StatisticsDiscrete extends StatisticsContinuous
{
	private static final long serialVersionUID = -3151822446370640361L;

	public StatisticsDiscrete()
	{
		this(null);
	}

	public StatisticsDiscrete(DataUpdater_xjal updater)
	{
		super(updater);
	}

	/**
	 * Adds a sample.
	 * @param value the sample
	 * @exception RuntimeException if value is NaN
	 */
	public synchronized void add(double value)
	{
		add(value, count());
	}

	/**
	 * @return the mean of the samples, or <code>0</code> if there are none
	 */
	@Override
	public synchronized double mean()
	{
		return mean(count());
	}

	/**
	 * @return the (population) variance of the samples, or <code>0</code> if there are none
	 */
	@Override
	public synchronized double variance()
	{
		return variance(count());
	}

	/**
	 * @return the standard deviation of the samples, or <code>0</code> if there are none
	 */
	@Override
	public synchronized double deviation()
	{
		return deviation(count());
	}

	/**
	 * @return the 95% confidence radius of the mean, <i>1.96&sigma;/n<sup>0.5</sup></i>,
	 *         or <code>+infinity</code> if less than two samples are available
	 */
	@Override
	public synchronized double meanConfidence()
	{
		return meanConfidence(count());
	}

	/**
	 * @return the sum of the samples
	 */
	@Override
	public synchronized double integral()
	{
		return integral(count());
	}

	@Override
	public void update()
	{
		updater.update(this);
	}
}
