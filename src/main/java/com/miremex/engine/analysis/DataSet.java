package com.miremex.engine.analysis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.IStatechartState;
import com.miremex.engine.TableFunction;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.SVGUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of an x-y data set.
 */
public class DataSet extends ChartItem {

	private static final long serialVersionUID = 7219540197528538385L;

	/**
	 * Number of already-sent points that dropped off the head of the buffer since the last sync.
	 */
	private int deltaCount;
	/**
	 * Count of points, oldest first, already sent by getSVGDeltaAndMarkSynced. Later points are
	 * still unsent.
	 */
	private int syncIndex;

	private boolean duplicateXAllowedFlag = true;
	private boolean duplicateYAllowedFlag = true;

	private double xValues[];
	private double yValues[];
	private int capacity;
	/**
	 * Slot of the newest point, or -1 when empty.
	 */
	private int lastIndex;
	private boolean full;

	/**
	 * Set when an overwritten point may have held an extremum. The getters then rescan before
	 * returning.
	 */
	private boolean extremaStale = false;

	private double xMin, xMax, yMin, yMax;

	private DataUpdater_xjal updater;

	/**
	 * Constructs a DataSet of the supplied capacity.
	 * 
	 * @param _capacity
	 *            data set storage capacity
	 */
	public DataSet(int _capacity) {
		this(_capacity, null);
	}

	/**
	 * Constructs a DataSet of the supplied capacity.
	 * 
	 * @param _capacity
	 *            data set storage capacity
	 */
	public DataSet(int _capacity, DataUpdater_xjal _updater) {
		// Capacity must be at least 1, because the buffer arithmetic takes indices modulo
		// capacity.
		if (_capacity <= 0) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.INVALID_CAPACITY, _capacity));
		}
		capacity = _capacity;
		xValues = new double[capacity];
		yValues = new double[capacity];
		updater = _updater != null ? _updater : DataUpdater_xjal.DEFAULT;
		reset();
	}

	/**
	 * Replaces the updater with the default one.
	 */
	@MireMexInternalCodegenAPI
	public void destroyUpdater_xjal() {
		updater = DataUpdater_xjal.DEFAULT;
	}

	/**
	 * Resets the data set, clearing the data points stored
	 */
	public synchronized void reset() {
		xMin = Double.POSITIVE_INFINITY;
		xMax = Double.NEGATIVE_INFINITY;
		yMin = Double.POSITIVE_INFINITY;
		yMax = Double.NEGATIVE_INFINITY;
		extremaStale = false;

		lastIndex = -1;
		full = false;

		version++;
		resetDeltaTracking();
	}

	/**
	 * Changes data set capacity.
	 * 
	 * @param _capacity
	 *            new capacity
	 */
	public synchronized void setCapacity(int _capacity) {
		if (_capacity <= 0) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.INVALID_CAPACITY, _capacity));
		}
		// Shrinking drops the oldest points, so the sync window moves down by the number dropped.
		if (_capacity < size()) {
			advanceSync(size() - _capacity);
		}

		// The newest keptSize points are copied into the new arrays newest last, and the extrema
		// are recomputed from the kept points only. For example, capacity 5, full, lastIndex 2,
		// shrunk to 3: slots 2, 1, 0 go to 2, 1, 0, and slots 3 and 4 are dropped.
		double[] newXValues = new double[_capacity];
		double[] newYValues = new double[_capacity];
		int keptSize = Math.min(size(), _capacity);

		xMin = Double.POSITIVE_INFINITY;
		xMax = Double.NEGATIVE_INFINITY;
		yMin = Double.POSITIVE_INFINITY;
		yMax = Double.NEGATIVE_INFINITY;

		int pos = lastIndex;
		for (int i = keptSize - 1; i >= 0; i--) {
			double d = newXValues[i] = xValues[pos];
			if (d < xMin) {
				xMin = d;
			}
			if (xMax < d) {
				xMax = d;
			}

			d = newYValues[i] = yValues[pos];
			if (d < yMin) {
				yMin = d;
			}
			if (yMax < d) {
				yMax = d;
			}

			// Steps back one slot with wraparound. Adding capacity keeps the result non-negative,
			// so pos 0 with capacity 5 becomes 4.
			pos = (capacity + pos - 1) % capacity;
		}

		extremaStale = false;

		capacity = _capacity;
		xValues = newXValues;
		yValues = newYValues;
		lastIndex = keptSize - 1;
		// The buffer is full exactly when the kept count equals the new capacity, so the next add
		// either appends or wraps to slot 0.
		full = (keptSize == capacity);

		version++;
	}

	/**
	 * Returns capacity of the dataset
	 * 
	 * @return data set storage capacity
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Allow or disallow duplicates in the data set.
	 * 
	 * @param flag
	 *            pass <code>true</code> to add all the data points,
	 *            <code>false</code> to let a data point with the same
	 *            Y-coordinate value as the previous one replace it
	 */
	public void allowDuplicateY(boolean flag) {
		duplicateYAllowedFlag = flag;
	}

	/**
	 * Checks for duplicates in data set.
	 * 
	 * @return <code>false</code> if duplicate Y-coordinate values substitute
	 *         previous data vales, <code>true</code> otherwise
	 */
	public boolean duplicateYAllowed() {
		return duplicateYAllowedFlag;
	}

	/**
	 * Allow or disallow duplicates in the data set.
	 * 
	 * @param flag
	 *            pass <code>true</code> to add all the data points,
	 *            <code>false</code> to let a data point with the same
	 *            X-coordinate value as the previous one replace it
	 */
	public void allowDuplicateX(boolean flag) {
		duplicateXAllowedFlag = flag;
	}

	/**
	 * Checks for duplicates in data set.
	 * 
	 * @return <code>false</code> if duplicate X-coordinate values substitute
	 *         previous data vales, <code>true</code> otherwise
	 */
	public boolean duplicateXAllowed() {
		return duplicateXAllowedFlag;
	}

	/**
	 * Assigns double value to X-coordinate and the ordinal of the given state
	 * to Y-coordinate of a pair in the data set.
	 * Adds the assigned pair to the data set.
	 * 
	 * @param x
	 *            X-coordinate to add
	 * @param state
	 *            state whose ordinal is assigned to Y-coordinate of a pair
	 *            to be added to the data set
	 */
	public synchronized void add(double x, IStatechartState<?, ?> state) {
		add(x, state.ordinal());
	}

	/**
	 * Adds a pair to the data set.
	 * 
	 * @param x
	 *            X-coordinate to add
	 * @param y
	 *            Y-coordinate to add
	 */
	public synchronized void add(double x, double y) {
		// x + y is NaN if either value is NaN, or if they are infinities of opposite sign.
		// Infinite values are otherwise accepted.
		if (Double.isNaN(x + y)) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.INVALID_VALUE, x + y));
		}
		version++;
		boolean duplicate = false;
		// With duplicates disallowed, a matching point updates the newest point in place instead
		// of being appended.
		if (!duplicateXAllowedFlag && lastIndex >= 0 && x == xValues[lastIndex]) {
			duplicate = true;
			extremaStale |= yValues[lastIndex] <= yMin || yMax <= yValues[lastIndex];
			yValues[lastIndex] = y;
		}
		if (!duplicateYAllowedFlag && lastIndex >= 0 && y == yValues[lastIndex]) {
			duplicate = true;
			extremaStale |= xValues[lastIndex] <= xMin || xMax <= xValues[lastIndex];
			xValues[lastIndex] = x;
		}

		// Extrema are only widened here. Narrowing happens through a rescan when extremaStale is
		// set.
		if (x < xMin) {
			xMin = x;
		}
		if (x > xMax) {
			xMax = x;
		}
		if (y < yMin) {
			yMin = y;
		}
		if (y > yMax) {
			yMax = y;
		}
		if (duplicate) {
			// The newest point changed, so the sync window shrinks by one and that point is sent
			// again.
			consumeSync();
			return;
		}

		// the buffer becomes full when the index wraps around
		if (!full && lastIndex + 1 == capacity) {
			full = true;
		}
		lastIndex = (lastIndex + 1) % capacity;
		if (full) {

			// if we overwrite an existing value, check whether extrema may be stale
			double oldX = xValues[lastIndex];
			double oldY = yValues[lastIndex];

			// An overwritten value equal to or beyond a current extremum may have been the only
			// one holding it. The rescan is deferred to the next getter.
			extremaStale |= oldX <= xMin || xMax <= oldX || oldY <= yMin || yMax <= oldY;
			// The oldest point is gone, so one already-sent point leaves the sync window.
			advanceSync(1);
		}

		xValues[lastIndex] = x;
		yValues[lastIndex] = y;
	}

	private void recomputeExtrema() {
		if (extremaStale) {
			xMin = Double.POSITIVE_INFINITY;
			xMax = Double.NEGATIVE_INFINITY;
			yMin = Double.POSITIVE_INFINITY;
			yMax = Double.NEGATIVE_INFINITY;

			// scan all filled slots of the buffer
			for (int i = 0; i < size(); ++i) {
				double x = xValues[i];
				double y = yValues[i];
				if (x < xMin) {
					xMin = x;
				}
				if (x > xMax) {
					xMax = x;
				}
				if (y < yMin) {
					yMin = y;
				}
				if (y > yMax) {
					yMax = y;
				}
			}

			extremaStale = false;
		}
	}

	/**
	 * Assigns the X-value provided by the updater to be the X-coordinate and the supplied double value to Y-coordinate of
	 * a pair in data set. Adds the assigned pair to the data set.
	 * 
	 * @param y
	 *            Y-coordinate to add
	 */
	public synchronized void add(double y) {
		add(updater.getDataXValue(), y);
	}

	/**
	 * Fill data set from data set specified.
	 * 
	 * @param source
	 *            data set to copy date from
	 */
	public synchronized void fillFrom(DataSet source) {
		// The buffer state is copied wholesale. Duplicate flags and the updater stay as they were.
		// Delta tracking is reset so the next sync sends every point.
		capacity = source.capacity;

		xValues = new double[source.xValues.length];
		yValues = new double[source.yValues.length];
		System.arraycopy(source.xValues, 0, xValues, 0, source.xValues.length);
		System.arraycopy(source.yValues, 0, yValues, 0, source.yValues.length);

		lastIndex = source.lastIndex;
		full = source.full;

		xMin = source.xMin;
		xMax = source.xMax;
		yMin = source.yMin;
		yMax = source.yMax;
		extremaStale = source.extremaStale;

		version++;
		resetDeltaTracking();
	}

	/**
	 * Fill data set from table function specified. Old data is cleared from data set.
	 * 
	 * @param function
	 *            table function to copy date from
	 */
	public synchronized void fillFrom(TableFunction function) {
		// clear
		reset();//first fixes lastIndex and full
		// fill
		double[] newX = function.getArguments();
		double[] newY = function.getValues();

		// Capacity is set to the table length so every point fits. An empty table throws here, and
		// duplicate flags may still merge consecutive points.
		setCapacity(newX.length);

		for (int i = 0; i < newX.length; ++i) {
			add(newX[i], newY[i]);
		}
		version++;
		resetDeltaTracking();
	}

	@Override
	public void update() {
		updater.update(this);
	}

	/**
	 * Gets minimum X-coordinate value in data set.
	 * 
	 * @return minimum
	 */
	public double getXMin() {
		recomputeExtrema();
		return xMin;
	}

	/**
	 * Gets maximum X-coordinate value in data set.
	 * 
	 * @return maximum
	 */
	public double getXMax() {
		recomputeExtrema();
		return xMax;
	}

	/**
	 * Gets mean X-coordinate value in data set.
	 * 
	 * @return mean
	 */
	public double getXMean() {
		// Uses slots 0 to size-1. When wrapped, slot order differs from point order, which does
		// not change a mean or median.
		return EngineUtilities.average(xValues, size());
	}

	/**
	 * Gets median of X-coordinate values in data set.
	 * 
	 * @return median
	 */
	public double getXMedian() {
		return EngineUtilities.median(xValues, size());
	}

	/**
	 * Gets minimum Y-coordinate value in data set.
	 * 
	 * @return minimum
	 */
	public double getYMin() {
		recomputeExtrema();
		return yMin;
	}

	/**
	 * Gets maximum Y-coordinate value in data set.
	 * 
	 * @return maximum
	 */
	public double getYMax() {
		recomputeExtrema();
		return yMax;
	}

	/**
	 * Gets mean Y-coordinate value in data set.
	 * 
	 * @return mean
	 */
	public double getYMean() {
		return EngineUtilities.average(yValues, size());
	}

	/**
	 * Gets median of Y-coordinate values in data set.
	 * 
	 * @return median
	 */
	public double getYMedian() {
		return EngineUtilities.median(yValues, size());
	}

	/**
	 * Gets the current size of the data set.
	 * 
	 * @return size
	 */
	public synchronized int size() {
		// Until the first wrap, the points fill slots 0 to lastIndex.
		return full ? capacity : lastIndex + 1;
	}

	/**
	 * Gets the X-coordinate value of point with specified index.
	 * 
	 * @param i
	 *            point's index
	 * @return X-coordinate value
	 */
	public synchronized double getX(int i) {
		if (i < 0 || size() <= i) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.INDEX_OUT_OF_RANGE, i));
		}
		// When full, the oldest point sits just after lastIndex. For example, capacity 4,
		// lastIndex 1: point 0 is slot 2 and point 3 is slot 1.
		int pos = full ? (lastIndex + 1) % capacity : 0;
		return xValues[(pos + i) % capacity];
	}

	/**
	 * Gets the Y-coordinate value of point with specified index.
	 * 
	 * @param i
	 *            point's index
	 * @return Y-coordinate value
	 */
	public synchronized double getY(int i) {
		if (i < 0 || size() <= i) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.INDEX_OUT_OF_RANGE, i));
		}
		int pos = full ? (lastIndex + 1) % capacity : 0;
		return yValues[(pos + i) % capacity];
	}

	@Override
	public synchronized String toString() {
		StringBuilder result = new StringBuilder();
		// Output is capped at 1000 rows, and the number of omitted rows is appended.
		int sz = Math.min(size(), 1000);
		for (int i = 0; i < sz; ++i) {
			result.append(Utilities.format(getX(i)));
			result.append('\t');
			result.append(Utilities.format(getY(i)));
			result.append(EngineUtilities.LINE_SEPARATOR);
		}
		if (size() > sz) {
			result.append(SharedUtils.formatSafe(Messages.MORE_ITEMS_OMITTED, size() - sz));
		}

		return result.toString();
	}

	@Override
	@MireMexInternalAPI
	public synchronized List<List<Object>> getPlainDataTable() {
		int sz = Math.min(size(), 1000);
		List<List<Object>> result = new ArrayList<List<Object>>();
		for (int i = 0; i < sz; ++i) {
			List<Object> row = new ArrayList<Object>();
			result.add(row);
			row.add(getX(i));
			row.add(getY(i));
		}
		if (size() > sz) {
			List<Object> row = new ArrayList<Object>();
			result.add(row);
			row.add(SharedUtils.formatSafe(Messages.MORE_ITEMS_OMITTED, size() - sz));
		}
		return result;
	}

	/*DELTA TRACKING HELPERS*/

	/** Resets both deltaCount and syncIndex. **/
	private void resetDeltaTracking() {
		deltaCount = 0;
		syncIndex = 0;
	}

	/**
	 * Called when a new point replaces the last one instead of being appended.
	 */
	private void consumeSync() {
		if (syncIndex > 0) {
			--syncIndex;
		}
	}

	/**
	 * Notifies data set that a circular buffer head was moved the given number of steps forward, lowering current uncommitted edit window.
	 */
	private void advanceSync(int steps) {
		// Only already-sent points count. For example, syncIndex 3 and steps 5 add 3 to deltaCount
		// and leave syncIndex at 0.
		if (syncIndex > 0) {
			int delta = Math.min(steps, syncIndex);
			deltaCount += delta;
			syncIndex -= delta;
		}
	}

	/** Returns deltas in the form "deltaCount#syncIndex#x:y|x:y|...", with "empty" in place of the points when there are no new ones */
	@MireMexInternalAPI
	public synchronized String getSVGDeltaAndMarkSynced(boolean simpleTrack) {
		// Without simple tracking, every point is sent in full with deltaCount 0.
		if (!simpleTrack) {
			resetDeltaTracking();
		}

		StringBuilder sb = new StringBuilder();
		sb.append(deltaCount + "#" + syncIndex + "#");

		int size = size();
		// With no new points, the literal empty takes the place of the point list.
		if (size == syncIndex) {
			sb.append("empty");
		}

		for (int i = syncIndex; i < size; i++) {
			double x = getX(i);
			double y = getY(i);
			sb.append(SVGUtils.svgNumberFormat(x) + ":" + SVGUtils.svgNumberFormat(y) + "|");
		}

		deltaCount = 0;
		// Every point now counts as sent. Later adds and overwrites adjust the window from here.
		syncIndex = size();

		return sb.toString();
	}
}
