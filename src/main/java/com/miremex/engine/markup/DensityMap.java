package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Color;
import java.util.List;

/**
 * Grid-based density map on a level. Collected data lives in dataStorage, which
 * prepareGridBasedMap creates. Until then, density queries return 0.
 */
public class DensityMap extends AbstractLevelMarkup implements DensityColorProvider {
  /**
   * Serial version ID
   */
  private static final long serialVersionUID = -782882823662737796L;

  /**
   * x coordinate of the map corner
   */
  private double x;

  /**
   * y coordinate of the map corner
   */
  private double y;

  /**
   * width of density map
   */
  private double width = 10d;

  /**
   * height of density map
   */
  private double height = 200d;

  /**
   * density map type
   */
  private DensityMapType type = DensityMapType.PEDESTRIAN;

  /**
   * density value to be displayed
   */
  private DensityMapDisplayedValue densityValue = DensityMapDisplayedValue.DENSITY_VALUE_MAX;

  /**
   * If true, linear attenuation is used when there is no sliding window
   */
  private boolean enableAttenuation = true;

  /**
   * true for sliding window mode
   */
  private boolean hasSlidingWindow;

  /**
   * sliding window size in seconds
   */
  private double slidingWindow;

  /**
   * Picture animator for the map
   */
  private CurveCallbacks animator;

  /**
   * Kept even when there is no animator, so the animator created in prepareGridBasedMap starts
   * with this visibility.
   */
  private boolean hidden;

  /*
   * Grid-based data storage
   */
  private DensityMapDataStorage dataStorage;

  /**
   * Model time in seconds when the owner was set. It is passed to the grid storage as the time
   * base of the mean densities.
   */
  private double startTime;

  /*
   * Density map density->color converter
   */
  private final DensityColorizer colorizer = new DensityColorizer(this) {
    @Override
    Color computeCustomColor(double density) {
      return customColor(density);
    }
  };

  /**
   * Default constructor
   */
  public DensityMap() {}

  @Override
  public void setOwner(Agent owner) {
    super.setOwner(owner);
    // The owner must be non-null here, because its current time is read at once.
    startTime = owner.time(TimeUnits.SECOND);
  }

  @Deprecated
  public DensityMap(Agent owner, ShapeDrawMode shapeDrawMode, boolean visible, double x, double y,
                    double width, double height, double transparency, double criticalDensity,
                    DensityMapDisplayedValue densityValue, boolean hasSlidingWindow, double slidingWindow,
                    boolean enableAttenuation, DensityMapType type, DensityMapColorScheme colorScheme)
  {
    // The shapeDrawMode argument is ignored, and the map is always created as 2D.
    super(owner, ShapeDrawMode.SHAPE_DRAW_2D, visible);

    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

    this.colorizer.setTransparency(transparency);
    this.colorizer.setColorScheme(colorScheme);
    this.colorizer.setCriticalDensity(criticalDensity);

    this.densityValue = densityValue;
    this.hasSlidingWindow = hasSlidingWindow;
    // The argument is in model time units; the field always holds seconds.
    this.slidingWindow = owner.getEngine().getTimeUnit().convertTo(slidingWindow, TimeUnits.SECOND);
    this.enableAttenuation = enableAttenuation;
    this.type = type;

    this.startTime = owner.time(TimeUnits.SECOND);
  }

  /**
   * Resets the collected density data.
   */
  public void reset() {
    if (dataStorage != null) {
      dataStorage.reset();
    }
  }

  /**
   * @return x coordinate of the map corner
   */
  public double getX() {
    return x;
  }

  /**
   * Sets x coordinate of the map corner.
   *
   * @param x coordinate of the map corner
   */
  public void setX(double x) {
    // Equal values return early so no position change is marked. NaN never equals itself, so
    // setting NaN always marks a change.
    if (x == this.x) {
      return;
    }

    this.x = x;
    this.addSvgFlags(DefaultStyles.PROPERTY_POSITION);
  }

  /**
   * @return y coordinate of the map corner
   */
  public double getY() {
    return y;
  }

  /**
   * Sets y coordinate of the map corner.
   *
   * @param y coordinate of the map corner
   */
  public void setY(double y) {
    if (y == this.y) {
      return;
    }

    this.y = y;
    this.addSvgFlags(DefaultStyles.PROPERTY_POSITION);
  }

  /**
   * @return width of density map
   */
  public double getWidth() {
    return width;
  }

  /**
   * Sets width of density map.
   *
   * @param width width of density map
   */
  public void setWidth(double width) {
    if (width == this.width) {
      return;
    }

    this.width = width;
    this.addSvgFlags(DefaultStyles.PROPERTY_SIZE);
  }

  /**
   * @return height of density map
   */
  public double getHeight() {
    return height;
  }

  /**
   * Sets height of density map.
   *
   * @param height height of density map
   */
  public void setHeight(double height) {
    if (height == this.height) {
      return;
    }

    this.height = height;
    this.addSvgFlags(DefaultStyles.PROPERTY_SIZE);
  }

  /**
   * @return transparency in range [0, 1]
   */
  public double getTransparency() {
    return colorizer.getTransparency();
  }

  /**
   * @return density map type
   */
  public DensityMapType getType() {
    return type;
  }

  public void setType(DensityMapType type) {
    checkNotInitialized();

    this.type = type;
  }

  /**
   * Sets transparency in range [0, 1].
   *
   * @param transparency in range [0, 1]
   */
  public void setTransparency(double transparency) {
    if (transparency < 0 || transparency > 1) {
      error("Parameter 'transparency' should be in the range [0, 1]!");
    }

    colorizer.setTransparency(transparency);

    if (animator != null) {
      animator.onColorsChanged();
    }
  }

  /**
   * @return critical density value
   */
  public double getCriticalDensity() {
    return colorizer.getCriticalDensity();
  }

  /**
   * Sets critical density value.
   *
   * @param criticalDensity critical density value
   */
  public void setCriticalDensity(double criticalDensity) {
    if (criticalDensity == colorizer.getCriticalDensity()) {
      return;
    }

    colorizer.setCriticalDensity(criticalDensity);
    // Critical density is sent with the size properties and also sets the spacing of the color
    // stops, so both groups are marked.
    addSvgFlags(DefaultStyles.PROPERTY_SIZE);
    addSvgFlags(DefaultStyles.PROPERTY_COLORS);

    if (animator != null) {
      animator.onColorsChanged();
    }
  }

  /**
   * Use this method to set a new sliding window size.
   *
   * @param slidingWindow new sliding window size in model time units
   */
  public void setSlidingWindow(double slidingWindow) {
    // Model time units come from the owner's engine, so this overload needs an owner.
    if (owner == null) {
      error("Owner is null. Set owner or use setSlidingWindow(double, TimeUnits) instead.");
    }

    setSlidingWindow(slidingWindow, owner.getEngine().getTimeUnit());
  }

  /**
   * Use this method to set a new sliding window size.
   *
   * @param slidingWindow new sliding window size in TimeUnits units
   * @param units the time units used
   */
  public void setSlidingWindow(double slidingWindow, TimeUnits units) {
    // Turning window mode on for the first time is allowed only before preparation. Once it is on,
    // the size may be changed later and is passed to the live storage.
    if (!hasSlidingWindow) {
      checkNotInitialized();
    }

    this.slidingWindow = units.convertTo(slidingWindow, TimeUnits.SECOND);
    // Any call enables window mode; nothing here turns it off again.
    this.hasSlidingWindow = true;
    if (dataStorage != null) {
      ((DensityMapGridDataStorage) dataStorage).setWindow(this.slidingWindow);
    }
  }

  /**
   * Returns the sliding window size in model time units.
   *
   * @return value of sliding window size
   */
  public double getSlidingWindow() {
    if (owner == null) {
      error("Owner is null. Set owner or use getSlidingWindow( TimeUnits) instead.");
    }

    return getSlidingWindow(owner.getEngine().getTimeUnit());
  }

  /**
   * Returns the sliding window size in the given units of time.
   *
   * @param units the time units
   * @return window size in the given units
   */
  public double getSlidingWindow(TimeUnits units) {
    // Stored in seconds. For example, 2 minutes is kept as 120 and returns 2 when MINUTE is
    // requested.
    return TimeUnits.SECOND.convertTo(slidingWindow, units);
  }

  /**
   * @return density value to be displayed
   */
  public DensityMapDisplayedValue getDensityValue() {
    return densityValue;
  }

  public void setDensityValue(DensityMapDisplayedValue densityValue) {
    checkNotInitialized();

    this.densityValue = densityValue;
  }

  /**
   * @return true if attenuation is enabled
   */
  public boolean isEnableAttenuation() {
    return enableAttenuation;
  }

  public void setEnableAttenuation(boolean enableAttenuation) {
    if (this.enableAttenuation == enableAttenuation) {
      return;
    }

    this.enableAttenuation = enableAttenuation;

    // After preparation, the new attenuation is applied to the storage right away, unless a
    // sliding window is in use.
    if (dataStorage != null && !hasSlidingWindow) {
      // dynamically change attenuation type
      dataStorage.setAttenuationType(enableAttenuation ?
          DensityMapGridDataStorage.AttenuationType.LINEAR :
          DensityMapGridDataStorage.AttenuationType.NONE);
    }
  }

  /**
   * @return color scheme of density map
   */
  public DensityMapColorScheme getColorScheme() {
    return colorizer.getColorScheme();
  }

  /**
   * Sets color scheme of density map.
   *
   * @param colorScheme color scheme of density map
   */
  public void setColorScheme(DensityMapColorScheme colorScheme) {
    colorizer.setColorScheme(colorScheme);
    addSvgFlags(DefaultStyles.PROPERTY_COLORS);

    if (animator != null) {
      animator.onColorsChanged();
    }
  }

  /**
   * Returns custom color if {@link #getColorScheme() color scheme} is
   * {@link DensityMapColorScheme#CUSTOM DensityMapColorScheme.CUSTOM}.
   *
   * @param density density
   * @return color to be used for the specified density value
   */
  @Override
  @MireMexInternalCodegenAPI
  public Color customColor(double density) {
    // The default throws, so a map with the CUSTOM scheme fails on its first color lookup unless
    // this is overridden.
    throw owner.error(
        "Error: customColor(density) function should be overridden for CUSTOM color scheme");
  }

  /**
   * Shows the density map.
   */
  public void show() {
    display(true);
  }

  /**
   * Hides the density map.
   */
  public void hide() {
    display(false);
  }

  /**
   * Shows or hides the density map.
   *
   * @param visible new visibility of the map
   */
  public void display(boolean visible) {
    this.hidden = !visible;

    if (animator == null) {
      return;
    }

    if (visible) {
      animator.onShown();
    } else {
      animator.onHidden();
    }
  }

  /**
   * Returns current density value in the given point
   * <br>Only for grid-based density map
   *
   * @param x x coordinate
   * @param y y coordinate
   * @return current density value in the point
   */
  public double currentDensity(double x, double y) {
    // Before preparation, or after onDestroy, every point reads as 0.
    if (dataStorage == null) {
      return 0.0;
    }

    if (dataStorage instanceof DensityMapGridDataStorage) {
      // A point outside the grid is reported through reportError before the lookup.
      if (((DensityMapGridDataStorage) dataStorage).isOutside(x, y)) {
        formatError(Messages.POINT_OUTSIDE_MAP, x, y, getLevel().getName());
      }
      return ((DensityMapGridDataStorage) dataStorage).densityAt(x, y);

    } else {
      throw new RuntimeException("Internal error: unsupported map type");
    }
  }

  /**
   * Returns maximum density value for a given point
   * <br>Only for grid-based density map
   *
   * @param x x coordinate
   * @param y y coordinate
   * @return  maximum density for a given point
   */
  public double maximumDensity(double x, double y) {
    return valueAt(x, y, DensityMapDisplayedValue.DENSITY_VALUE_MAX);
  }

  /**
   * Returns mean density value for a given point
   * <br>Only for grid-based density map
   *
   * @param x x coordinate
   * @param y y coordinate
   * @return mean density for a given point
   */
  public double meanDensity(double x, double y) {
    return valueAt(x, y, DensityMapDisplayedValue.DENSITY_VALUE_MEAN);
  }

  /**
   * Returns the chosen density value for a given point
   * <br>Only for grid-based density map
   *
   * @param x x coordinate
   * @param y y coordinate
   * @param type to be returned
   * @return chosen density value for a given point
   */
  private double valueAt(double x, double y, DensityMapDisplayedValue type) {
    if (dataStorage == null) {
      return 0.0;
    }

    if (dataStorage instanceof DensityMapGridDataStorage) {
      if (((DensityMapGridDataStorage) dataStorage).isOutside(x, y)) {
        formatError(Messages.POINT_OUTSIDE_MAP, x, y, getLevel().getName());
      }

      // In window mode values come from the sliding window. Otherwise they come from the whole
      // collected history.
      if (hasSlidingWindow) {
        return ((DensityMapGridDataStorage) dataStorage).windowedValueAt(x, y, type);
      } else {
        return ((DensityMapGridDataStorage) dataStorage).valueAt(x, y, type);
      }
    } else {
      throw new RuntimeException("Internal error: unsupported map type");
    }
  }

  /*
   * Destroy data storage
   */
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    dataStorage = null;
    animator = null;
  }

  /*
   * Density map initialization
   */
  @MireMexInternalLibraryAPI
  public void prepareGridBasedMap(double cellWidth, double cellHeight, int rows, int columns, double startTime) {
    if (dataStorage != null) {
      throw new RuntimeException("Internal error: dataSource not null already!");
    }

    if (animator != null) {
      throw new RuntimeException("Internal error: animator not null already!");
    }

    if (type == DensityMapType.PEDESTRIAN || type == DensityMapType.TRANSPORTER) {
      DensityMapGridDataStorage.AttenuationType attenuationType;

      // A sliding window overrides enableAttenuation: WINDOW, then LINEAR, then NONE.
      if (hasSlidingWindow) {
        attenuationType = DensityMapGridDataStorage.AttenuationType.WINDOW;
      } else if (enableAttenuation) {
        attenuationType = DensityMapGridDataStorage.AttenuationType.LINEAR;
      } else {
        attenuationType = DensityMapGridDataStorage.AttenuationType.NONE;
      }

      dataStorage = new DensityMapGridDataStorage(owner, columns, rows, x, y, cellWidth, cellHeight,
                          densityValue, attenuationType, slidingWindow, this.startTime);
      animator = new DensityMapAnimator(this, cellWidth, cellHeight, startTime, hidden);
    } else {
      throw new RuntimeException("Internal error: unsupported map type");
    }
  }

  /**
   * Returns internal density map data storage
   *
   * @return density map data
   */
  @MireMexInternalLibraryAPI
  public DensityMapDataStorage getDataStorage() {
    if (dataStorage == null) {
      throw new RuntimeException("Internal error: map not prepared");
    }
    return dataStorage;
  }

  @Override
  public boolean contains(double testX, double testY) {
    checkInitialized();

    // The test point is shifted into the map's frame, with the corner (x, y) at the origin.
    return DefaultStyles.isInsideRectangle(testX - x, testY - y, width, height);
  }

  /**
   * Returns color for a given density in range color-scheme.
   *
   * @param density value of density in current map
   * @return Color instance for the given density
   */
  public Color getColor(double density) {
    return colorizer.getColor(density);
  }

  /**
   * Returns color for a given density in range color-scheme.
   *
   * @param density value of density in current map
   * @param ignoreZero not used
   * @return Color instance for the given density from density map color scheme
   */
  @Deprecated
  @MireMexInternalAPI
  public Color getColor(double density, boolean ignoreZero) {
    return colorizer.getColor(density);
  }

  @Override
  protected String getSvgTagName() {
    return "MarkupDensityMap";
  }

  @Override
  protected void collectSvgAttributes(List<String> names, List<String> values) {
    super.collectSvgAttributes(names, values);

    if (hasSvgFlags(DefaultStyles.PROPERTY_POSITION)) {
      DefaultStyles.addPosition(names, values, getX(), getY());
    }

    if (hasSvgFlags(DefaultStyles.PROPERTY_SIZE)) {
      DefaultStyles.appendProperty(names, values, "height", getHeight());
      DefaultStyles.appendProperty(names, values, "width", getWidth());
      DefaultStyles.appendProperty(names, values, "critical-density", getCriticalDensity());
    }

    if (hasSvgFlags(DefaultStyles.PROPERTY_COLORS)) {
      // 36 stops spaced criticalDensity/36 apart, starting at 0. For example, critical 1.8 gives a
      // step of 0.05, so the last stop is 1.75 and critical itself is never sampled. With critical
      // 0, every stop is the color for 0.
      final int stops = 36;
      double density = 0;
      double densityStep = colorizer.getCriticalDensity() / stops;
      StringBuilder colors = new StringBuilder("");
      for (int i = 0; i < stops; i++) {
        Color color = getColor(density);
        int alpha = color.getAlpha();
        // Any non-zero alpha becomes fully opaque, so the stop list carries no partial
        // transparency. Only alpha 0 stays transparent.
        if (alpha != 0)
          alpha = 255;
        color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
        colors.append(SharedUtils.svgColor(color) + " ");
        density += densityStep;
      }

      DefaultStyles.appendTextProperty(names, values, "colors", colors.toString());
    }

    // The cells are sent as their values, which the client colours by the stops above.
    if (animator != null) {
      ((DensityMapAnimator) animator).collectSvgAttributes(names, values);
    }
  }
}
