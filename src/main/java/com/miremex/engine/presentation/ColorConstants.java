/*
 * Defines the engine's named colors as interface constants, plus two look-ups between a color name
 * and its ARGB value. The look-up tables live in the package-private ColorNames class. Its static
 * block runs on the first look-up, reads each standard color field by reflection through its name,
 * and fills one map for each direction. Only the names listed there take part, so the markup
 * default, control and transparent constants exist as fields but cannot be found by name. Table
 * values come from Color.getRGB, so they include the alpha byte.
 */
package com.miremex.engine.presentation;

import java.awt.Color;

/**
 * The named colors of the engine, as {@link Color} constants, with the look-up between
 * the ARGB value of a named color and its name.
 */
public interface ColorConstants
{
  /**
   * Each field from here through lightPink appears in ColorNames.STANDARD_NAMES under the same
   * name and in the same order; a field renamed or added here without changing that list breaks
   * its look-up or is left out of it. The one-argument constructor makes the color opaque, so
   * getRGB of black is 0xFF000000, not 0.
   */
  Color black = new Color(0x000000);
  Color darkGray = new Color(0x404040);
  Color dimGray = new Color(0x696969);
  Color gray = new Color(0x808080);
  Color silver = new Color(0xC0C0C0);
  Color lightGrey = new Color(0xD3D3D3);
  Color gainsboro = new Color(0xDCDCDC);
  Color whiteSmoke = new Color(0xF5F5F5);
  Color white = new Color(0xFFFFFF);
  Color red = new Color(0xFF0000);
  Color darkRed = new Color(0x8B0000);
  Color maroon = new Color(0x800000);
  Color fireBrick = new Color(0xB22222);
  Color brown = new Color(0xA52A2A);
  Color indianRed = new Color(0xCD5C5C);
  Color lightCoral = new Color(0xF08080);
  Color rosyBrown = new Color(0xBC8F8F);
  Color snow = new Color(0xFFFAFA);
  Color mistyRose = new Color(0xFFE4E1);
  Color salmon = new Color(0xFA8072);
  Color tomato = new Color(0xFF6347);
  Color darkSalmon = new Color(0xE9967A);
  Color coral = new Color(0xFF7F50);
  Color orangeRed = new Color(0xFF4500);
  Color lightSalmon = new Color(0xFFA07A);
  Color feldspar = new Color(0xD19275);
  Color sienna = new Color(0xA0522D);
  Color seaShell = new Color(0xFFF5EE);
  Color saddleBrown = new Color(0x8B4513);
  Color chocolate = new Color(0xD2691E);
  Color sandyBrown = new Color(0xF4A460);
  Color peachPuff = new Color(0xFFDAB9);
  Color peru = new Color(0xCD853F);
  Color linen = new Color(0xFAF0E6);
  Color bisque = new Color(0xFFE4C4);
  Color darkOrange = new Color(0xFF8C00);
  Color burlyWood = new Color(0xDEB887);
  Color tan = new Color(0xD2B48C);
  Color antiqueWhite = new Color(0xFAEBD7);
  Color navajoWhite = new Color(0xFFDEAD);
  Color blanchedAlmond = new Color(0xFFEBCD);
  Color papayaWhip = new Color(0xFFEFD5);
  Color moccasin = new Color(0xFFE4B5);
  Color orange = new Color(0xFFA500);
  Color wheat = new Color(0xF5DEB3);
  Color oldLace = new Color(0xFDF5E6);
  Color floralWhite = new Color(0xFFFAF0);
  Color darkGoldenRod = new Color(0xB8860B);
  Color goldenRod = new Color(0xDAA520);
  Color cornsilk = new Color(0xFFF8DC);
  Color gold = new Color(0xFFD700);
  Color khaki = new Color(0xF0E68C);
  Color lemonChiffon = new Color(0xFFFACD);
  Color paleGoldenRod = new Color(0xEEE8AA);
  Color darkKhaki = new Color(0xBDB76B);
  Color yellow = new Color(0xFFFF00);
  Color olive = new Color(0x808000);
  Color lightGoldenRodYellow = new Color(0xFAFAD2);
  Color lightYellow = new Color(0xFFFFE0);
  Color beige = new Color(0xF5F5DC);
  Color ivory = new Color(0xFFFFF0);
  Color oliveDrab = new Color(0x6B8E23);
  Color yellowGreen = new Color(0x9ACD32);
  Color darkOliveGreen = new Color(0x556B2F);
  Color greenYellow = new Color(0xADFF2F);
  Color chartreuse = new Color(0x7FFF00);
  Color lawnGreen = new Color(0x7CFC00);
  Color lime = new Color(0x00FF00);
  Color green = new Color(0x008000);
  Color darkGreen = new Color(0x006400);
  Color limeGreen = new Color(0x32CD32);
  Color forestGreen = new Color(0x228B22);
  Color lightGreen = new Color(0x90EE90);
  Color paleGreen = new Color(0x98FB98);
  Color darkSeaGreen = new Color(0x8FBC8F);
  Color honeyDew = new Color(0xF0FFF0);
  Color seaGreen = new Color(0x2E8B57);
  Color mediumSeaGreen = new Color(0x3CB371);
  Color springGreen = new Color(0x00FF7F);
  Color mintCream = new Color(0xF5FFFA);
  Color mediumSpringGreen = new Color(0x00FA9A);
  Color mediumAquaMarine = new Color(0x66CDAA);
  Color aquamarine = new Color(0x7FFFD4);
  Color turquoise = new Color(0x40E0D0);
  Color lightSeaGreen = new Color(0x20B2AA);
  Color mediumTurquoise = new Color(0x48D1CC);
  Color cyan = new Color(0x00FFFF);
  Color darkCyan = new Color(0x008B8B);
  Color teal = new Color(0x008080);
  Color darkSlateGray = new Color(0x2F4F4F);
  Color paleTurquoise = new Color(0xAFEEEE);
  Color lightCyan = new Color(0xE0FFFF);
  Color azure = new Color(0xF0FFFF);
  Color darkTurquoise = new Color(0x00CED1);
  Color cadetBlue = new Color(0x5F9EA0);
  Color powderBlue = new Color(0xB0E0E6);
  Color lightBlue = new Color(0xADD8E6);
  Color deepSkyBlue = new Color(0x00BFFF);
  Color skyBlue = new Color(0x87CEEB);
  Color lightSkyBlue = new Color(0x87CEFA);
  Color steelBlue = new Color(0x4682B4);
  Color dodgerBlue = new Color(0x1E90FF);
  Color lightSlateGray = new Color(0x778899);
  Color slateGray = new Color(0x708090);
  Color lightSteelBlue = new Color(0xB0C4DE);
  Color cornflowerBlue = new Color(0x6495ED);
  Color royalBlue = new Color(0x4169E1);
  Color blue = new Color(0x0000FF);
  Color mediumBlue = new Color(0x0000CD);
  Color darkBlue = new Color(0x00008B);
  Color navy = new Color(0x000080);
  Color midnightBlue = new Color(0x191970);
  Color lavender = new Color(0xE6E6FA);
  Color ghostWhite = new Color(0xF8F8FF);
  Color slateBlue = new Color(0x6A5ACD);
  Color lightSlateBlue = new Color(0x8470FF);
  Color darkSlateBlue = new Color(0x483D8B);
  Color mediumSlateBlue = new Color(0x7B68EE);
  Color mediumPurple = new Color(0x9370D8);
  Color blueViolet = new Color(0x8A2BE2);
  Color indigo = new Color(0x4B0082);
  Color darkOrchid = new Color(0x9932CC);
  Color darkViolet = new Color(0x9400D3);
  Color mediumOrchid = new Color(0xBA55D3);
  Color magenta = new Color(0xFF00FF);
  Color darkMagenta = new Color(0x8B008B);
  Color purple = new Color(0x800080);
  Color violet = new Color(0xEE82EE);
  Color plum = new Color(0xDDA0DD);
  Color thistle = new Color(0xD8BFD8);
  Color orchid = new Color(0xDA70D6);
  Color violetRed = new Color(0xD02090);
  Color mediumVioletRed = new Color(0xC71585);
  Color deepPink = new Color(0xFF1493);
  Color hotPink = new Color(0xFF69B4);
  Color paleVioletRed = new Color(0xD87093);
  Color lavenderBlush = new Color(0xFFF0F5);
  Color crimson = new Color(0xDC143C);
  Color pink = new Color(0xFFC0CB);
  /**
   * lightPink closes the standard list, so none of the colors declared after it has a name in the
   * look-up tables.
   */
  Color lightPink = new Color(0xFFB6C1);

  /** The default line color of markup networks (paths, conveyors). */
  Color markupDefaultNetwork = new Color(0x8E9AAB);
  /** The default line color of conveyor spurs. */
  Color markupDefaultConveyorSpurLineColor = new Color(0x6F7C8C);
  /** The default fill color of conveyor spurs. */
  Color markupDefaultConveyorSpurFillColor = new Color(0xD3D8DE);
  /** Fill and line colors of GIS markup. */
  Color defaultGisFillColor = new Color(0x7F4E9AE6, true);
  /**
   * This line color is opaque, unlike the fill above, whose hasalpha constructor keeps the top
   * byte 0x7F as alpha.
   */
  Color defaultGisLineColor = new Color(0x1F5FA8);
  /** Default colors of markup elements. */
  Color markupDefaultWall = new Color(0x6E6E6E);
  /**
   * None of the markup defaults is in STANDARD_NAMES, so stringColorConstantToInt returns null for
   * their field names.
   */
  Color markupDefaultTrack = new Color(0x7A6A5A);
  Color markupDefaultBulkConveyorBelt = new Color(0x5F6B77);
  Color markupDefaultPedestrian = new Color(0xB4C8DC);
  Color markupDefaultPedestrianReverse = new Color(0xDCC8B4);
  Color markupDefaultMaterialHandling = new Color(0xE0A030);
  Color markupDefaultLiftLineColor = new Color(0x5A6470);
  Color markupDefaultLiftFillColor = new Color(0xC8D0D8);
  /**
   * Same value as steelBlue, so intColorConstantToString on its getRGB returns "steelBlue";
   * markupDefaultSwitch below resolves to "peru" in the same way.
   */
  Color markupDefaultPipe = new Color(0x4682B4);
  Color markupDefaultStorageTank = new Color(0xA9B7C6);
  Color markupDefaultSwitchPath = new Color(0x8B7D6B);
  Color markupDefaultSwitch = new Color(0xCD853F);
  /** The default background color of controls. */
  Color CONTROL_DEFAULT = new Color(0xF0F0F0);
  /** Fully transparent paint. */
  Color transparent = new Color(0, 0, 0, 0);
  /**
   * Same instance as transparent, so the two compare equal with ==. Its getRGB is 0, which has no
   * table entry, so the look-up by value returns null.
   */
  Color TRANSPARENT = transparent;
  /** Black, as the default paint of lines and texts. */
  Color BLACK = black;

  /**
   * Returns the name of the named color with the given ARGB value, or {@code null} if no named color has it.
   * @param value the ARGB value
   * @return the color name or {@code null}
   */
  static String intColorConstantToString(int value)
  {
    // The key must include the alpha byte: 0xFF000000 gives "black" while 0x000000 gives null. The
    // first call loads ColorNames and runs its static block.
    return ColorNames.NAMES_BY_VALUE.get(value);
  }

  /**
   * Returns the ARGB value of the named color with the given name, or {@code null} if there is no such color.
   * @param constantName the color name
   * @return the ARGB value or {@code null}
   */
  static Integer stringColorConstantToInt(String constantName)
  {
    // Names match exactly, case included: "lightGrey" is found, but "lightGray" and "BLACK" are
    // not. The result is boxed and is null when the name is missing, so unboxing it unchecked can
    // throw.
    return ColorNames.VALUES_BY_NAME.get(constantName);
  }
}

/**
 * The look-up tables of {@link ColorConstants}, filled from its standard named colors.
 */
final class ColorNames
{
  /** The names of the standard colors, in the order of their values in {@link UtilitiesColor}. */
  private static final String[] STANDARD_NAMES = {
      "black", "darkGray", "dimGray", "gray", "silver", "lightGrey", "gainsboro", "whiteSmoke", "white",
      "red", "darkRed", "maroon", "fireBrick", "brown", "indianRed", "lightCoral", "rosyBrown", "snow",
      "mistyRose", "salmon", "tomato", "darkSalmon", "coral", "orangeRed", "lightSalmon", "feldspar",
      "sienna", "seaShell", "saddleBrown", "chocolate", "sandyBrown", "peachPuff", "peru", "linen", "bisque",
      "darkOrange", "burlyWood", "tan", "antiqueWhite", "navajoWhite", "blanchedAlmond", "papayaWhip",
      "moccasin", "orange", "wheat", "oldLace", "floralWhite", "darkGoldenRod", "goldenRod", "cornsilk",
      "gold", "khaki", "lemonChiffon", "paleGoldenRod", "darkKhaki", "yellow", "olive",
      "lightGoldenRodYellow", "lightYellow", "beige", "ivory", "oliveDrab", "yellowGreen", "darkOliveGreen",
      "greenYellow", "chartreuse", "lawnGreen", "lime", "green", "darkGreen", "limeGreen", "forestGreen",
      "lightGreen", "paleGreen", "darkSeaGreen", "honeyDew", "seaGreen", "mediumSeaGreen", "springGreen",
      "mintCream", "mediumSpringGreen", "mediumAquaMarine", "aquamarine", "turquoise", "lightSeaGreen",
      "mediumTurquoise", "cyan", "darkCyan", "teal", "darkSlateGray", "paleTurquoise", "lightCyan", "azure",
      "darkTurquoise", "cadetBlue", "powderBlue", "lightBlue", "deepSkyBlue", "skyBlue", "lightSkyBlue",
      "steelBlue", "dodgerBlue", "lightSlateGray", "slateGray", "lightSteelBlue", "cornflowerBlue",
      "royalBlue", "blue", "mediumBlue", "darkBlue", "navy", "midnightBlue", "lavender", "ghostWhite",
      "slateBlue", "lightSlateBlue", "darkSlateBlue", "mediumSlateBlue", "mediumPurple", "blueViolet",
      "indigo", "darkOrchid", "darkViolet", "mediumOrchid", "magenta", "darkMagenta", "purple", "violet",
      "plum", "thistle", "orchid", "violetRed", "mediumVioletRed", "deepPink", "hotPink", "paleVioletRed",
      "lavenderBlush", "crimson", "pink", "lightPink"
  };

  /**
   * Both maps are filled only by the static block below; after that, the two look-ups in
   * ColorConstants only read them.
   */
  static final java.util.Map<Integer, String> NAMES_BY_VALUE = new java.util.HashMap<>();
  static final java.util.Map<String, Integer> VALUES_BY_NAME = new java.util.HashMap<>();

  static
  {
    // Reflection ties each string to the ColorConstants field of the same name, so the strings
    // must match the field names exactly.
    for (String name : STANDARD_NAMES)
    {
      try
      {
        // Interface fields are public and static, so getField finds them and get(null) reads them
        // without an instance.
        int rgb = ((Color) ColorConstants.class.getField(name).get(null)).getRGB();
        // If two names shared a value, the one earlier in STANDARD_NAMES would keep the
        // value-to-name entry.
        NAMES_BY_VALUE.putIfAbsent(rgb, name);
        // Every name is mapped, even one whose value an earlier name already claimed.
        VALUES_BY_NAME.put(name, rgb);
      }
      catch (ReflectiveOperationException e)
      {
        // A name with no matching field makes ColorNames fail to initialize: the first look-up
        // throws ExceptionInInitializerError and later ones throw NoClassDefFoundError.
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * The private constructor leaves the class with static members only.
   */
  private ColorNames()
  {
  }
}
