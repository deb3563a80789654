/*
 * Colour helpers built on the ColorConstants palette. They cover index lookups into two parallel
 * tables, per-channel arithmetic for interpolating, fading, scaling and darkening colours,
 * hue-based spectrum colours, and a fixed set of named textures. During class initialization the
 * texture fields are created first, then the static block registers each one in texturesByName
 * under its own name. Integer channel results are rounded and clamped by toColorComponent, while
 * darker and lerpComponent truncate instead. The private constructor throws, so everything is used
 * statically.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexLegacyAPI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Various methods and fields, related to coloring ({@link Color}, {@link Texture} etc.)
 */
public final class UtilitiesColor implements ColorConstants
{
  private UtilitiesColor()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns name of the constant matching the given value.
   *
   * @param value specified value
   * @return the name of the compatible constant
   */
  @MireMexLegacyAPI
  @SuppressWarnings("boxing")
  static String toColorConstantName(int value)
  {
    // Only delegates to ColorConstants.intColorConstantToString; this class adds no mapping of its
    // own.
    return ColorConstants.intColorConstantToString(value);
  }

  /**
   * Returns value of the constant matching the given name.
   *
   * @param constantName specified constant name
   * @return the value of the compatible constant
   */
  @MireMexLegacyAPI
  @SuppressWarnings("boxing")
  static Integer toIntColorConstant(String constantName)
  {
    return ColorConstants.stringColorConstantToInt(constantName);
  }

  /**
   * Returns int color constant based on its index, or null if no such index found
   */
  @MireMexLegacyAPI
  public static final Integer indexToIntColorConstant(int index)
  {
    if (index < 0 || index >= intColorConstants.length)
    {
      return null;
    }
    return intColorConstants[index];
  }

  /**
   * Returns standard color constant based on its index, or null if no such index found
   *
   * @param index is an integer value, representing color from {@code ColorConstants}
   * @return color presented by {@code Color}
   */
  public static final Color getStandardColor(int index)
  {
    if (index < 0 || index >= standardColors.length)
    {
      return null;
    }
    // Returns the shared Color from the table; Color is immutable, so callers cannot alter the
    // entry.
    return standardColors[index];
  }

  private static int lerpComponent(double t, int from, int to)
  {
    // A t at or below 0 returns from exactly, and a t at or above 1 returns to, so out-of-range t
    // is clamped. In between, the result is truncated toward zero: t = 0.5 from 0 to 255 gives
    // 127.5 and then 127, and from 255 to 0 also gives 127.5 and then 127.
    return t <= 0
           ? from
           : t >= 1 ?
             to :
             (int) (t * (to - from) + from);
  }

  /**
   * Returns linear interpolation between two colors
   *
   * @param t value from 0.0 to 1.0
   */
  public static Color lerpColor(double t, Color from, Color to)
  {
    // All four channels, alpha included, use the same t, so blending an opaque colour toward a
    // transparent one also fades its alpha.
    return new Color( //
            lerpComponent(t, from.getRed(), to.getRed()),
            lerpComponent(t, from.getGreen(), to.getGreen()),
            lerpComponent(t, from.getBlue(), to.getBlue()),
            lerpComponent(t, from.getAlpha(), to.getAlpha()));
  }

  /**
   * Returns color with alpha channel set to 128
   */
  public static Color semiTransparent(Color c)
  {
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
  }

  /**
   * Returns color with specified alpha value.
   *
   * @param alpha value between 0 and 1
   */
  public static Color transparent(Color c, double alpha)
  {
    // Alpha is scaled to 0..255 and rounded: 0.5 gives 127.5 + 0.5 = 128. Values beyond 0..1 clamp
    // to 0 or 255.
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), toColorComponent(255 * alpha));
  }

  public static Color darker(Color c, double amount)
  {
    // Each RGB channel is multiplied by amount and truncated, so 200 with 0.5 gives 100. The
    // three-argument constructor makes the result opaque. A product outside 0..255 makes the Color
    // constructor throw IllegalArgumentException.
    return new Color((int) (c.getRed() * amount), (int) (c.getGreen() * amount), (int) (c.getBlue() * amount));
  }

  static Color scaleColor(Color c, double x)
  {
    // Unlike darker, each channel is rounded and clamped, so factors above 1 brighten up to 255,
    // and the original alpha is kept. Example: x = 1.5 with red 200 gives 300, which is clamped to
    // 255.
    return new Color(toColorComponent(x * c.getRed()),
            toColorComponent(x * c.getGreen()),
            toColorComponent(x * c.getBlue()),
            c.getAlpha());
  }

  private static int toColorComponent(double x)
  {
    // Adding 0.5 before floor rounds halves upward: 2.5 gives 3, and -0.5 gives 0.
    int value = (int) Math.floor(x + 0.5);
    if (value < 0)
    {
      return 0;
    }
    else if (value > 255)
    {
      return 255;
    }
    else
    {
      return value;
    }
  }

  public static Color spectrumColor(int index, int total)
  {
    // Java's % keeps the dividend's sign, so a negative index is shifted into 0..total-1. For
    // example, index -1 with total 6 gives 5 and hue 5/6. The hue n/total spreads total colours
    // evenly around the wheel at full saturation and brightness. A total of zero makes the modulo
    // throw ArithmeticException.
    int n = index % total;
    if (n < 0)
    {
      n += total;
    }
    return Color.getHSBColor((float) n / (float) total, 1.0f, 1.0f);
  }

  //region Texture references
  public static final Texture grassTexture = createTexture("grassTexture", darkGreen, white, null);
  /**
   * Static initializers run in textual order, so all these textures exist before the static block
   * below reads them. Each call passes name, diffuse, ambient, specular, and a null specular goes
   * to Texture unchanged.
   */
  public static final Texture tarmacTexture = createTexture("tarmacTexture", gray, white, null);
  public static final Texture sandTexture = createTexture("sandTexture", tan, white, null);
  public static final Texture gravelTexture = createTexture("gravelTexture", tan.darker(), white, null);

  //region Brick textures
  public static final Texture brickRedTexture = createTexture("brickRedTexture", feldspar, white, null);
  public static final Texture brickWhiteTexture = createTexture("brickWhiteTexture", gray, white, darkGray);
  //endregion

  public static final Texture concreteTexture = createTexture("concreteTexture", silver.darker(), white, null);

  //region Roof textures
  public static final Texture roofCeramicTexture = createTexture("roofCeramicTexture", saddleBrown, white, feldspar);
  public static final Texture roofMetalTexture = createTexture("roofMetalTexture", silver, white, whiteSmoke);
  //endregion

  public static final Texture waterTexture = createTexture("waterTexture", teal, white, lightCyan);

  //region Floor textures
  public static final Texture floorWoodTexture = createTexture("floorWoodTexture", burlyWood, white, antiqueWhite);
  public static final Texture floorMetalTexture = createTexture("floorMetalTexture", gray, white, silver);
  public static final Texture floorLinoTexture = createTexture("floorLinoTexture", tan, white, darkKhaki.darker());
  public static final Texture floorCarpetTexture = createTexture("floorCarpetTexture", gray, white, null);
  //endregion

  public static final Texture earthTexture = createTexture("earthTexture", tan.darker(), white, null);
  public static final Texture snowTexture = createTexture("snowTexture", silver, white, gainsboro);
  //endregion

  //region Local fields
  /**
   * Internal list of color constants (ARGB values, in the same order as {@link #standardColors})
   */
  private static final Integer[] intColorConstants = new Integer[]{
          -16777216, -12566464, -9868951, -8355712, -4144960, -2894893, -2302756, -657931, -1, -65536,

          -7667712, -8388608, -5103070, -5952982, -3318692, -1015680, -4419697, -1286, -6943, -360334,

          -40121, -1468806, -32944, -47872, -24454, -3042699, -6270419, -2578, -7650029, -2987746,

          -744352, -9543, -3308225, -331546, -6972, -29696, -2180985, -2968436, -332841, -8531,

          -5171, -4139, -6987, -23296, -663885, -133658, -1296, -4684277, -2448096, -1828,

          -10496, -989556, -1331, -1120086, -4343957, -256, -8355840, -329006, -32, -657956,

          -16, -9728477, -6632142, -11179217, -5374161, -8388864, -8586240, -16711936, -16744448, -16751616,

          -13447886, -14513374, -7278960, -6751336, -7357297, -983056, -13726889, -12799119, -16711809, -655366,

          -16713062, -10039894, -8388652, -12525360, -14634326, -12004916, -16711681, -16741493, -16744320, -13676721,

          -5247250, -2031617, -983041, -16724271, -10510688, -5185306, -5383962, -16728065, -7876885, -7876870,

          -12156236, -14774017, -8943463, -9404272, -5192482, -10185235, -12490271, -16776961, -16777011, -16777077,

          -16777088, -15132304, -1644806, -460545, -9807155, -8097537, -12042869, -8689426, -7114536, -7722014,

          -11861886, -6737204, -7077677, -4565549, -65281, -7667573, -8388480, -1146130, -2252579, -2572328,

          -2461482, -3137392, -3730043, -60269, -38476, -2592621, -3851, -2354116, -16181, -18751//
  };

  // Standard colors, in the same order as intColorConstants
  private static final Color[] standardColors = //
          {
                  black, darkGray, dimGray, gray, silver, lightGrey, gainsboro, whiteSmoke, white,

                  red, darkRed, maroon, fireBrick, brown, indianRed, lightCoral, rosyBrown, snow, mistyRose, salmon,

                  tomato, darkSalmon, coral, orangeRed, lightSalmon, feldspar, sienna, seaShell, saddleBrown, chocolate,

                  sandyBrown, peachPuff, peru, linen, bisque, darkOrange, burlyWood, tan, antiqueWhite, navajoWhite,

                  blanchedAlmond, papayaWhip, moccasin, orange, wheat, oldLace, floralWhite, darkGoldenRod, goldenRod, cornsilk,

                  gold, khaki, lemonChiffon, paleGoldenRod, darkKhaki, yellow, olive, lightGoldenRodYellow, lightYellow, beige,

                  ivory, oliveDrab, yellowGreen, darkOliveGreen, greenYellow, chartreuse, lawnGreen, lime, green, darkGreen,

                  limeGreen, forestGreen, lightGreen, paleGreen, darkSeaGreen, honeyDew, seaGreen, mediumSeaGreen, springGreen, mintCream,

                  mediumSpringGreen, mediumAquaMarine, aquamarine, turquoise, lightSeaGreen, mediumTurquoise, cyan, darkCyan, teal, darkSlateGray,

                  paleTurquoise, lightCyan, azure, darkTurquoise, cadetBlue, powderBlue, lightBlue, deepSkyBlue, skyBlue, lightSkyBlue,

                  steelBlue, dodgerBlue, lightSlateGray, slateGray, lightSteelBlue, cornflowerBlue, royalBlue, blue, mediumBlue, darkBlue,

                  navy, midnightBlue, lavender, ghostWhite, slateBlue, lightSlateBlue, darkSlateBlue, mediumSlateBlue, mediumPurple, blueViolet,

                  indigo, darkOrchid, darkViolet, mediumOrchid, magenta, darkMagenta, purple, violet, plum, thistle,

                  orchid, violetRed, mediumVioletRed, deepPink, hotPink, paleVioletRed, lavenderBlush, crimson, pink, lightPink//
          };

  /**
   * Populated by the static block below. Keys come from each texture's getName(), so two textures
   * reporting the same name would leave only the later one.
   */
  static final Map<String, Texture> texturesByName = new HashMap<>();

  static
  {
    //region put textures from UtilitiesColors
    texturesByName.put(grassTexture.getName(), grassTexture);
    texturesByName.put(tarmacTexture.getName(), tarmacTexture);
    texturesByName.put(sandTexture.getName(), sandTexture);
    texturesByName.put(gravelTexture.getName(), gravelTexture);
    texturesByName.put(brickRedTexture.getName(), brickRedTexture);
    texturesByName.put(brickWhiteTexture.getName(), brickWhiteTexture);
    texturesByName.put(concreteTexture.getName(), concreteTexture);
    texturesByName.put(roofCeramicTexture.getName(), roofCeramicTexture);
    texturesByName.put(roofMetalTexture.getName(), roofMetalTexture);
    texturesByName.put(waterTexture.getName(), waterTexture);
    texturesByName.put(floorWoodTexture.getName(), floorWoodTexture);
    texturesByName.put(floorMetalTexture.getName(), floorMetalTexture);
    texturesByName.put(floorLinoTexture.getName(), floorLinoTexture);
    texturesByName.put(floorCarpetTexture.getName(), floorCarpetTexture);
    texturesByName.put(earthTexture.getName(), earthTexture);
    texturesByName.put(snowTexture.getName(), snowTexture);
    //endregion
  }
  //endregion



  private static Texture createTexture(String name, Color diffuse, Color ambient, Color specular)
  {
    // Parameters arrive as diffuse, ambient, specular, but Texture's constructor receives ambient
    // before diffuse. That is why the field initializers pass the main colour first and white
    // second.
    return new Texture(name, ambient, diffuse, specular);
  }
}
