package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats numbers and colors for the SVG commands sent to the animation client.
 */
@MireMexInternalAPI
public class SVGUtils
{
  /** Decimal places of {@link #svgNumberFormat(double)}. */
  private static final int DIGITS = 3;
  /** Decimal places of {@link #svgNumberFormatPrecise(double)}, enough for geographic coordinates. */
  private static final int DIGITS_PRECISE = 8;

  protected SVGUtils()
  {
  }

  /**
   * Formats a number for the client: at most 3 decimal places, '.' as the decimal separator,
   * no trailing zeros and no exponent.
   * @param value the number
   * @return the text
   */
  @MireMexInternalAPI
  public static String svgNumberFormat(double value)
  {
    return format(value, DIGITS);
  }

  /**
   * Formats a number like {@link #svgNumberFormat(double)}, with 8 decimal places.
   * @param value the number
   * @return the text
   */
  @MireMexInternalAPI
  public static String svgNumberFormatPrecise(double value)
  {
    return format(value, DIGITS_PRECISE);
  }

  /**
   * Formats a color for the client: {@code #rrggbb} for an opaque color,
   * {@code rgba(r,g,b,a)} for a translucent one and {@code none} for {@code null}.
   * @param color the color, may be {@code null}
   * @return the text
   */
  @MireMexInternalAPI
  public static String svgColor(Color color)
  {
    if (color == null)
    {
      return "none";
    }
    int alpha = color.getAlpha();
    if (alpha == 255)
    {
      return String.format("#%06x", color.getRGB() & 0xFFFFFF);
    }
    return "rgba(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + format(alpha / 255.0, DIGITS) + ")";
  }

  private static String format(double value, int digits)
  {
    if (Double.isNaN(value))
    {
      return "NaN";
    }
    if (Double.isInfinite(value))
    {
      return value > 0 ? "Infinity" : "-Infinity";
    }
    if (value == Math.rint(value) && Math.abs(value) < 1e15)
    {
      return Long.toString((long) value);
    }
    BigDecimal d = new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros();
    if (d.signum() == 0)
    {
      return "0";
    }
    return d.toPlainString();
  }
}
