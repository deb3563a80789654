package com.miremex.engine.internal.presentation;

import com.miremex.engine.MireMexInternalAPI;

import java.util.List;

/**
 * Style flags of path-drawn markup (tracks).
 */
@MireMexInternalAPI
public final class PresentationProperties
{
  public static final int STYLE_PATH_COLOR = 8;
  public static final int STYLE_PATH_WIDTH = 16;
  /** The path data (geometry). */
  public static final int STYLE_PATH_D = 32;

  private PresentationProperties()
  {
  }

  /** See {@link DefaultStyles#addAttribute(List, List, String, Object)}. */
  public static void addProperty(List<String> names, List<String> values, String name, Object value)
  {
    DefaultStyles.addAttribute(names, values, name, value);
  }
}
