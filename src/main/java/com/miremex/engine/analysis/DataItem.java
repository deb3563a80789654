package com.miremex.engine.analysis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a single value chart data item.
 * 
 */
public class DataItem extends ChartItem {

	private static final long serialVersionUID = 3218494690348778002L;
	private double value = 0.0;

	/**
	 * Creates new DataItem.
	 */
	public DataItem() {
		super();
	}

	/**
	 * Sets the value of the data item.
	 * 
	 * @param v
	 *            The value
	 */
	public void setValue(double v) {
		// Setting the current value again returns early, so version counts only real changes.
		if (v == value)
			return;
		// The negated range test rejects NaN as well as both infinities, since NaN fails both
		// comparisons.
		if (!(v > Double.NEGATIVE_INFINITY && v < Double.POSITIVE_INFINITY))
			throw new RuntimeException(SharedUtils.formatSafe(Messages.INVALID_VALUE, v));
		value = v;
		version++;
	}

	/**
	 * Gets the value of the data item.
	 * 
	 * @return the value
	 */
	public final double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return Utilities.format(value);
	}

	@Override
	@MireMexInternalAPI
	public List<List<Object>> getPlainDataTable() {
		List<List<Object>> result = new ArrayList<List<Object>>();
		List<Object> row = new ArrayList<Object>();
		result.add(row);
		row.add(value);
		return result;
	}

	@Override
	public void update() {
	}

}
