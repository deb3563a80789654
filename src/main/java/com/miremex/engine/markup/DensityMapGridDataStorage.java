/*
 * Keeps a columns-by-rows grid of density cells laid over a rectangle that starts at (originX,
 * originY), and turns map coordinates into cell indices by truncated division by the cell width
 * and height. Each cell holds its current density, the highest value seen, a time-weighted mean
 * and, in WINDOW mode, a list of timed samples. setDensity feeds new values in, and getValue,
 * valueAt, windowedValueAt and densityAt read them back. In LINEAR mode a chain of timed events
 * lowers every cell's maximum a little every few seconds, while WINDOW mode computes values from
 * the samples that cover the last window seconds. Time is read from the owning agent in seconds.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.TimeUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * The class for storing density map data in a 2d grid.
 * A density map is a set of rectangular cells, with each cell discretely characterized by a density value.
 */
@MireMexInternalAPI
public class DensityMapGridDataStorage implements DensityMapDataStorage {

    private static final long serialVersionUID = 1403302628367720123L;

    /**
     * Map data
     */
    private DensityCell[][] grid;

    /**
     * Map columns count
     */
    int columns;

    /**
     * Map rows count
     */
    int rows;

    /**
     * The top left corner x coordinate of the map
     */
    private double originX;

    /**
     * The top left corner y coordinate of the map
     */
    private double originY;

    /**
     * Map cell width in meters
     */
    private double cellSize;

    /**
     * Map cell height in meters
     */
    private double cellHeight;

    /**
     * Supplies the clock for means, samples and decay, and is the agent the decay events are
     * created for.
     */
    private Agent agent;

    /**
     * With the 5 second decayPeriod, each decay event lowers a cell's maximum by 2e-4 × 5 = 0.001,
     * but never below its current value.
     */
    private double decayRate = 2d * 1e-4; // per second

    private static double decayPeriod = 5D; // sec.

    /**
     * Only the event stored here reschedules itself. An older event that fires after a newer one
     * has replaced it returns without effect, so only the latest decay chain keeps running.
     */
    private DynamicEvent decayEvent;

    /**
     * Time in seconds of the last scheduleDecay call; decay measures the elapsed time from it.
     */
    private double lastDecayTime;

    private DensityMapDisplayedValue displayedValue;

    private AttenuationType attenuationType;

    /**
     * Length of the averaging window in seconds, compared with differences of agent time in
     * pushSample and windowValue.
     */
    private double window;
    /**
     * Passed to DensityCell.getMean as its startTime argument.
     */
    private double startTime;

    /**
     * @param columns         - columns number
     * @param rows            - rows number
     * @param originX         - the top left corner x coordinate of the map
     * @param originY         - the top left corner y coordinate of the map
     * @param cellSize        - cell width in meters
     * @param cellHeight      - cell height in meters
     * @param attenuationType - attenuation type
     */
    DensityMapGridDataStorage(Agent owner, int columns, int rows, double originX, double originY, double cellSize, double cellHeight,
                              DensityMapDisplayedValue displayedValue, AttenuationType attenuationType, double window, double startTime) {
        this.columns = columns;
        this.rows = rows;
        this.originX = originX;
        this.originY = originY;
        this.cellSize = cellSize;
        this.cellHeight = cellHeight;
        this.agent = owner;
        this.startTime = startTime;
        this.displayedValue = displayedValue;
        this.attenuationType = attenuationType;
        this.window = window;

        // The grid is indexed as grid[column][row], and every slot gets a fresh cell below, so
        // lookups never meet a null slot.
        grid = new DensityCell[columns][rows];

        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++)
                grid[i][j] = new DensityCell();
        }

        // Only LINEAR needs a running event, so only it starts the decay chain here.
        if (attenuationType == AttenuationType.LINEAR)
            scheduleDecay();
    }

    /**
     * Records the current time and creates the next decay event decayPeriod seconds ahead. Each
     * run of that event calls decay and then scheduleDecay again, which forms the repeating chain.
     */
    private void scheduleDecay() {

        this.lastDecayTime = agent.time(TimeUnits.SECOND);

        decayEvent = new DynamicEvent(agent, decayPeriod, TimeUnits.SECOND) {
            private static final long serialVersionUID = -168990688576733536L;

            @Override
            public void execute() {
                super.execute();
                // Stops the chain when this event has been superseded by a newer one or the map
                // has left LINEAR mode.
                if (decayEvent != this || attenuationType != AttenuationType.LINEAR)
                    return;
                decay(agent.time(TimeUnits.SECOND));
                scheduleDecay();
            }
        };
    }

    /**
     * Switching to LINEAR starts a fresh decay chain. Switching to WINDOW gives every cell without
     * a history a single sample holding its current value at the present time, because pushSample
     * and windowValue read the history list without a null check. Leaving LINEAR needs no cleanup,
     * since a pending decay event sees the new type and stops.
     */
    @Override
    public void setAttenuationType(AttenuationType type){
        if (this.attenuationType == type)
            return;
        if (type == AttenuationType.LINEAR)
            scheduleDecay();
        if (type == AttenuationType.WINDOW) {
            double now = agent.time(TimeUnits.SECOND);
            for (int i = 0; i < columns; i++)
                for (int j = 0; j < rows; j++) {
                    DensityCell c = grid[i][j];
                    if (c.history == null) {
                        c.history = new ArrayList<>();
                        c.history.add(new DensityCell.HistorySample(now, c.current));
                    }
                }
        }
        this.attenuationType = type;
    }

    /**
     * Reads cell (i, j) through cellValue, so the result follows the configured displayed value
     * and attenuation type.
     */
    public double getValue(int i, int j) {
        return cellValue(grid[i][j]);
    }

    /**
     * decayBy changes only maxima, so this does nothing unless the map is LINEAR and displays
     * maxima. The amount grows with the seconds since the last scheduleDecay.
     */
    private void decay(double currentTime) {
        if (!(attenuationType == AttenuationType.LINEAR && displayedValue == DensityMapDisplayedValue.DENSITY_VALUE_MAX))
            return;
        double timeDelta = currentTime - lastDecayTime;
        double disVal = decayRate * timeDelta;
        for (int i = 0; i < columns; i++)
            for (int j = 0; j < rows; j++) {
                DensityCell cell = grid[i][j];
                cell.decayBy(disVal);
            }
        return;
    }

    /**
     * Returns the layer's value at the given coordinates.
     *
     * @param x         (in meters)
     * @param y         (in meters)
     * @param valueType the kind of value to return
     * @return value
     */
    double valueAt(double x, double y, DensityMapDisplayedValue valueType) {
        int col = columnIndex(x);
        int row = rowIndex(y);
        // Any value type other than max or mean yields 0.
        if (valueType == DensityMapDisplayedValue.DENSITY_VALUE_MAX)
            return grid[col][row].getMax();
        else if (valueType == DensityMapDisplayedValue.DENSITY_VALUE_MEAN)
            return grid[col][row].getMean(agent, startTime);
        return 0D;
    }

    /**
     * Reads the cell's sample history, so the cell must already have one, created by
     * initializeDensity in WINDOW mode or by switching to WINDOW.
     */
    double windowedValueAt(double x, double y, DensityMapDisplayedValue valueType) {
        int col = columnIndex(x);
        int row = rowIndex(y);
        DensityCell cell = grid[col][row];
        return DensityCell.windowValue(cell, valueType, window, agent);
    }

    /**
     * Returns the latest value set, without averaging or decay.
     */
    double densityAt(double x, double y) {
        int col = columnIndex(x);
        int row = rowIndex(y);
        return grid[col][row].getCurrent();
    }

    /**
     * Takes effect on the next pushSample or windowValue call; samples already trimmed under a
     * shorter window are not restored.
     */
    void setWindow(double window){
        this.window = window;
    }

    /**
     * Set the initialized density value at the cell
     *
     * @param column
     * @param row
     * @param density
     */
    public void initializeDensity(int column, int row, double density) {
        // Starts the cell's statistics over from density with zero accumulated time, and in WINDOW
        // mode replaces its history with one sample at the present time.
        grid[column][row].initialize(density, attenuationType==AttenuationType.WINDOW, agent.time(TimeUnits.SECOND));
    }

    /**
     * Indices are not range-checked and the cast truncates toward zero. With originX 0 and
     * cellSize 2, x = 5 gives column 2 and x = -1 gives column 0, while points past the far edge
     * index beyond the array; isOutside tests the bounds.
     */
    private int columnIndex(double x) {
        return (int) ((x - originX) / (cellSize));
    }

    private int rowIndex(double y) {
        return (int) ((y - originY) / (cellHeight));
    }

    boolean isOutside(double x, double y) {
        // The left and top edges count as inside; the right and bottom edges do not.
        return x < originX || x >= originX + cellSize * columns || y < originY || y >= originY + cellHeight * rows;
    }

    /**
     * Set the displayed in the cell number of objects
     *
     * @param column
     * @param row
     * @param density
     */
    public void setDensity(int column, int row, double density) {

        DensityCell cell = grid[column][row];

        // An unchanged value is ignored, so repeated sets add no history samples and do not split
        // the running mean.
        if (cell.getCurrent() == density)
            return;

        // accumulate must run first: it folds the old current value, weighted by how long it was
        // held, into the mean before current is replaced.
        DensityCell.accumulate(cell, density, agent, startTime);
        if (attenuationType == AttenuationType.WINDOW)
            DensityCell.pushSample(cell, agent, density, window);
    }

    /**
     * Collapses each cell's maximum and mean onto its current value and cuts any history down to
     * its latest sample. The current time is used only for a cell whose history is empty.
     */
    @Override
    public void reset() {
        double currentTime = agent.time(TimeUnits.SECOND);
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                DensityCell c = grid[i][j];
                c.resetTo(currentTime);
            }
        }
    }

    /**
     * WINDOW mode is checked first and overrides the stored statistics. Otherwise the stored max
     * or time-weighted mean is returned, and 0 for any other displayed value.
     */
    private double cellValue(DensityCell cell) {
        if (attenuationType == AttenuationType.WINDOW)
            return DensityCell.windowValue(cell, displayedValue, window, agent);
        if (displayedValue == DensityMapDisplayedValue.DENSITY_VALUE_MAX)
            return cell.getMax();
        if (displayedValue == DensityMapDisplayedValue.DENSITY_VALUE_MEAN)
            return cell.getMean(agent, startTime);
        return 0D;
    }

    private static class DensityCell implements Serializable {

        private static final long serialVersionUID = -1774357567046920586L;

        /**
         * max is the highest value since the last initialize or reset, lowered only by decayBy.
         * mean is the time-weighted mean over accumulatedTime seconds, and current has been in
         * force since startTime + accumulatedTime.
         */
        double max;
        double mean;
        double current;
        double accumulatedTime;
        List<HistorySample> history;

        void initialize(double density, boolean initializeHistory, double currentTime) {
            max = density;
            current = density;
            mean = density;
            accumulatedTime = 0;
            if (initializeHistory) {
                history = new ArrayList<>();
                history.add(new HistorySample(currentTime, density));
            }
        }

        double getCurrent() {
            return current;
        }

        double getMax() {
            return max;
        }

        /**
         * Blends the stored mean with the current value, weighted by how long it has been held,
         * without changing the cell. A mean of 3 over 6 s with current 0 held for 2 s gives 18 / 8
         * = 2.25.
         */
        double getMean(Agent agent, double startTime) {
            double continuingTime = elapsedSince(agent, startTime, this);
            return weightedAverage(mean, accumulatedTime, current, continuingTime);
        }

        /**
         * Clamped at current, so a maximum never drops below the value in force: max 1.0, current
         * 0.9995 and amount 0.001 give 0.9995, not 0.999.
         */
        void decayBy(double amount) {
            double newMax = max - amount;
            if (newMax < current)
                newMax = current;
            max = newMax;
        }

        void resetTo(double newTime) {

            max = current;
            mean = current;

            trimHistory(newTime);
        }

        /**
         * Keeps the newest sample with its original time, since it still describes the value in
         * force. An empty history gets a sample of the current value at newTime, and cells with no
         * history are left alone.
         */
        private void trimHistory(double newTime) {
            if (history == null)
                return;
            HistorySample lastSample;
            if (history.isEmpty())
                lastSample = new HistorySample(newTime, current);
            else
                lastSample = history.get(history.size() - 1);
            history.clear();
            history.add(lastSample);
        }

        /**
         * For example, weights 10 and 5 on averages 2 and 4 give (20 + 20) / 15 ≈ 2.667. When both
         * weights are zero (no time has passed) the second average is taken.
         */
        private static double weightedAverage(double avg1, double firstWeight, double avg2, double secondWeight) {
            double weight = firstWeight + secondWeight;
            return weight == 0 ? avg2 : (avg1 * firstWeight + avg2 * secondWeight) / weight;
        }

        /**
         * startTime plus accumulatedTime is the moment of the last accumulate, so this is the time
         * the current value has been held: startTime 100, accumulated 30 and now 140 give 10 s.
         */
        private static double elapsedSince(Agent agent, double startTime, DensityCell cell) {
            return agent.time(TimeUnits.SECOND) - (cell.accumulatedTime + startTime);
        }

        static void accumulate(DensityCell cell, double value, Agent agent, double startTime) {
            double continuingTime = elapsedSince(agent, startTime, cell);
            cell.mean = weightedAverage(cell.mean, cell.accumulatedTime, cell.getCurrent(), continuingTime);
            cell.accumulatedTime += continuingTime;
            cell.current = value;
            // Raising max at once keeps it at least equal to the value now in force.
            if (cell.max < value)
                cell.max = value;
        }

        /**
         * Appends the new sample, then walks back from the one before it, summing gaps until they
         * cover the window. The sample reached last is kept because its value still holds at the
         * window's start, and all older ones are removed. With window 10, samples at 4 and 8 and a
         * new one at 15, the gaps 7 and 4 reach 11 at the sample at 4, so it stays and anything
         * earlier goes.
         */
        static void pushSample(DensityCell cell, Agent agent, double value, double window) {
            double newSampleTime = agent.time(TimeUnits.SECOND);
            List<HistorySample> history = cell.history;
            history.add(new HistorySample(newSampleTime, value));

            // trim history to fit the window
            double totalTime = 0d;
            double currentSampleTime = newSampleTime;
            ListIterator<HistorySample> it = history.listIterator(history.size() - 1);
            while (it.hasPrevious() && totalTime < window) {
                HistorySample sample = it.previous();
                totalTime += currentSampleTime - sample.time;
                currentSampleTime = sample.time;
            }
            while (it.hasPrevious()) {
                it.previous();
                it.remove();
            }
        }

        /**
         * Walks back from the newest sample, weighting each value by how long it held, up to the
         * next sample or now, and cuts the oldest weight so the weights sum to at most window.
         * With values 2 at 4 s, 6 at 8 s and 1 at 15 s, now 17 and window 10, the weights are 1, 7
         * and 2, so the mean is (2 + 42 + 2) / 10 = 4.6 and the max, which also starts from
         * current, is 6. A shorter history is averaged over the time it covers. If every sample
         * lies at the current time, both sums stay 0 and the mean is 0/0, that is NaN.
         */
        static double windowValue(DensityCell cell, DensityMapDisplayedValue displayedValue, double window, Agent agent) {
            List<HistorySample> history = cell.history;
            ListIterator<HistorySample> it = history.listIterator(history.size());

            double max = cell.current;
            double nominator = 0d;
            double denominator = 0d;

            double currentTime = agent.time(TimeUnits.SECOND);
            while (it.hasPrevious() && denominator < window) {
                HistorySample sample = it.previous();
                max = Math.max(max, sample.value);
                double timeDelta = Math.min(window - denominator, currentTime - sample.time);
                nominator += timeDelta * sample.value;
                denominator += timeDelta;
                currentTime = sample.time;
            }

            double mean = nominator / denominator;

            if (displayedValue == DensityMapDisplayedValue.DENSITY_VALUE_MAX)
                return max;
            if (displayedValue == DensityMapDisplayedValue.DENSITY_VALUE_MEAN)
                return mean;
            return 0d;
        }

        /**
         * A value and the agent time in seconds at which it was set.
         */
        private static class HistorySample implements Serializable {
            private static final long serialVersionUID = -8277974560115814883L;

            private double time;
            private double value;

            public HistorySample(double time, double value) {
                this.time = time;
                this.value = value;
            }
        }
    }

    /**
     * * NONE - values do not change with time
     * * LINEAR - values decay with time
     * * WINDOW - values are computed over the time window passed
     */
    enum AttenuationType {
        NONE, LINEAR, WINDOW
    }

}
