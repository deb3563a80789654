/*
 * Provides update hooks for data sets, histograms and statistics that do nothing, and a
 * getDataXValue that always throws. A DataSet uses the shared DEFAULT instance when it is given no
 * updater or after destroyUpdater_xjal, so its add(y) fails until another updater is set.
 */
package com.miremex.engine.analysis;

import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;

@MireMexInternalCodegenAPI
public class DataUpdater_xjal implements Serializable {
	
	private static final long serialVersionUID = 2877190654801130229L;
	static final DataUpdater_xjal DEFAULT = new DataUpdater_xjal();
	
	public void update(DataSet dataSet) {}
	
	public double getDataXValue() {
		throw new UnsupportedOperationException(Messages.X_VALUE_NOT_SUPPORTED);
	}
	
	public void update(HistogramData histogram) {};
	public void update(Histogram2DData histogram2D) {};
	public void update(StatisticsContinuous statisticsContinuous) {};
	public void update(StatisticsDiscrete statisticsDiscrete) {};
}
