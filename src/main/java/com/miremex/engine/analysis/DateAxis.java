/*
 * Specialises the numeric axis for time: data values become epoch milliseconds, either through the
 * presentable's engine or through a fixed origin and unit, and ticks fall on calendar-aligned
 * instants such as whole minutes, days or months. computeTicks converts the range to millis,
 * estimates how many labels fit from the formatted label width, picks a preset TimeStep, aligns a
 * Calendar to it and stores the start, end, count and step. paint then walks a Calendar from
 * startMillis to endMillis by that step and maps each instant back to a relative position. Without
 * a presentable or an origin, tick computation is skipped and the reset defaults remain.
 */
package com.miremex.engine.analysis;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EncodedText;
import com.miremex.engine.internal.EngineSettings;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Specialized axis class which chooses tick positions corresponding to round date/time values
 * 
 */
@Deprecated
class DateAxis extends Axis {

  private static final long serialVersionUID = -1739132767978788929L;

  @MireMexCustomSerialization
  private transient Presentable presentable; // null => axes are unified (origin != null)
  private transient Date origin;
  private transient long unitMillis; // whatever is used if origin != null

  private final SimpleDateFormat dateFormat;
  /**
   * Used only by paint; transient, so readObject recreates it.
   */
  private transient Calendar calendar = Calendar.getInstance(EngineSettings.TIME_ZONE);

  /**
   * Finest step the date pattern can display; computeTicks never picks a step of shorter duration.
   */
  private final TimeStep minStep;

  /**
   * Millis of the first and last tick; tickCount is the number of steps between them. Written by
   * computeTicks, read by paint.
   */
  private long startMillis;
  private long endMillis;
  private int tickCount;
  private TimeStep step;

  public static final long MILLIS_PER_SECOND = 1000L;
  public static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
  public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
  public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
  /**
   * Months and years take their longest lengths, 31 and 366 days, so these durations are upper
   * bounds used for ordering and sizing steps.
   */
  public static final long MILLIS_PER_MONTH = MILLIS_PER_DAY * 31;
  public static final long MILLIS_PER_YEAR = MILLIS_PER_DAY * 366;

  DateAxis(Presentable presentable, Chart.GridPosition gridPosition, Font labelFont, Color color, Color gridColor, boolean dash, String dateFormat) {
    super(Chart.EAST, true, false, gridPosition, labelFont, color, gridColor, dash);
    this.presentable = presentable;
    // presentable is assigned first because defaultStep reads the engine's time unit through it.
    this.step = presentable != null ? defaultStep() : DAY;
    this.dateFormat = new SimpleDateFormat(dateFormat, EngineSettings.getLocale());
    this.dateFormat.setTimeZone(EngineSettings.TIME_ZONE);
    this.minStep = stepForPattern(dateFormat);
    // The super constructor already ran this override while presentable was null; calling it again
    // applies the presentable-dependent defaults.
    reset();
  }

  @Deprecated
  @Override
  synchronized void paint(Graphics2D g) {
    if (width <= 0 || height <= 0 || rangeMin >= rangeMax || tickMin > tickMax) return;
    prepare(g);
    FontMetrics fm = g.getFontMetrics();
    int h = fm.getAscent();
    calendar.setTimeInMillis(startMillis);
    // Each label gets at most its share of the width; with no intervals the width is unbounded.
    int maxWidth = tickCount > 0 ? width / tickCount : Integer.MAX_VALUE;
    while (calendar.getTimeInMillis() <= endMillis) {
      // The instant is interpolated linearly in millis between the first and last tick, placed on
      // the tickMin..tickMax scale, then converted to 0..1 of the range; a single tick gets 0.
      double dt = endMillis != startMillis ? (double)(calendar.getTimeInMillis() - startMillis) / (endMillis - startMillis) : 0;
      double d = (tickMin + dt * (tickMax - tickMin) - rangeMin) / (rangeMax - rangeMin);
      String s = dateFormat.format(calendar.getTime());
      int w;
      // Characters are dropped from the end until the text fits, so w holds the width of the text
      // actually drawn.
      while ((w = fm.stringWidth(s)) > maxWidth && s.length() > 0) {
        s = s.substring(0, s.length() - 1);
      }
      drawLabel(g, d, s, w, h);
      step.advance(calendar);
    }
  }

  @Override
  synchronized void reset() {
    super.reset();
    // Date ticks start at 0..1 rather than the base class's -1..1.
    tickMin = 0;
    tickMax = 1;
    startMillis = presentable != null ? timeToMillis(tickMin) : 0;
    endMillis = presentable != null ? timeToMillis(tickMax) : 1;
    step = presentable != null ? defaultStep() : DAY;
    tickCount = 1;
  }

  @Override
  void computeTicks() {
    // ticks can only be computed with a presentable object or a fixed origin
    if (presentable == null && origin == null) return;

    Calendar c = Calendar.getInstance(EngineSettings.TIME_ZONE);
    long min = timeToMillis(rangeMin);
    long max = timeToMillis(rangeMax);
    // A range that maps to a single instant sets tickMax below tickMin, which makes paint draw
    // nothing.
    if (min == max) {
      tickMin = rangeMin;
      tickMax = tickMin - 1.0;
      return;
    }

    // Label width estimate: the formatted range start's text width, scaled to a multiple of 5 plus
    // 10 pixels of padding.
    int labelWidth = (int)Math.ceil(DefaultStyles.textWidth(dateFormat.format(new Date(min)), labelFont) / 5) * 5 + 10;
    // Shortest step that leaves room for every label, spreading the span over one slot fewer than
    // fit (at least one), never below the pattern's minimum. Example: 10 days on 600 pixels with
    // 60-pixel labels gives 9 slots, about 26.7 hours.
    long minStepMillis = Math.max((long)Math.ceil((double)(max - min) / Math.max(width / labelWidth - 1, 1)), minStep.durationMillis());

    TimeStep stepToUse = chooseStep(min, max);
    // binarySearch orders by duration through compareTo, which relies on STEPS being in ascending
    // duration.
    int index = Arrays.binarySearch(STEPS, stepToUse);
    if (index < 0) {
      throw new IllegalStateException();
    }

    if (stepToUse.durationMillis() > minStepMillis) {
      // step down while the smaller preset step is still wide enough
      while (index > 0 && STEPS[index - 1].durationMillis() >= minStepMillis) {
        --index;
      }
      stepToUse = STEPS[index];
    } else {
      // Continuing the example: chooseStep gives DAY, 24 hours, which is below 26.7 hours, so
      // roundUpStep moves on to the 2-day step.
      while (stepToUse.durationMillis() < minStepMillis) {
        stepToUse = roundUpStep(stepToUse);
      }
    }

    c.setTimeInMillis(min);
    // Alignment floors the calendar to a multiple of the step, which can move it before the range
    // start.
    stepToUse.alignTo(c);
    // the start moves to the first aligned tick not before the range start
    for (; c.getTimeInMillis() < min; min = c.getTimeInMillis()) {
      // The loop update assigns min the advanced time, so the condition fails after one advance
      // and min becomes the first tick.
      stepToUse.advance(c);
    }

    int count = 0;
    // Steps forward to the first tick at or past max, counting steps; an overshoot is stepped back
    // so the last tick never exceeds max.
    while (c.getTimeInMillis() < max) {
      stepToUse.advance(c);
      ++count;
    }
    if (c.getTimeInMillis() > max) {
      stepToUse.retreat(c);
      --count;
    }
    long newMax = c.getTimeInMillis();

    this.step = stepToUse;
    this.startMillis = min;
    // The first and last tick are converted back to data time and can lie inside the range.
    this.tickMin = millisToTime(min);
    this.endMillis = newMax;
    this.tickMax = millisToTime(newMax);
    this.tickCount = count;
  }

  /**
   * Picks a unit from half the span: a 10-day span gives 5 days, which is above one day but not a
   * month, so DAY; anything finer than minStep is replaced by minStep.
   */
  private TimeStep chooseStep(long min, long max) {
    TimeStep stepToUse;

    long len = (long) Math.ceil((max - min) / 2.0);
    if (len > MILLIS_PER_YEAR) {
      stepToUse = YEAR;
    } else if (len > MILLIS_PER_MONTH) {
      stepToUse = MONTH;
    } else if (len > MILLIS_PER_DAY) {
      stepToUse = DAY;
    } else if (len > MILLIS_PER_HOUR) {
      stepToUse = HOUR;
    } else if (len > MILLIS_PER_MINUTE) {
      stepToUse = MINUTE;
    } else if (len > MILLIS_PER_SECOND) {
      stepToUse = SECOND;
    } else {
      stepToUse = MILLISECOND;
    }
    if (stepToUse.compareToStep(minStep) < 0) {
      stepToUse = minStep;
    }
    return stepToUse;
  }

  /**
   * Sets a fixed origin and time unit, then recomputes the ticks
   */
  void setOrigin(Date origin, long unitMillis) {
    // Once an origin is set, conversions and defaultStep use it and unitMillis instead of the
    // engine.
    this.origin = origin;
    this.unitMillis = unitMillis;
    computeTicks();
  }

  private static final TimeStep MILLISECOND = new TimeStep(Calendar.MILLISECOND, 1);
  private static final TimeStep SECOND = new TimeStep(Calendar.SECOND, 1);
  private static final TimeStep MINUTE = new TimeStep(Calendar.MINUTE, 1);
  private static final TimeStep HOUR = new TimeStep(Calendar.HOUR_OF_DAY, 1);
  private static final TimeStep DAY = new TimeStep(Calendar.DAY_OF_MONTH, 1);
  private static final TimeStep MONTH = new TimeStep(Calendar.MONTH, 1);
  private static final TimeStep YEAR = new TimeStep(Calendar.YEAR, 1);

  /**
   * Ascending durationMillis order is required by the binary searches in computeTicks and
   * roundUpStep; these shared instances are also what readResolve maps equal steps back to.
   */
  static final TimeStep[] STEPS = new TimeStep[] {
    MILLISECOND, new TimeStep(Calendar.MILLISECOND, 5), new TimeStep(Calendar.MILLISECOND, 10), new TimeStep(Calendar.MILLISECOND, 50), new TimeStep(Calendar.MILLISECOND, 100), new TimeStep(Calendar.MILLISECOND, 500),
    SECOND, new TimeStep(Calendar.SECOND, 5), new TimeStep(Calendar.SECOND, 10), new TimeStep(Calendar.SECOND, 15), new TimeStep(Calendar.SECOND, 30),
    MINUTE, new TimeStep(Calendar.MINUTE, 5), new TimeStep(Calendar.MINUTE, 10), new TimeStep(Calendar.MINUTE, 15), new TimeStep(Calendar.MINUTE, 30),
    HOUR, new TimeStep(Calendar.HOUR_OF_DAY, 3), new TimeStep(Calendar.HOUR_OF_DAY, 6), new TimeStep(Calendar.HOUR_OF_DAY, 12),
    DAY, new TimeStep(Calendar.DAY_OF_MONTH, 2), new TimeStep(Calendar.DAY_OF_MONTH, 5), new TimeStep(Calendar.DAY_OF_MONTH, 10), new TimeStep(Calendar.DAY_OF_MONTH, 15),
    MONTH, new TimeStep(Calendar.MONTH, 2), new TimeStep(Calendar.MONTH, 3), new TimeStep(Calendar.MONTH, 6),
    YEAR, new TimeStep(Calendar.YEAR, 5)
  };

  private TimeStep defaultStep() {
    // Without an origin this reads through presentable, so it needs presentable to be non-null.
    long unitMillis = origin == null ? presentable.getEngine().getTimeUnit().toMilliseconds() : this.unitMillis;
    int calendarUnit;
    int multiplier;
    if (unitMillis == MILLIS_PER_MINUTE) {
      calendarUnit = Calendar.MINUTE;
      multiplier = 1;
    } else if (unitMillis == MILLIS_PER_DAY) {
      calendarUnit = Calendar.DAY_OF_MONTH;
      multiplier = 1;
    } else if (unitMillis == MILLIS_PER_SECOND) {
      calendarUnit = Calendar.SECOND;
      multiplier = 1;
    } else if (unitMillis == MILLIS_PER_HOUR) {
      calendarUnit = Calendar.HOUR_OF_DAY;
      multiplier = 1;
    } else if (unitMillis == MILLIS_PER_DAY * 7) {
      calendarUnit = Calendar.DAY_OF_MONTH;
      multiplier = 7;
    } else if (unitMillis == MILLIS_PER_DAY * 30) {
      calendarUnit = Calendar.DAY_OF_MONTH;
      multiplier = 30;
    } else if (unitMillis == MILLIS_PER_DAY * 365) {
      calendarUnit = Calendar.DAY_OF_MONTH;
      multiplier = 365;
    } else if (unitMillis == 1) {
      calendarUnit = Calendar.MILLISECOND;
      multiplier = 1;
    } else {
      // Any unrecognised unit length falls back to single days.
      calendarUnit = Calendar.DAY_OF_MONTH;
      multiplier = 1;
    }
    return new TimeStep(calendarUnit, multiplier);
  }

  private long timeToMillis(double x) {
    return origin == null
        ? presentable.getEngine().timeToDate(x).getTime()
        : EngineUtilities.addScaledTime(x, origin, unitMillis).getTime();
  }

  private double millisToTime(long millis) {
    Date x = new Date(millis);
    return origin == null
        ? presentable.getEngine().dateToTime(x)
        : EngineUtilities.dateDiffInUnits(x, origin, unitMillis);
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // The calendar is transient and must be rebuilt; presentable and origin are also transient and
    // stay null until set again.
    calendar = Calendar.getInstance(EngineSettings.TIME_ZONE);
  }

  @Deprecated
  void setPresentable(Object presentable) {
    if (presentable instanceof Presentable) {
      this.presentable = (Presentable) presentable;
    }
  }

  /**
   * A Calendar field with a multiplier; equality compares both, while ordering compares only the
   * approximate duration.
   */
  static class TimeStep implements Serializable, Comparable {

    private static final long serialVersionUID = -1813737683392564175L;

    private final int unit;
    private final int multiplier;

    TimeStep(int unit, int multiplier) {
      this.unit = unit;
      this.multiplier = multiplier;
    }

    long durationMillis() {
      switch (unit) {
        case Calendar.YEAR:
          return MILLIS_PER_YEAR * multiplier;
        case Calendar.MONTH:
          return MILLIS_PER_MONTH * multiplier;
        case Calendar.DAY_OF_MONTH:
          return MILLIS_PER_DAY * multiplier;
        case Calendar.HOUR_OF_DAY:
          return MILLIS_PER_HOUR * multiplier;
        case Calendar.MINUTE:
          return MILLIS_PER_MINUTE * multiplier;
        case Calendar.SECOND:
          return MILLIS_PER_SECOND * multiplier;
      }
      // MILLISECOND, and any field not listed above, treats the multiplier as a raw count of
      // milliseconds.
      return multiplier;
    }

    void advance(Calendar c) {
      c.add(unit, multiplier);
    }

    void retreat(Calendar c) {
      c.add(unit, -multiplier);
    }

    void alignTo(Calendar c) {
      clearSmallerFields(c);
      switch (unit) {
        case Calendar.MILLISECOND:
          c.set(Calendar.MILLISECOND, floorToMultiple(c.get(Calendar.MILLISECOND)));
          break;
        case Calendar.SECOND:
          c.set(Calendar.SECOND, floorToMultiple(c.get(Calendar.SECOND)));
          break;
        case Calendar.MINUTE:
          c.set(Calendar.MINUTE, floorToMultiple(c.get(Calendar.MINUTE)));
          break;
        case Calendar.HOUR_OF_DAY:
          c.set(Calendar.HOUR_OF_DAY, floorToMultiple(c.get(Calendar.HOUR_OF_DAY)));
          break;
        case Calendar.DAY_OF_MONTH:
          // Days are 1-based, so they are shifted to 0-based before flooring: day 8 with a 2-day
          // step gives floor(7/2)*2 + 1 = 7.
          c.set(Calendar.DAY_OF_MONTH, floorToMultiple(c.get(Calendar.DAY_OF_MONTH) - 1) + 1);
          break;
        case Calendar.MONTH:
          c.set(Calendar.MONTH, EngineUtilities.SEQUENCE_TABLE[floorToMultiple(EngineUtilities.normalizeIndex(c.get(Calendar.MONTH)))]);
          break;
        case Calendar.YEAR:
          c.set(Calendar.YEAR, floorToMultiple(c.get(Calendar.YEAR)));
          break;
      }
    }

    private int floorToMultiple(int value) {
      // Flooring through double makes negatives round down: -3 with multiplier 5 gives -5, and 13
      // gives 10.
      return (int) Math.floor(value / (double) multiplier) * multiplier;
    }

    private void clearSmallerFields(Calendar c) {
      // Cases fall through, clearing every field finer than the unit: YEAR resets month, day to 1,
      // hour, minute, second and millisecond, while MILLISECOND clears nothing.
      switch (unit) {
        case Calendar.YEAR:
          c.set(Calendar.MONTH, 0);
        case Calendar.MONTH:
          c.set(Calendar.DAY_OF_MONTH, 1);
        case Calendar.DAY_OF_MONTH:
          c.set(Calendar.HOUR_OF_DAY, 0);
        case Calendar.HOUR_OF_DAY:
          c.set(Calendar.MINUTE, 0);
        case Calendar.MINUTE:
          c.set(Calendar.SECOND, 0);
        case Calendar.SECOND:
          c.set(Calendar.MILLISECOND, 0);
      }
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + multiplier;
      result = prime * result + unit;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      TimeStep other = (TimeStep) obj;
      if (multiplier != other.multiplier)
        return false;
      if (unit != other.unit)
        return false;
      return true;
    }

    public int compareToStep(TimeStep other) {
      return Double.compare(this.durationMillis(), other.durationMillis());
    }

    /**
     * A deserialised step equal to a preset is replaced by the shared instance; other steps, such
     * as defaultStep results, stay as read.
     */
    protected Object readResolve() throws ObjectStreamException {
      for (TimeStep step : STEPS) {
        if (step.equals(this)) {
          return step;
        }
      }
      return this;
    }

    @Override
    public int compareTo(Object o) {
      return compareToStep((TimeStep) o);
    }

  }

  private static TimeStep stepForPattern(String dateFormat) {
    TimeStep minStep;

    // Letters are checked from finest to coarsest, so "HH:mm" yields MINUTE; lower-case 'm' means
    // minutes and 'M' means months.
    if (dateFormat.indexOf('S') >= 0) {
      minStep = MILLISECOND;
    } else if (dateFormat.indexOf('s') >= 0) {
      minStep = SECOND;
    } else if (dateFormat.indexOf('m') >= 0) {
      minStep = MINUTE;
    } else if (dateFormat.indexOf('H') >= 0 || dateFormat.indexOf('k') >= 0 ||
               dateFormat.indexOf('K') >= 0 || dateFormat.indexOf('h') >= 0 ||
               dateFormat.indexOf('a') >= 0) {
      minStep = HOUR;
    } else if (dateFormat.indexOf('d') >= 0 || dateFormat.indexOf('D') >= 0 ||
               dateFormat.indexOf('F') >= 0 || dateFormat.indexOf('E') >= 0) {
      minStep = DAY;
    } else if (dateFormat.indexOf('M') >= 0 || dateFormat.indexOf('w') >= 0 ||
               dateFormat.indexOf('W') >= 0) {
      minStep = MONTH;
    } else {
      minStep = YEAR;
    }
    return minStep;
  }

  static TimeStep roundUpStep(TimeStep arg) {
    // next preset step larger than the argument
    int pos = Arrays.binarySearch(STEPS, arg);
    // A miss returns -(insertion point) - 1, so decoding it gives the first larger preset; a hit
    // moves one place past.
    if (pos < 0) {
      pos = -pos - 1;
    } else {
      ++pos;
    }
    if (pos == STEPS.length) {
      // Beyond the presets: 5 years (log10 about 0.70) doubles to 10, 10 (log10 exactly 1) becomes
      // 50, then 100, 500 and so on.
      if (arg.unit == Calendar.YEAR) {
        // beyond the preset steps: powers of ten are multiplied by 5, other multipliers by 2
        double a = Math.log10(arg.multiplier);
        double b = Math.round(a);
        long newMultiplier = Math.abs(a - b) < 1e-3 ? arg.multiplier * 5L : arg.multiplier * 2L;
        // The new multiplier must fit an int and stay within the fixed limit, otherwise the
        // exception below is thrown.
        if (newMultiplier <= Integer.MAX_VALUE && newMultiplier <= 291672107L) {
          return new TimeStep(Calendar.YEAR, (int)newMultiplier);
        }
        throw new IllegalStateException(new EncodedText(new long[]{6672234715109625880L, -6619626301246004345L,
            -4699467568435296525L, -4442563690160351833L, 2585766085625358769L, 7883115222946838234L,
            -1819812762992033018L, 5050349300684483560L, 8065644596931058153L, 6799555184038610493L,
            7394876704822820695L}).toString());
      }
      // Steps beyond the last preset that are not in years throw.
      throw new IllegalStateException(new EncodedText(new long[]{-7151412723557080228L, -229865013221464029L,
          8306739486443895355L, -27259339075969750L, -9181763557972076044L, -3011478616506471058L,
          8800027237569870979L, -7869524621521271210L, -3157698990307061584L, 7925524658580201171L,
          1735374418878145976L, 4345189885124556993L, 2285167754573260883L, -5047543214862311643L}).toString());
    }
    return STEPS[pos];
  }

}
