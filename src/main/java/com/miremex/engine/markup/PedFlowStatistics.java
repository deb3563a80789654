package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.List;
import java.util.Objects;

/**
 * Markup that represents collection of pedestrian statistics.
 */
public class PedFlowStatistics extends AbstractLevelMarkup implements Bounded {

  /**
   * Not serializable-compatible with other layouts of this class: the id is fixed, so changing
   * field types or order needs a new id.
   */
  private static final long serialVersionUID = -5644504854285254364L;
  private PedFlowStatisticsDataSource dataSource;

  protected double         startX;
  protected double         startY;
  protected double         endX       = 100;
  protected double         endY       = 100;
  protected Color          color      = UtilitiesColor.markupDefaultPedestrian;
  protected FlowStatisticsDirection direction;

  protected double length;
  protected double angle;

  public PedFlowStatistics() {
    // Only this constructor sets a direction. writeProperties switches on it, and a switch on a
    // null enum throws NullPointerException, so direction must be non-null before geometry is
    // written.
    direction =  FlowStatisticsDirection.FLOW_STATISTICS_LEFT;
  }

  @Deprecated
  public PedFlowStatistics(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, double startX,
      double startY, double endX, double endY, FlowStatisticsDirection direction, Color color) {
    super(owner, drawMode, displayToUser);
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.direction = direction;
    this.color = color;
  }

  @Override
  void resetColorsToRed() {
    // Goes through setColor, so COLOR is marked dirty only when red differs from the current
    // color.
    setColor(UtilitiesColor.red);
  }

  public final double getStartX() {
    return startX;
  }

  public final double getStartY() {
    return startY;
  }

  public final double getEndX() {
    return endX;
  }

  public final double getEndY() {
    return endY;
  }
  
  
  /**
   * Sets start point
   * 
   * @param startX  x coordinate of start point
   * @param startY  y coordinate of start point
   */
  public void setStartPoint(double startX, double startY) {
    // The modifiability check runs before any assignment, so a rejected call leaves the start
    // point unchanged.
    checkNotInitialized(); 
    this.startX = startX;
    this.startY = startY;
    addSvgFlags(DefaultStyles.GEOMETRY);
  }

  /**
   * Sets end point
   * 
   * @param endX  x coordinate of end point
   * @param endY  y coordinate of end point
   */
  public void setEndPoint(double endX, double endY) {
    checkNotInitialized(); 
    this.endX = endX;
    this.endY = endY;
    addSvgFlags(DefaultStyles.GEOMETRY);
  }

  /**
   * Direction of pedestrian flow for which statistics is collected:
   * FLOW_STATISTICS_LEFT, FLOW_STATISTICS_RIGHT, or FLOW_STATISTICS_BOTH.
   */
  public FlowStatisticsDirection getDirection() {
    return direction;
  }

  /**
   * Sets direction.
   */
  public void setDirection(FlowStatisticsDirection direction) {
    checkNotInitialized(); 
    this.direction = direction;
    // Marked as GEOMETRY, not as a separate flag, because writeProperties writes direction inside
    // the geometry block.
    addSvgFlags(DefaultStyles.GEOMETRY);
  }

  /**
   * Associates the data source with this markup.
   * 
   * @param dataSource data source to associate with this markup
   */
  @MireMexInternalAPI
  public void setDataSource(PedFlowStatisticsDataSource dataSource) {
    if (dataSource == null) {
      formatError(Messages.NULL_PARAMETER, "dataSource");
    }
    // Setting the same source again returns before the already-set check, so a repeated identical
    // call is not reported. Only a different source replacing an existing one reaches the error.
    if (dataSource == this.dataSource) {
      return;
    }
    if (this.dataSource != null) {
      formatError(Messages.DATA_SOURCE_ALREADY_SET, dataSource);
    }
    this.dataSource = dataSource;
  }
  
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    // After this, traffic, intensity and countPeds return 0 and reset does nothing until a new
    // source is set.
    dataSource = null;
  }
  

  /**
   * Returns traffic reported by the associated data source, or 0 if there is none.
   */
  public double traffic() {
    return dataSource != null ? dataSource.traffic() : 0;
  }

  /**
   * Returns intensity of flow reported by the associated data source, or 0 if there is none.
   */
  public double intensity() {
    return dataSource != null ? dataSource.intensity() : 0;
  }

  /**
   * Reset accumulated statistics in associated data source.
   */
  public void reset() {
    if (dataSource != null) {
      dataSource.reset();
    }
  }

  /**
   * Returns number of pedestrians counted by associated data source, or 0 if there is none.
   */
  public long countPeds() {
    return dataSource != null ? dataSource.countPeds() : 0;
  }

  @Override
  void doInitialize() {
    super.doInitialize();
    // angle and length are derived only here, and writeProperties writes the stored values. The
    // setters change the endpoints without recomputing them. Example: start (0,0) and the default
    // end (100,100) give angle = atan2(100,100) ≈ 0.785 rad and length ≈ 141.42.
    angle = Math.atan2(endY - startY, endX - startX);
    length = Utilities.getDistance(startX, startY, endX, endY);
  }

  public void setColor(Color color) {
    // Objects.equals accepts null on either side. An unchanged color sets no dirty flag, so no
    // repeated COLOR attribute is written.
    if (Objects.equals(color, this.color)) {
      return;
    }
    this.color = color;
    addSvgFlags(DefaultStyles.COLOR);
  }

  public Color getColor() {
    return color;
  }

  @Override
  public boolean contains(double x, double y) {
    // The squared distance is compared, so the tolerance of 1e-8 means a point must lie within
    // 1e-4 of the segment.
    double distance = Utilities.getDistanceFromPointToSegmentSq(startX, startY, endX, endY, x, y);
    if (distance < 1e-8) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  @MireMexInternalAPI
  public BoundingRectangle getBoundingRectangle() {
    // The box holds only the two endpoints and adds no width for the drawn line.
    BoundingRectangle me = new BoundingRectangle();
    me.add(endX, endY);
    me.add(startX, startY);
    return me;
  }

  @Override
  protected String getSvgTagName() {
    return "MarkupPedFlowStatistics";
  }

  @Override
  protected void collectSvgAttributes(List<String> attr, List<String> values) {
    super.collectSvgAttributes(attr, values);
    if (hasSvgFlags(DefaultStyles.COLOR)) {
      DefaultStyles.addAttribute(attr, values, "color", color);
    }
    if (hasSvgFlags(DefaultStyles.GEOMETRY)) {
      DefaultStyles.addPosition(attr, values, getStartX(), getStartY(), angle);
      DefaultStyles.addAttribute(attr, values, "length", length);
      String direction = null;
      // Any constant not listed leaves direction null, and the attribute is written with that null
      // value.
      switch (this.direction) {
        case FLOW_STATISTICS_BOTH:
          direction = "both";
          break;
        case FLOW_STATISTICS_RIGHT:
          direction = "right";
          break;
        case FLOW_STATISTICS_LEFT:
          direction = "left";
          break;
        default:
          break;
      }
      DefaultStyles.addAttribute(attr, values, "direction", direction);
    }
  }

}
