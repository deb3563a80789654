package com.miremex.engine;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

/**
 * A schedule: values over time, given as intervals (start, optional end, value), possibly
 * repeating with a period. Times are milliseconds after a local start point (or calendar dates
 * in milliseconds when none is set) for a calendar schedule, or model time multiplied by a scale
 * for a schedule in model time. Outside every interval the value is the default value.
 */
public class Schedule implements Serializable {

    private static final long serialVersionUID = -6230785262113453946L;

    @MireMexCustomSerialization
    private transient Agent owner;
    private final boolean calendar;
    private final long period;
    private final double scale;
    private final Object defaultValue;

    private long[] starts = new long[0];
    private long[] ends;
    private Object[] values = new Object[0];
    private LocalDateTime startPoint;

    /**
     * Creates a schedule
     * @param owner the agent the schedule belongs to
     * @param calendar true if the times are calendar dates in milliseconds
     * @param period the period of repetition (0 for none), in the units of the times
     * @param scale how many time units make one model time unit (for a schedule in model time)
     * @param defaultValue the value outside the intervals
     */
    public Schedule(Agent owner, boolean calendar, long period, double scale, Object defaultValue) {
        this.owner = owner;
        this.calendar = calendar;
        this.period = period;
        this.scale = scale;
        this.defaultValue = defaultValue;
    }

    /**
     * Sets the intervals: their starts (ascending), their ends (null if each interval lasts until
     * the next start) and their values
     */
    @MireMexInternalAPI
    public void lazyInit(long[] starts, long[] ends, Object[] values) {
        if (starts.length != values.length || ends != null && ends.length != starts.length) {
            throw new IllegalArgumentException(starts.length + "/" + values.length);
        }
        this.starts = starts;
        this.ends = ends;
        this.values = values;
    }

    /**
     * Sets the local date and time the times of a calendar schedule count from
     */
    @MireMexInternalAPI
    public void setStartPoint(LocalDateTime startPoint) {
        this.startPoint = startPoint;
    }

    private long now() {
        Engine engine = owner.getEngine();
        if (calendar && startPoint != null) {
            LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(engine.dateInMillis()), ZoneId.systemDefault());
            return Duration.between(startPoint, date).toMillis();
        }
        return calendar ? engine.dateInMillis() : Math.round(engine.time() * scale);
    }

    /**
     * Returns the position of the time in the schedule, folded into the first period
     */
    private long position(long t) {
        if (period > 0 && starts.length > 0) {
            return starts[0] + Math.floorMod(t - starts[0], period);
        }
        return t;
    }

    private int intervalAt(long pos) {
        int i = Arrays.binarySearch(starts, pos);
        return i >= 0 ? i : -i - 2;
    }

    /**
     * Returns the value of the schedule now
     */
    public Object getValue() {
        long pos = position(now());
        int i = intervalAt(pos);
        if (i < 0 || ends != null && pos >= ends[i]) {
            return defaultValue;
        }
        return values[i];
    }

    /**
     * Returns the model time until the value may change next, or infinity if it never does
     */
    public double getTimeoutToNextValue() {
        long t = now();
        long pos = position(t);
        int i = intervalAt(pos);
        long next;
        if (i >= 0 && ends != null && pos < ends[i]) {
            next = ends[i];
        } else if (i + 1 < starts.length) {
            next = starts[i + 1];
        } else if (period > 0 && starts.length > 0) {
            next = starts[0] + period;
        } else {
            return Double.POSITIVE_INFINITY;
        }
        long delta = next - pos;
        return calendar ? (double) delta / owner.getEngine().getTimeUnit().toMilliseconds() : delta / scale;
    }

    /**
     * Returns the text of a schedule value
     */
    public static String formatValue(Object value) {
        if (value instanceof Double) {
            return Utilities.format(((Double) value).doubleValue());
        }
        return String.valueOf(value);
    }
}
