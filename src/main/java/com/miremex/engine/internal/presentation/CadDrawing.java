package com.miremex.engine.internal.presentation;

import com.miremex.engine.MireMexInternalAPI;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CAD drawing as {@link CadReader} reads it: its bounds and its layers by name.
 */
@MireMexInternalAPI
public final class CadDrawing
{
  /** Left and top of the bounds. */
  public final double x, y;
  /** Size of the bounds. */
  public final double width, height;
  /** The layers by name, in the order of the file. */
  public final Map<String, CadLayer> layers;

  /**
   * @param layers the layers
   * @param minX left of the bounds
   * @param minY top of the bounds
   * @param maxX right of the bounds
   * @param maxY bottom of the bounds
   */
  public CadDrawing(List<CadLayer> layers, double minX, double minY, double maxX, double maxY)
  {
    this.x = minX;
    this.y = minY;
    this.width = maxX - minX;
    this.height = maxY - minY;
    Map<String, CadLayer> map = new LinkedHashMap<>();
    for (CadLayer layer : layers)
    {
      map.put(layer.name, layer);
    }
    this.layers = Collections.unmodifiableMap(map);
  }

  /**
   * Returns the gray of the same luminance as the color (alpha kept), {@code null} for {@code null}.
   */
  public static Color toGrayscale(Color color)
  {
    if (color == null)
    {
      return null;
    }
    int g = (int) Math.round(0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue());
    return new Color(g, g, g, color.getAlpha());
  }

  /**
   * A layer of a CAD drawing: its paths, each with its color and whether it is filled.
   */
  public static final class CadLayer
  {
    public final String name;
    /** The color of the layer. */
    public final Color color;
    public final GeneralPath[] paths;
    public final Color[] colors;
    public final boolean[] filled;

    public CadLayer(String name, Color color, GeneralPath[] paths, Color[] colors, boolean[] filled)
    {
      this.name = name;
      this.color = color;
      this.paths = paths;
      this.colors = colors;
      this.filled = filled;
    }
  }
}
