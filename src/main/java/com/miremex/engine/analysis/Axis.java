/*
 * Maps a numeric data range onto the pixel length of one chart edge, picks evenly spaced round
 * tick values and paints tick marks, grid lines and labels. setRange and setSize recompute ticks
 * through the overridable computeTicks, and only when a value actually changes. Non-reversed axes
 * widen tickMin and tickMax outward to whole steps, so getMin and getMax report that padded span.
 * Reversed axes keep the raw range and place ticks inside it. reset, setRange, setSize and paint
 * are synchronized on the axis, and paint reads the size, range and tick fields those calls leave
 * behind.
 */
package com.miremex.engine.analysis;

import com.miremex.engine.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class Axis implements Serializable {

  private static final long serialVersionUID = 6104180726731539925L;

  private final Chart.Direction direction;
  private final boolean reversed;
  private final boolean labelled;
  private final Chart.GridPosition gridPosition;
  final Font labelFont;
  /**
   * Copy of the constructor's color with alpha 100, used for grid lines across the plot; null when
   * no color is given, which suppresses those lines.
   */
  private final Color translucentColor;
  /**
   * Colour for tick marks and label text; when null no labels are drawn and drawLabelBounded skips
   * its overlap bounds check.
   */
  private final Color lineColor;
  private final boolean dashed;

  int width;
  int height;

  double rangeMin;
  double rangeMax;

  double tickMin = -1;
  double tickMax = 1;
  private double tickStep = 1;

  private static final BasicStroke SOLID_STROKE = new BasicStroke();
  private static final BasicStroke DASHED_STROKE = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 3f }, 0f);

  private static final DecimalFormatSymbols ENGLISH_SYMBOLS = new DecimalFormatSymbols(Locale.ENGLISH);
  private DecimalFormat formatter;

  private static double LN_10 = Math.log(10);

  Axis(Chart.Direction direction, boolean reversed, boolean labelled, Chart.GridPosition gridPosition, Font labelFont, Color color, Color gridColor, boolean dash) {
    this.direction = direction;
    this.reversed = reversed;
    this.labelled = labelled && reversed;
    this.gridPosition = gridPosition;
    this.labelFont = labelFont;
    if (color == null) {
      this.translucentColor = null;
    } else {
      this.translucentColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 100);
    }
    this.lineColor = gridColor;
    this.dashed = dash;
    // reset is overridable, so for a subclass this runs the subclass version before the subclass
    // constructor has assigned its own fields.
    reset();
  }

  synchronized void reset() {
    this.rangeMin = 0.0;
    this.rangeMax = 0.0;

    tickMin = -1;
    tickMax = 1;
    tickStep = 1;
  }

  synchronized void setRange(double min, double max) {
    // Negated comparisons also reject NaN, because every comparison with NaN is false; equal min
    // and max are accepted.
    if (Double.NEGATIVE_INFINITY < min && min <= max && max < Double.POSITIVE_INFINITY) {
      if (min != rangeMin || max != rangeMax) {
        rangeMin = min;
        rangeMax = max;
        computeTicks();
      }
    } else {
      reset();
    }
  }

  synchronized void setSize(double width2, double height2) {
    int newWidth = (int) Math.round(width2);
    int newHeight = (int) Math.round(height2);
    if (newWidth != width || newHeight != height) {
      width = newWidth;
      height = newHeight;
      computeTicks();
    }
  }

  double getMin() {
    return reversed ? rangeMin : tickMin;
  }

  double getMax() {
    return reversed ? rangeMax : tickMax;
  }

  void setPattern(String pattern) {
    formatter = new DecimalFormat(pattern, ENGLISH_SYMBOLS);
  }

  @Deprecated
  synchronized void paint(Graphics2D g) {
    if (width <= 0 || height <= 0) return;
    // A reversed axis with an empty range, or whose inward rounding put tickMin above tickMax,
    // draws nothing.
    if (reversed && (rangeMin >= rangeMax || tickMin > tickMax)) return;
    prepare(g);
    FontMetrics fm = g.getFontMetrics();
    int h = fm.getAscent();
    double min = reversed ? rangeMin : tickMin;
    double extent = reversed ? rangeMax - rangeMin : tickMax - tickMin;
    // Pixel bounds that tick labels must fit within; they start unbounded and are narrowed after
    // each endpoint label so ticks keep clear of those labels.
    int min1 = Integer.MIN_VALUE, max1 = Integer.MAX_VALUE;
    if (labelled) {
      String s = formatter == null ? Utilities.format(rangeMin) : formatter.format(rangeMin);
      int w = fm.stringWidth(s);
      drawLabelBounded(g, 0, s, w, h, min1, max1, null);
      // EAST starts at x 0, so ticks must begin half the label width in; NORTH is flipped, so
      // ticks must end half a text height above the bottom.
      switch (direction) {
        case EAST:
          min1 = w / 2;
          break;
        case NORTH:
          max1 = height - h / 2;
          break;
        case SOUTH:
          min1 = h / 2;
          break;
        case WEST:
          max1 = width - w / 2;
          break;
        default:
          break;
      }
      s = formatter == null ? Utilities.format(rangeMax) : formatter.format(rangeMax);
      int w1 = fm.stringWidth(s);
      drawLabelBounded(g, 1.0, s, w1, h, min1, max1, null);
      switch (direction) {
        case EAST:
          max1 = width - w1 / 2;
          break;
        case NORTH:
          min1 = h / 2;
          break;
        case SOUTH:
          max1 = height - h / 2;
          break;
        case WEST:
          min1 = w1 / 2;
          break;
        default:
          break;
      }
    }
    // The step count plus one; rint absorbs floating error, so tickMin 0, tickMax 8 and tickStep 1
    // give 9 labels.
    int n = (int) Math.rint((tickMax - tickMin) / tickStep) + 1;
    for (int i = 0; i < n; i++) {
      double x = tickMin + i * tickStep;
      double d = (x - min) / extent;
      String s = formatter == null ? Utilities.format(x) : formatter.format(x);
      int w = fm.stringWidth(s);
      drawLabelBounded(g, d, s, w, h, min1, max1, translucentColor);
    }
  }

  @Deprecated
  void prepare(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    g.setFont(labelFont);
    g.setStroke(dashed ? DASHED_STROKE : SOLID_STROKE);
  }

  @Deprecated
  void drawLabel(Graphics2D g, double relativePosition, String s, int width2, int height2) {
    drawLabelBounded(g, relativePosition, s, width2, height2, Integer.MIN_VALUE, Integer.MAX_VALUE, translucentColor);
  }

  @Deprecated
  void drawLabelBounded(Graphics2D g, double relativePosition, String s, int width, int height, int min, int max, Color labelLineColor) {
    // NORTH and WEST flip the relative position and fall through, so position 0 lands on the
    // bottom or right edge.
    switch (direction) {
      case NORTH:
        relativePosition = 1 - relativePosition;
        //$FALL-THROUGH$
      case SOUTH: {
        int y = (int) (relativePosition * this.height);
        int dy = height / 2;
        // Here width and height are the label text's size and this.width and this.height the
        // plot's; a label centred on y must fit between min and max or the whole tick is skipped.
        if (lineColor == null || (y - dy >= min && y + dy <= max)) {
          if (labelLineColor != null) {
            g.setColor(labelLineColor);
            g.drawLine(0, y, this.width, y);
          }
          if (lineColor != null) {
            g.setColor(lineColor);
            if (this.gridPosition == Chart.GRID_DEFAULT) {
              g.drawLine(-4, y, 0, y);
              g.drawString(s, -width - 8, y + dy);
            } else {
              g.drawLine(this.width, y, this.width + 4, y);
              g.drawString(s, this.width + 8, y + dy);
            }
          }
        }
        break;
      }
      case WEST:
        relativePosition = 1 - relativePosition;
        //$FALL-THROUGH$
      case EAST: {
        int x = (int) (relativePosition * this.width);
        int dx = width / 2;
        if (lineColor == null || (x - dx >= min && x + dx <= max)) {
          if (labelLineColor != null) {
            g.setColor(labelLineColor);
            g.drawLine(x, 0, x, this.height);
          }
          if (lineColor != null) {
            g.setColor(lineColor);
            if (this.gridPosition == Chart.GRID_DEFAULT) {
              g.drawLine(x, this.height, x, this.height + 4);
              g.drawString(s, x - dx + 2, this.height + 8 + height);
            } else {
              g.drawLine(x, 0, x, -4);
              g.drawString(s, x - dx + 2, -8);
            }
          }
        }
        break;
      }
    default:
      break;
    }
  }

  /**
   * Takes the first of l/5, l/2, l, 2l and 5l that is not below maxTickStep, falling back to 5l,
   * so about size/base intervals appear.
   */
  void computeTicks() {
    tickMin = rangeMin;
    tickMax = rangeMax;

    // A zero-width range: reversed axes keep it and the previous tickStep, others widen to one
    // unit either side.
    if (tickMin == tickMax) {
      if (reversed) {
        return;
      }
      tickMin -= 1;
      tickMax += 1;
    }

    int size = (direction == Chart.NORTH || direction == Chart.SOUTH) ? height : width;
    int base = (direction == Chart.NORTH || direction == Chart.SOUTH) ? 25 : 45;

    // Integer division: a size below base gives 0, which makes maxTickStep infinite so the ladder
    // ends at 5l.
    double maxTickStep = (tickMax - tickMin) / (size / base);

    double range = tickMax - tickMin;
    double lnRange = Math.log(range);
    double ceil = Math.ceil(lnRange / LN_10);
    ceil -= 1;
    double l = Math.pow(10, ceil);

    tickStep = l / 5;
    // Example: 0..7.3 on a 250-pixel vertical axis gives maxTickStep 0.73 and l = 10^(ceil(0.86) -
    // 1) = 1; 0.2 and 0.5 are too small, so tickStep is 1.
    if (tickStep < maxTickStep) {
      tickStep = l / 2;
      if (tickStep < maxTickStep) {
        tickStep = l;
        if (tickStep < maxTickStep) {
          tickStep = l * 2;
          if (tickStep < maxTickStep) {
            tickStep = l * 5;
          }
        }
      }
    }

    // Reversed axes round inward so ticks stay inside the range (0..7.3 gives 0..7); others round
    // outward to cover it (0..8).
    if (reversed) {
      tickMin = Math.ceil(tickMin / tickStep) * tickStep;
      tickMax = Math.floor(tickMax / tickStep) * tickStep;
    } else {
      tickMin = Math.floor(tickMin / tickStep) * tickStep;
      tickMax = Math.ceil(tickMax / tickStep) * tickStep;
    }
  }

}
