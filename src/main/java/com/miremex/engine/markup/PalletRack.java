package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeCanvas;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Color;
import java.awt.Paint;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.StringJoiner;

/**
 * A pallet rack storage system.
 */
public class PalletRack extends NetworkMarkupElement implements LevelMarkup, PalletRackAccess<Agent>, Bounded {
  /**
   * Pallet rack type with a single aisle on the left.
   */
  public static final PalletRackType PALLET_RACK_SINGLE_AISLE_LEFT =
    PalletRackType.PALLET_RACK_SINGLE_AISLE_LEFT;

  /**
   * Pallet rack type with a single aisle on the right.
   */
  public static final PalletRackType PALLET_RACK_SINGLE_AISLE_RIGHT =
    PalletRackType.PALLET_RACK_SINGLE_AISLE_RIGHT;

  /**
   * Pallet rack type with two aisles.
   */
  public static final PalletRackType PALLET_RACK_TWO_AISLES = PalletRackType.PALLET_RACK_TWO_AISLES;

  /**
   * Pallet rack type with two pallet racks and a single aisle between them.
   */
  public static final PalletRackType PALLET_RACK_TWO_PALLET_RACKS =
    PalletRackType.PALLET_RACK_TWO_PALLET_RACKS;

  /**
   * No default direction for stacking pallets in deep positions.
   */
  public static final PalletRackDirection PALLET_RACK_NO_DIRECTION =
    PalletRackDirection.PALLET_RACK_NO_DIRECTION;

  /**
   * Default direction for stacking pallets from left to right.
   */
  public static final PalletRackDirection PALLET_RACK_LEFT_TO_RIGHT =
    PalletRackDirection.PALLET_RACK_LEFT_TO_RIGHT;

  /**
   * Default direction for stacking pallets from right to left.
   */
  public static final PalletRackDirection PALLET_RACK_RIGHT_TO_LEFT =
    PalletRackDirection.PALLET_RACK_RIGHT_TO_LEFT;

  private static final long serialVersionUID = 8524201755385198740L;
  protected PalletRackType type = PALLET_RACK_SINGLE_AISLE_LEFT;
  protected PalletRackDirection direction = PALLET_RACK_NO_DIRECTION;
  protected double x, y, z;
  protected double length = 100.0;
  protected double depth = 10.0;
  protected double depthRight = 10.0;
  protected double aisleDepth = 10.0;
  protected double aisleRightDepth = 10.0;
  protected double rotation;
  protected double cellWidth = 10.0;
  protected double levelHeight = 20.0;
  protected int numberOfPositions = 5;
  protected int numberOfLevels = 1;
  protected int numberOfDeepPositions = 1;
  protected Color lineColor = ColorConstants.black;
  protected Paint fillColor = ColorConstants.white;
  protected double cosRotation;
  protected double sinRotation;
  Path[][] paths;
  double[][] pathOffsets;
  double[][] pathAngles;
  @MireMexCustomSerialization
  private transient PalletRackAccess connectedSystem;
  private int cellsBetweenLegs;
  private boolean obstacle;
  private ShapeCanvas canvas;
  private HashMap<Integer, Color> colorMap;
  private HashMap<Integer, Color> pendingColorChanges;

  /**
   * Internal field
   */
  public boolean isObstacle() {
    return obstacle;
  }

  /**
   * Internal field
   */
  public void setObstacle(boolean obstacle) {
    // beforeChange runs before the field changes.
    checkNotInitialized();
    this.obstacle = obstacle;
  }

  /**
   * Constructs a pallet rack.
   */
  public PalletRack() {
  }

  /**
   * Constructs a new, not added pallet rack.
   *
   * @param owner the owner of the markup element
   */
  public PalletRack(Agent owner) {
    super(owner);
  }

  /**
   * Internal method
   */
  @MireMexInternalCodegenAPI
  public PalletRack(Agent owner,
                    ShapeDrawMode drawMode, boolean visible, boolean obstacle,
                    double x, double y, double z,
                    double length, double depth, double depthRight, double levelHeight,
                    double rotation, PalletRackType type, PalletRackDirection direction,
                    double aisleDepth, double aisleRightDepth, double cellWidth,
                    int numberOfPositions, int numberOfLevels, int numberOfDeepPositions,
                    Paint fillColor, Color lineColor, int cellsBetweenLegs) {
    super(owner, drawMode, visible);
    this.x = x;
    this.y = y;
    this.z = z;
    this.cellsBetweenLegs = cellsBetweenLegs;
    // Setters validate the arguments. depthRight and aisleRightDepth keep their defaults of 10
    // unless the type uses them, and rotation is stored without validation.
    setType(type);
    setLength(length);
    setDepth(depth);
    if (type == PALLET_RACK_TWO_PALLET_RACKS) {
      setDepthRight(depthRight);
    }
    setLevelHeight(levelHeight);
    this.rotation = rotation;
    setAisleDepth(aisleDepth);
    if (type == PALLET_RACK_TWO_AISLES) {
      setAisleRightDepth(aisleRightDepth);
    }
    setCellWidth(cellWidth);
    setNumberOfPositions(numberOfPositions);
    setNumberOfLevels(numberOfLevels);
    setNumberOfDeepPositions(numberOfDeepPositions);
    this.fillColor = fillColor;
    this.lineColor = lineColor;
    this.obstacle = obstacle;
  }

  @Override
  void resetColorsToRed() {
    setFillColor(ColorConstants.red);
  }

  @Override
  void doInitialize() {
    super.doInitialize();
    // Transform helpers and contains() read these cached values, not rotation. A rotation set
    // later reaches them only through this method.
    if (rotation != 0) {
      cosRotation = Math.cos(rotation);
      sinRotation = Math.sin(rotation);
    } else {
      cosRotation = 1.0;
      sinRotation = 0.0;
    }
  }

  @Override
  public void postInitialize() {
    super.postInitialize();
    if (network == null) {
      return;
    }
    List<Path> paths = network.paths();
    // Array height covers whichever of aisles and rows is larger, so the two-rack type gets a row
    // for each rack even though it has one aisle.
    int rows = Math.max(type.numberOfAisles(), type.numberOfRows());
    this.paths = new Path[rows][numberOfPositions];
    this.pathOffsets = new double[rows][numberOfPositions];
    this.pathAngles = new double[rows][numberOfPositions];
    switch (type) {
      case PALLET_RACK_SINGLE_AISLE_LEFT:
        assignPaths(paths, 0);
        break;
      case PALLET_RACK_SINGLE_AISLE_RIGHT:
        assignPathsWithOffset(aisleDepth, paths, 0);
        break;
      case PALLET_RACK_TWO_AISLES:
        assignPaths(paths, 0);
        assignPathsWithOffset(aisleRightDepth, paths, 1);
        break;
      case PALLET_RACK_TWO_PALLET_RACKS:
        assignPathsWithOffset(aisleDepth, paths, 0);
        Position p = null;
        Position pLeg = null;
        // For two racks, the path point found from the right-hand rack's aisle edge must also lie
        // within aisleDepth of each cell's front midpoint on row 0.
        double maxDist2 = Utilities.sqr(aisleDepth);
        for (int cell = 0; cell < numberOfPositions; cell++) {
          p = this.paths[0][cell].getPositionAtOffset(pathOffsets[0][cell], p);
          // Front midpoint of cell on row 0: deep position 0, offset half a cell.
          pLeg = getPositionAtCell(0, cell, 0, 0, cellWidth / 2, 0, true, pLeg);
          if (p.distanceSq2D(pLeg) > maxDist2) {
            owner.error(Messages.PALLET_RACK_AISLE_TOO_FAR, getFullName(),
                     cell * 2);
          }
        }
        // Row 1 shares row 0's paths, offsets and angles because both racks face the single aisle
        // between them.
        System.arraycopy(this.paths[0], 0, this.paths[1], 0, this.numberOfPositions);
        System.arraycopy(this.pathOffsets[0], 0, this.pathOffsets[1], 0, this.numberOfPositions);
        System.arraycopy(this.pathAngles[0], 0, this.pathAngles[1], 0, this.numberOfPositions);
        break;
    }
  }

  private void assignPaths(List<Path> paths, int row) {
    assignPathsInRow(0, -aisleDepth, paths, row);
  }

  private void assignPathsWithOffset(double offsetY, List<Path> paths, int row) {
    assignPathsInRow(depth, offsetY, paths, row);
  }

  /**
   * Finds, for each cell of one row, the nearest path across the aisle strip. In local
   * coordinates, y1 is the rack edge the aisle touches and y2 is the signed offset to the aisle's
   * far edge. For example, the left aisle is y1 = 0 and y2 = -aisleDepth, and the right aisle is
   * y1 = depth and y2 = +aisleDepth.
   */
  private void assignPathsInRow(double y1, double y2, List<Path> paths, int row) {
    Point point = new Point();
    point.setLocation(0, y1);
    toWorldPoint(point);
    double x1 = point.x;
    double x1y1 = point.y;
    point.setLocation(length, y1);
    toWorldPoint(point);
    double x2 = point.x;
    double x2y2 = point.y;
    // Only rotated, not translated: (x2x1, y2y1) is the world-space vector across the aisle.
    // Adding it to the rack-edge corners gives the far corners (x3, x3y3) and (x4, x4y4).
    point.setLocation(0, y2);
    rotatePoint(point);
    double x2x1 = point.x;
    double y2y1 = point.y;
    double maxDist2 = Utilities.sqr(aisleDepth);
    double x3 = x1 + x2x1;
    double x3y3 = x1y1 + y2y1;
    double x4 = x2 + x2x1;
    double x4y4 = x2y2 + y2y1;
    List<Path> rowPaths = new ArrayList<>();
    double maxDist2paths = Utilities.sqr(length);
    // Normalizes the signed offset into a rectangle with positive depth. For example, y1 = 0 and
    // y2 = -10 gives a start of -10 and a depth of 10.
    double rowStartY = y2 >= 0 ? y1 : y1 + y2;
    double rowDepth = Math.abs(y2);
    // A path is a candidate if it starts inside the aisle strip. It is also a candidate if it
    // meets one of the strip's two short sides within aisleDepth of the corner, or one of its long
    // sides within length of the corner. A negative result from getNearestPointOnRay is treated as
    // no hit.
    for (Path path : paths) {
      path.getStartPoint(point);
      toLocalPoint(point);
      if (Utilities.isPointInsideRectangle(0, rowStartY, length, rowDepth, point.x, point.y)) {
        rowPaths.add(path);
      } else if (path.getNearestPointOnRay(x1, x1y1, x3, x3y3, point) >= 0 &&
                 Utilities.getDistanceSq(x1, x1y1, point.x, point.y) <= maxDist2) {
        rowPaths.add(path);
      } else if (path.getNearestPointOnRay(x2, x2y2, x4, x4y4, point) >= 0 &&
                 Utilities.getDistanceSq(x2, x2y2, point.x, point.y) <= maxDist2) {
        rowPaths.add(path);
      } else if (path.getNearestPointOnRay(x1, x1y1, x2, x2y2, point) >= 0 &&
                 Utilities.getDistanceSq(x1, x1y1, point.x, point.y) <= maxDist2paths) {
        rowPaths.add(path);
      } else if (path.getNearestPointOnRay(x3, x3y3, x4, x4y4, point) >= 0 &&
                 Utilities.getDistanceSq(x3, x3y3, point.x, point.y) <= maxDist2paths) {
        rowPaths.add(path);
      }
    }
    point.setLocation(cellWidth, 0);
    rotatePoint(point);
    double dx = point.x;
    double dy = point.y;
    // The midpoint of cell 0 on the rack edge; cell i is at i steps of (dx, dy). For example, with
    // no rotation, rack x 0 and cellWidth 10, cell 2 is at x 25.
    double x0 = x1 + dx / 2;
    double y0 = x1y1 + dy / 2;

    double bestD2, dd2, pOffset, x, y, dir, xf, yf;
    for (int cell = 0; cell < numberOfPositions; cell++) {
      bestD2 = Double.POSITIVE_INFINITY;
      pOffset = 0;
      x = x0 + dx * cell;
      y = y0 + dy * cell;
      // Far end of the ray across the aisle from the cell midpoint.
      xf = x + x2x1;
      yf = y + y2y1;
      Path nearestPath = null;
      dir = 0;
      for (Path path : rowPaths) {
        double t = path.getNearestPointOnRay(x, y, xf, yf, point);
        if (t < 0) {
          continue;
        }
        dd2 = Utilities.getDistanceSq(x, y, point.x, point.y);
        if (dd2 < bestD2) {
          bestD2 = dd2;
          pOffset = t;
          nearestPath = path;
          // The angle of the vector from the aisle's far side back to the cell, so a position
          // placed with it faces the rack.
          dir = Math.atan2(y - yf, x - xf);
        }
      }
      // The negated test also fires when bestD2 is still infinite, meaning no candidate path met
      // the ray.
      if (!(bestD2 <= maxDist2)) {
        owner.error(Messages.PALLET_RACK_NO_PATH_NEAR_CELL, getFullName(),
                 type == PALLET_RACK_TWO_PALLET_RACKS ? cell * 2 : cell);
      }
      this.paths[row][cell] = nearestPath;
      this.pathOffsets[row][cell] = pOffset;
      this.pathAngles[row][cell] = dir;
    }
  }

  /**
   * Sets the pallet rack type.
   */
  public void setType(PalletRackType type) {
    if (type == null) {
      formatError(Messages.ARGUMENT_IS_NULL, "type");
    }
    checkNotInitialized();
    this.type = type;
  }

  /**
   * Returns the pallet rack type.
   */
  public PalletRackType getType() {
    return type;
  }

  /**
   * Returns the number of rows in the pallet rack.
   */
  public int numberOfRows() {
    return type.numberOfRows();
  }

  /**
   * Sets the number of cells in each row.
   */
  public void setNumberOfPositions(int numberOfPositions) {
    if (numberOfPositions < 1) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "nCells", numberOfPositions);
    }
    checkNotInitialized();
    this.numberOfPositions = numberOfPositions;
  }

  /**
   * Returns the number of cells in each row.
   */
  public int numberOfPositions() {
    return numberOfPositions;
  }

  /**
   * Sets the number of levels.
   */
  public void setNumberOfLevels(int numberOfLevels) {
    if (numberOfLevels < 1) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "nLevels", numberOfLevels);
    }
    checkNotInitialized();
    this.numberOfLevels = numberOfLevels;
  }

  /**
   * Returns the number of levels.
   */
  public int numberOfLevels() {
    return numberOfLevels;
  }

  /**
   * Returns the number of deep positions in each cell.
   */
  public int numberOfDeepPositions() {
    return numberOfDeepPositions;
  }

  /**
   * Sets the number of deep positions in each cell.
   */
  public void setNumberOfDeepPositions(int numberOfDeepPositions) {
    if (numberOfDeepPositions < 1) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "nDeep", numberOfDeepPositions);
    }
    this.numberOfDeepPositions = numberOfDeepPositions;
  }

  /**
   * Sets the width of each cell in the rack.
   */
  public void setCellWidth(double cellWidth) {
    if (!(cellWidth > 0)) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "cellWidth", cellWidth);
    }
    checkNotInitialized();
    this.cellWidth = cellWidth;
  }

  /**
   * Returns the width of each cell in the rack.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getCellWidth() {
    return cellWidth;
  }

  /**
   * Returns the X coordinate of the pallet rack.
   *
   * @return the X-coordinate of the rack.
   */
  public double getX() {
    return x;
  }

  /**
   * Sets the X coordinate of the pallet rack.
   *
   * @param x the X coordinate of the rack
   */
  public void setX(double x) {
    checkNotInitialized();
    this.x = x;
    addSvgFlags(DefaultStyles.POSITION);
  }

  /**
   * Returns the Y coordinate of the pallet rack.
   *
   * @return the Y-coordinate of the rack.
   */
  public double getY() {
    return y;
  }

  /**
   * Sets the Y coordinate of the pallet rack.
   *
   * @param y the Y coordinate of the rack
   */
  public void setY(double y) {
    checkNotInitialized();
    this.y = y;
    addSvgFlags(DefaultStyles.POSITION);
  }

  /**
   * Returns the Z coordinate of the pallet rack.
   *
   * @return the Z-coordinate of the rack.
   */
  public double getZ() {
    return z;
  }

  /**
   * Sets the Z coordinate of the pallet rack.
   *
   * @param z the Z coordinate of the rack
   */
  public void setZ(double z) {
    checkNotInitialized();
    this.z = z;
    addSvgFlags(DefaultStyles.Z_POSITION);
  }

  /**
   * Returns the length of the pallet rack.
   *
   * @return the length of the rack in world coordinates.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getLength() {
    return length;
  }

  /**
   * Sets the length of the pallet rack.
   *
   * @param length the length of the rack in world coordinates.
   */
  public void setLength(double length) {
    if (!(length > 0)) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "length", length);
    }
    checkNotInitialized();
    this.length = length;
  }

  /**
   * Returns the depth of the pallet rack.
   *
   * @return the depth of the rack in world coordinates
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getDepth() {
    return depth;
  }

  /**
   * Sets the depth of the pallet rack.
   *
   * @param depth the depth of the rack in world coordinates.
   */
  public void setDepth(double depth) {
    if (!(depth > 0)) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "depth", depth);
    }
    checkNotInitialized();
    this.depth = depth;
  }

  /**
   * Returns the depth of the right pallet rack. This property only takes effect if the pallet rack
   * has type {@link #PALLET_RACK_TWO_PALLET_RACKS}.
   *
   * @return the depth of the right rack in world coordinates
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getDepthRight() {
    return depthRight;
  }

  /**
   * Sets the depth of the right pallet rack. This property only takes effect if the pallet rack
   * has type {@link #PALLET_RACK_TWO_PALLET_RACKS}.
   *
   * @param depthRight the depth of the rack in world coordinates.
   */
  public void setDepthRight(double depthRight) {
    if (!(depthRight > 0)) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "depthR", depthRight);
    }
    checkNotInitialized();
    this.depthRight = depthRight;
  }

  /**
   * Returns the depth of the left aisle.
   *
   * @return the aisle depth in world coordinates.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getAisleDepth() {
    return aisleDepth;
  }

  /**
   * Sets the depth of the left aisle.
   *
   * @param aisleDepth the aisle depth in world coordinates.
   */
  public void setAisleDepth(double aisleDepth) {
    if (!(aisleDepth > 0)) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "aisleDepth", aisleDepth);
    }
    checkNotInitialized();
    this.aisleDepth = aisleDepth;
  }

  /**
   * Returns the depth of the right aisle. This property only takes effect if
   * {@link #type} is set to {@link #PALLET_RACK_TWO_AISLES}.
   *
   * @return the aisle depth in world coordinates.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getAisleRightDepth() {
    return aisleRightDepth;
  }

  /**
   * Sets the depth of the right aisle. This property only takes effect if {@link #type} is set to
   * {@link #PALLET_RACK_TWO_AISLES}.
   *
   * @param aisleRightDepth the aisle depth in world coordinates.
   */
  public void setAisleRightDepth(double aisleRightDepth) {
    if (!(aisleRightDepth > 0)) {
      formatError(Messages.INVALID_ARGUMENT_VALUE, "aisleRDepth", aisleRightDepth);
    }
    checkNotInitialized();
    this.aisleRightDepth = aisleRightDepth;
  }

  /**
   * Returns the rotation angle of the pallet rack.
   *
   * @return the rotation of the rack in radians.
   */
  public double getRotation() {
    return rotation;
  }

  /**
   * Sets the rotation angle of the pallet rack.
   *
   * @param rotation the rotation of the rack in radians.
   */
  public void setRotation(double rotation) {
    checkNotInitialized();
    this.rotation = rotation;
  }


  /**
   * Returns the height of the level in world coordinates.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
  public double getLevelHeight() {
    return levelHeight;
  }

  /**
   * Sets the height of the level in world coordinates.
   *
   * @param levelHeight height of the level in world coordinates.
   */
  public void setLevelHeight(double levelHeight) {
    checkNotInitialized();
    this.levelHeight = levelHeight;
  }

  /**
   * Returns the maximum number of objects that can be stored on the rack at the same time.
   * Calculated as {@link #numberOfRows()} * {@link #numberOfPositions()} *
   * {@link #numberOfLevels()} * {@link #numberOfDeepPositions()}
   */
  public int capacity() {
    // For example, 2 rows × 5 cells × 1 deep position × 3 levels gives 30.
    return type.numberOfRows() * numberOfPositions * numberOfDeepPositions * numberOfLevels;
  }

  @Override
  public Point randomPointInside(Random rand, Point result) {
    return null;
  }

  @Override
  public double getNearestPoint(double x, double y, Point result) {
    return 0;
  }

  @Override
  public double getNearestPoint(double x, double y, double z, Point result) {
    return 0;
  }

  /**
   * Returns a position on the rack at the given location.
   *
   * @param row          pallet rack row number, from 0
   * @param cell         pallet rack cell number, from 0
   * @param level        pallet rack level number, from 0
   * @param deepPosition number of the position inside the cell
   * @param offsetX      horizontal offset along the pallet rack axis, in world units
   * @param offsetY      offset across the pallet rack axis, in world units
   * @param forward      whether the reference is in forward or rotated 180 degrees
   * @param outPosition  if not null, this object is used to return the method result
   * @return position on the pallet rack cell
   */
  public Position getPositionAtCell(int row, int cell, int level, int deepPosition, double offsetX, double offsetY,
                                    boolean forward, Position outPosition) {
    if (outPosition == null) {
      outPosition = new Position();
    }
    type.placeOnRack(this, row, cell, level, deepPosition, offsetX, offsetY, forward, outPosition);
    return outPosition;
  }

  /**
   * Returns a position at the entry of the given cell.
   *
   * @param row         pallet rack row number
   * @param cell        pallet rack cell number
   * @param level       pallet rack level number
   * @param forward     whether the reference is in forward or rotated 180 degrees
   * @param outPosition if not null, this object is used to return the method result
   * @return position at the cell entry
   */
  public Position getPositionAtCellEntry(int row, int cell, int level, boolean forward, Position outPosition) {
    if (outPosition == null) {
      outPosition = new Position();
    }
    // The entry is deep position 0 at the middle of the cell along the rack.
    type.placeOnRack(this, row, cell, level, 0, cellWidth * 0.5, 0, forward, outPosition);
    return outPosition;
  }

  /**
   * Returns a position in the aisle in front of the given cell.
   *
   * @param path        aisle number, from 0
   * @param cell        pallet rack cell number
   * @param forward     whether the reference is in forward or rotated 180 degrees
   * @param outPosition if not null, this object is used to return the method result
   * @return position in the aisle
   */
  public Position getPositionInAisle(int path, int cell, boolean forward, Position outPosition) {
    if (outPosition == null) {
      outPosition = new Position();
    }
    if (type == PALLET_RACK_TWO_AISLES && !forward) {
      // For two aisles, a backward approach uses the second half of the path rows.
      path += paths.length / 2;
    }
    outPosition = paths[path][cell].getPositionAtOffset(pathOffsets[path][cell], outPosition);
    if (outPosition != null) {
      outPosition.setRotation(pathAngles[path][cell]);
    }
    return outPosition;
  }

  /**
   * Rotate first, then translate; toLocalPoint undoes these steps in reverse order.
   */
  void toWorldPoint(Point point) {
    rotatePoint(point);
    point.x += x;
    point.y += y;
    point.z += z;
  }

  /**
   * Places a position computed along a row of cells: with right-to-left numbering the cells are
   * counted from the far end of the rack.
   */
  void placePosition(Position position) {
    if (direction == PalletRackDirection.PALLET_RACK_RIGHT_TO_LEFT) {
      position.x = length - position.x;
    }
  }

  void rotatePoint(Point point) {
    // Exactly 1.0 only for a rotation that is zero or a whole turn. In that case the point is left
    // as is, avoiding rounding.
    if (cosRotation != 1.0) {
      double xNew = point.x * cosRotation - point.y * sinRotation;
      point.y = point.y * cosRotation + point.x * sinRotation;
      point.x = xNew;
    }
  }

  void toLocalPoint(Point point) {
    point.x -= x;
    point.y -= y;
    point.z -= z;
    unrotatePoint(point);
  }

  void unrotatePoint(Point point) {
    // Inverse rotation (the transpose of the matrix in rotatePoint).
    if (cosRotation != 1.0) {
      double xNew = point.x * cosRotation + point.y * sinRotation;
      point.y = point.y * cosRotation - point.x * sinRotation;
      point.x = xNew;
    }
  }

  /**
   * Sets the line color of the pallet rack.
   *
   * @param lineColor the line color
   */
  public void setLineColor(Color lineColor) {
    // Equal values, null included, return early so no change is marked.
    if (Objects.equals(lineColor, this.lineColor)) {
      return;
    }
    this.lineColor = lineColor;
    addSvgFlags(DefaultStyles.LINE_COLOR);
  }

  /**
   * Returns the line color of the pallet rack.
   *
   * @return the line color
   */
  public Color getLineColor() {
    return lineColor;
  }

  /**
   * Sets the background color of the pallet rack cells.
   *
   * @param fillColor color for filling the pallet rack cells
   */
  public void setFillColor(Color fillColor) {
    setFillColor((Paint) fillColor);
  }

  /**
   * Sets the background paint of the pallet rack cells.
   *
   * @param fillColor paint for filling the pallet rack cells
   */
  public void setFillColor(Paint fillColor) {
    // Equal values, null included, return early so no change is marked.
    if (Objects.equals(fillColor, this.fillColor)) {
      return;
    }
    this.fillColor = fillColor;
    addSvgFlags(DefaultStyles.FILL_COLOR);
  }

  /**
   * Returns the background color of the pallet rack cells.
   *
   * @return the fill color, or null if the fill is not a plain color
   */
  public Color getFillColor() {
    // A gradient or other non-Color paint yields null.
    return fillColor instanceof Color ? (Color) fillColor : null;
  }

  @Override
  public boolean contains(double X, double Y) {
    checkInitialized();
    double xc = X - x;
    double yc = Y - y;
    if (cosRotation != 1.0) {
      double xNew = xc * cosRotation + yc * sinRotation;
      yc = yc * cosRotation - xc * sinRotation;
      xc = xNew;
    }
    // Tests only the rack body, from 0 to length and from 0 to depth in local coordinates, not the
    // aisles.
    return DefaultStyles.isInsideRectangle(xc, yc, length, depth);
  }

  // connected pallet rack system methods

  /**
   * Internal field
   */
  @MireMexInternalAPI
  public void setConnectedSystem_xjal(PalletRackAccess<?> pr) {
    connectedSystem = pr;
  }

  /**
   * Returns the current total number of entities stored in the pallet rack system.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns 0
   *
   * @return current total number of stored entities
   * @see #capacity()
   */
  @Override
  public int size() {
    return connectedSystem != null ? connectedSystem.size() : 0;
  }

  /**
   * Returns whether there are free places in the pallet rack storage system to store at least
   * one object.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns
   * <code>{@link #capacity()} > 0</code>
   *
   * @return whether there is a free place for at least one object
   */
  @Override
  public boolean hasSpace() {
    return connectedSystem != null ? connectedSystem.hasSpace() : capacity() > 0;
  }

  /**
   * Returns whether the passed object resides somewhere among the pallet rack storage system
   * cells.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns false.
   *
   * @param obj entity (may be null)
   * @return <b>true</b> if the entity is on the rack, and <b>false</b> otherwise.
   */
  @Override
  public boolean contains(Agent obj) {
    return connectedSystem != null ? connectedSystem.contains(obj) : false;
  }

  /**
   * Returns the number of storage places currently reserved.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns 0.
   *
   * @return current number of reserved places
   * @see #capacity()
   * @see #reserve(int, int, int, boolean)
   * @see #release(int, int, int, boolean)
   */
  @Override
  @MireMexInternalAPI
  public int reserved() {
    return connectedSystem != null ? connectedSystem.reserved() : 0;
  }

  /**
   * Returns the entity that is stored in the given cell or null if the cell is empty.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns null.
   *
   * @param row          pallet rack row number
   * @param cell         pallet rack cell number
   * @param level        pallet rack level number
   * @param deepPosition number of the position inside the cell
   * @return entity or null, if the cell is empty
   */
  @Override
  public Agent get(int row, int cell, int level, int deepPosition) {
    return connectedSystem != null ? connectedSystem.get(row, cell, level, deepPosition) : null;
  }

  /**
   * Returns the agent by its internal index used in the pallet rack storage system.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns null.
   *
   * @param index index of an agent
   * @return the agent
   * @see #size()
   */
  @Override
  public Agent getByIndex(int index) {
    return connectedSystem != null ? connectedSystem.getByIndex(index) : null;
  }

  /**
   * @deprecated Use method {@link #randomAgent()} instead
   */
  @Deprecated
  public Agent randomEntity() {
    return randomAgent();
  }

  /**
   * Returns a random object stored in the pallet rack storage system.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * returns <b>null</b>.
   *
   * @return a random agent stored in the pallet rack storage system
   */
  @Override
  public Agent randomAgent() {
    return connectedSystem != null ? connectedSystem.randomAgent() : null;
  }

  /**
   * Returns whether the given cell at level is free.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns true.
   *
   * @param row   pallet rack row number
   * @param cell  pallet rack cell number
   * @param level pallet rack level number
   * @return whether the cell is free
   */
  @Override
  public boolean isFree(int row, int cell, int level) {
    // With no connected system every cell reports free.
    if (connectedSystem != null && !connectedSystem.isFree(row, cell, level)) {
      return false;
    }
    return true;
  }

  /**
   * Returns the number of free deep positions in a cell.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns the
   * number of deep positions in the rack.
   *
   * @param row   pallet rack row number
   * @param cell  pallet rack cell number
   * @param level pallet rack level number
   * @return number of free positions
   */
  @Override
  public int nFree(int row, int cell, int level) {
    return connectedSystem != null ? connectedSystem.nFree(row, cell, level) : numberOfDeepPositions;
  }

  /**
   * Returns the location of the given object.
   *
   * @param entity the entity to find
   * @return cell location
   */
  @Override
  public PalletRackLocation getCellOf(Agent entity) {
    ensureConnectedSystem();
    return connectedSystem.getCellOf(entity);
  }

  /**
   * Returns the approach direction for the object.
   *
   * @param entity the object
   * @param row    pallet rack row number
   * @return approach direction
   */
  @Override
  public PalletRackApproachDirection getApproachDirection(Agent entity, int row) {
    ensureConnectedSystem();
    return connectedSystem.getApproachDirection(entity, row);
  }

  /**
   * Returns a free location in the pallet rack system.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * obtains it lazily.
   *
   * @param forward whether to prefer storing objects in forward or rotated 180 degrees direction.
   * @return cell location
   */
  @Override
  public PalletRackLocation getFreeCell(boolean forward) {
    ensureConnectedSystem();
    return connectedSystem.getFreeCell(forward);
  }

  /**
   * Puts an object to the given location on the pallet rack.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * obtains it lazily.
   *
   * @param row     pallet rack row number
   * @param cell    pallet rack cell number
   * @param level   pallet rack level number
   * @param forward whether to put the entity in forward or rotated 180 degrees
   * @param agent   the object to be placed
   */
  @Override
  public void put(int row, int cell, int level, boolean forward, Agent agent) {
    ensureConnectedSystem();
    connectedSystem.put(row, cell, level, forward, agent);
  }

  /**
   * Removes an object from the given location on the pallet rack.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * obtains it lazily.
   *
   * @param row     pallet rack row number
   * @param cell    pallet rack cell number
   * @param level   pallet rack level number
   * @param forward whether to remove the entity in forward or rotated 180 degrees
   * @return the removed entity
   */
  @Override
  public Agent removeFromCell(int row, int cell, int level, boolean forward) {
    ensureConnectedSystem();
    return connectedSystem.removeFromCell(row, cell, level, forward);
  }

  /**
   * Removes an object from the given location on the pallet rack.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * obtains it lazily.
   *
   * @param location location to remove from
   * @param forward  whether to remove the entity in forward or rotated 180 degrees
   * @return the removed entity
   */
  @Override
  public Agent removeFromCell(PalletRackLocation location, boolean forward) {
    ensureConnectedSystem();
    return connectedSystem.removeFromCell(location, forward);
  }

  /**
   * Removes the object from the pallet rack.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * obtains it lazily.
   *
   * @param entity the object to be removed
   */
  @Override
  public Agent remove(Agent entity) {
    ensureConnectedSystem();
    return connectedSystem.remove(entity);
  }

  /**
   * Reserves the cell for the object.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * obtains it lazily.
   *
   * @param row          pallet rack row number
   * @param cell         pallet rack cell number
   * @param level        pallet rack level number
   * @param forwardEntry if true, reserves the cell for the approach in forward direction.
   *                     If false, reserves the cell for entering with rotation of 180 degrees.
   */
  @Override
  public void reserve(int row, int cell, int level, boolean forwardEntry) {
    ensureConnectedSystem();
    connectedSystem.reserve(row, cell, level, forwardEntry);
  }

  /**
   * Releases a reservation of this cell.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created,
   * obtains it lazily.
   *
   * @param row          pallet rack row number
   * @param cell         pallet rack cell number
   * @param level        pallet rack level number
   * @param forwardEntry if true, releases reservation of the cell for the approach in forward
   *                     direction. If false, releases reservation of the cell for entering with
   *                     rotation of 180 degrees.
   */
  @Override
  public void release(int row, int cell, int level, boolean forwardEntry) {
    ensureConnectedSystem();
    connectedSystem.release(row, cell, level, forwardEntry);
  }

  /**
   * Returns the number of reservations in the given cell.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, returns 0.
   *
   * @param row   pallet rack row number
   * @param cell  pallet rack cell number
   * @param level pallet rack level number
   */
  @Override
  public int nReserved(int row, int cell, int level) {
    return connectedSystem != null ? connectedSystem.nReserved(row, cell, level) : 0;
  }

  /**
   * Resets all statistics of the pallet rack storage system.
   * <p>
   * If no pallet rack storage system for the rack has been declared or created, does nothing.
   */
  @Override
  public void resetStats() {
    if (connectedSystem != null) {
      connectedSystem.resetStats();
    }
  }

  /**
   * The lookup goes through reflection on the library's settings class. It is expected to set
   * connectedSystem as a side effect, through setConnectedSystem_xjal. Any other failure is
   * printed and falls through to the null check below, which then raises the error.
   */
  private void ensureConnectedSystem() {
    if (connectedSystem == null) {
      // Lazy lookup of the connected pallet rack system
      try {
        Class<?> catalog = Class.forName(EngineUtilities.LIBRARY_PACKAGE + ".PMLSettings");
        Object lasSettings = catalog.getMethod("getSettings_xjal", Agent.class).invoke(null, owner);
        catalog.getMethod("getPalletRackDescriptor_xjal", PalletRack.class)
            .invoke(lasSettings, this);
      } catch (InvocationTargetException e) {
        // Exceptions thrown by the invoked method are unwrapped and rethrown as runtime
        // exceptions.
        throw EngineUtilities.asRuntimeException(e.getCause());
      } catch (Throwable e) {
        e.printStackTrace();
        // ThreadDeath is rethrown; other throwables are swallowed after printing.
        EngineUtilities.rethrowThreadDeath(e);
      }
      if (connectedSystem == null) {
        error(Messages.PALLET_RACK_SYSTEM_NOT_FOUND);
      }
    }
  }

  /**
   * @return name of the markup element
   */
  @Override
  protected String getSvgTagName() {
    return "MarkupPalletRack";
  }

  // SVG

  @Override
  @MireMexInternalAPI
  public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode drawMode, boolean isRun,
                                        SVGElement parent, SVGElement nextSibling) {
    // When the base element produces nothing, the canvas is not updated either.
    if (super.updateSVGProperties(commands, drawMode, isRun, parent, nextSibling) == null) {
      return null;
    }
    if (canvas != null) {
      // A canvas without an SVG id yet gets the color-map flag set, so the next properties update
      // emits "use-color-map".
      if (canvas.getSVGId() == 0) {
        addSvgFlags(DefaultStyles.COLOR_MAP);
      }
      // The canvas is updated only in draw modes that both this rack's and the given modes include.
      canvas.updateSVGProperties(commands,
                                 getDrawMode().intersection(drawMode),
                                 isRun, this, null);
    }
    return parent;
  }

  @Override
  @MireMexInternalAPI
  public void resetSVGState() {
    super.resetSVGState();
    if (canvas != null) {
      canvas.resetSVGState();
    }
  }

  @Override
  @MireMexInternalAPI
  public SVGElement findSVGElement(long svgId) {
    // Own elements are searched before the canvas.
    SVGElement svgElement = super.findSVGElement(svgId);
    if (svgElement != null) {
      return svgElement;
    }
    if (canvas != null) {
      return canvas.findSVGElement(svgId);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @MireMexInternalAPI
  @Override
  public BoundingRectangle getBoundingRectangle() {
    double boundingY = 0;
    double boundingHeight = 0;
    double boundingWidth = length;

    // Height adds up the parts each type has. For example, two aisles with default sizes is 10 +
    // 10 + 10 = 30.
    switch (type) {
      case PALLET_RACK_SINGLE_AISLE_LEFT:
        boundingY = y - aisleDepth;
        boundingHeight = depth + aisleDepth;
        break;
      case PALLET_RACK_SINGLE_AISLE_RIGHT:
        boundingY = y;
        boundingHeight = depth + aisleDepth;
        break;
      case PALLET_RACK_TWO_AISLES:
        boundingY = y - aisleDepth;
        boundingHeight = depth + aisleDepth + aisleRightDepth;
        break;
      case PALLET_RACK_TWO_PALLET_RACKS:
        boundingY = y;
        boundingHeight = depth + aisleDepth + depthRight;
        break;
    }

    Point[] corners = new Point[4];
    corners[0] = new Point(x, boundingY);
    corners[1] = new Point(x + length, boundingY);
    corners[2] = new Point(x + boundingWidth, boundingY + boundingHeight);
    corners[3] = new Point(x, boundingY + boundingHeight);

    EngineUtilities.rotatePoints(x, y, corners, rotation);

    return new BoundingRectangle(corners);
  }

  @Override
  protected void collectSvgAttributes(List<String> keys, List<String> values) {
    super.collectSvgAttributes(keys, values);
    if (hasSvgFlags(DefaultStyles.POSITION)) {
      DefaultStyles.addTransformAttributes(keys, values, getX(), getY(), getRotation());
    }
    if (hasSvgFlags(DefaultStyles.LINE_COLOR)) {
      DefaultStyles.addAttribute(keys, values, "stroke", lineColor);
    }
    if (hasSvgFlags(DefaultStyles.FILL_COLOR)) {
      DefaultStyles.addAttribute(keys, values, "fill", fillColor);
    }
    if (hasSvgFlags(DefaultStyles.SHAPE)) {
      int rackCount = getRackCount();
      // Field order is rack count, cell count, length, depth and cell width, with aisle depth and
      // right depth appended only for two racks.
      String rackData = rackCount + " " + numberOfPositions +
                        " " + SVGUtils.svgNumberFormat(length) +
                        " " + SVGUtils.svgNumberFormat(depth) +
                        " " + SVGUtils.svgNumberFormat(cellWidth) + " ";
      if (rackCount > 1) {
        rackData += SVGUtils.svgNumberFormat(aisleDepth) + " " + SVGUtils.svgNumberFormat(depthRight);
      }
      DefaultStyles.addAttribute(keys, values, "rack-data", rackData);
      DefaultStyles.addAttribute(keys, values, "3d-n-levels", numberOfLevels);
      DefaultStyles.addAttribute(keys, values, "3d-n-deep", numberOfDeepPositions);
      DefaultStyles.addAttribute(keys, values, "3d-level-height", SVGUtils.svgNumberFormat(levelHeight));
      DefaultStyles.addAttribute(keys, values, "3d-cells-between-legs",
          SVGUtils.svgNumberFormat(cellsBetweenLegs));
    }
    if (hasSvgFlags(DefaultStyles.COLOR_MAP)) {
      DefaultStyles.addAttribute(keys, values, "use-color-map");
    }
    if (hasSvgFlags(DefaultStyles.Z_POSITION)) {
      // Sent height is the level's Z plus the rack's own z.
      DefaultStyles.addAttribute(keys, values, "3d-z", getOutsideLevelZ() + getZ());
    }
    // Pending changes are flushed here, and colorMap becomes the record of what has been sent.
    // When the shape changed, the whole map is re-emitted first, because the client rebuilds its
    // cells.
    if (pendingColorChanges != null) {
      HashMap<Color, List<Integer>> colorGroups = null;
      if (hasSvgFlags(DefaultStyles.SHAPE)) {
        // The group map is created only when there is something to re-emit. The loop below does
        // not run on an empty map, so a null colorGroups is never passed to addToColorGroup.
        if(!colorMap.isEmpty()) {
          colorGroups = new HashMap<>();
        }
        for (Integer idx : colorMap.keySet()) {
          addToColorGroup(colorGroups, idx, colorMap.get(idx));
        }
      }
      for (Integer idx : pendingColorChanges.keySet()) {
        Color c = pendingColorChanges.get(idx);
        if (!Objects.equals(colorMap.get(idx), c)) {
          if (colorGroups == null) {
            colorGroups = new HashMap<>();
          }
          addToColorGroup(colorGroups, idx, c);
        }
        if (c == null) {
          colorMap.remove(idx);
        } else {
          colorMap.put(idx, c);
        }
      }
      // The pending map is cleared only after colorMap has absorbed every entry. This keeps the
      // comparison at 1302 and 1412 against the last sent state.
      pendingColorChanges.clear();
      if (colorGroups != null) {
        colorGroups.forEach(
            (c, l) -> {
              if (l.size() > 0) {
                StringJoiner sj = new StringJoiner(",");
                l.forEach(
                    ix -> {
                      sj.add(ix.toString());
                    }
                );
                // One "3d-cells" attribute is added per color, as "color:i1,i2,…", with the
                // indices in insertion order.
                DefaultStyles.addAttribute(keys, values, "3d-cells", SVGUtils.svgColor(c) + ":" + sj);
              }
            }
        );
      }
    }
  }

  /**
   * Groups indices by color; HashMap accepts a null color as a key.
   */
  private void addToColorGroup(HashMap<Color, List<Integer>> colorGroups, Integer ix, Color color) {
    if (colorGroups.containsKey(color)) {
      colorGroups.get(color).add(ix);
    } else {
      List<Integer> l = new ArrayList<>();
      l.add(ix);
      colorGroups.put(color, l);
    }
  }

  private int getRackCount() {
    return type == PALLET_RACK_TWO_PALLET_RACKS ? 2 : 1;
  }

  // occupant color maps methods

  /**
   * Internal method
   */
  @MireMexInternalAPI
  public void updateColorMap(int row, int cell, int level, int position, boolean forward) {
    if (canvas == null) {
      // The canvas is sized once, on first use: depth alone, or rack + aisle + right rack when
      // there is more than one row.
      double drawShapeDepth = getType().numberOfRows() > 1 ? getDepth() + getAisleDepth() + getDepthRight() : getDepth();
      canvas = new ShapeCanvas(true, 0, 0, 0, getLength(), drawShapeDepth) {
        private static final long serialVersionUID = -3048466605557790296L;

        @Override
        public Presentable getPresentable() {
          return PalletRack.this.getSpace();
        }
      };
    }
    //clear rect
    double rackLength = getLength();
    double rackDepth = getDepth();
    // Derived from length, not from the cellWidth field. For example, a length of 100 with 5
    // positions gives 20.
    double cellWidth = rackLength / numberOfPositions;
    double cellStartX = cell * cellWidth, y = 0;
    double cellHeight = rackDepth;
    // Row 1 is drawn after the aisle. For example, a depth of 10 and an aisle of 10 put it at y
    // 20, with the right rack's depth as its height.
    if (row > 0) {
      y += rackDepth + getAisleDepth();
      cellHeight = getDepthRight();
    }

    canvas.clearRectangle(cellStartX, y, cellWidth, cellHeight);
    int n = 0, r = 0, g = 0, b = 0;
    // The fill summarizes the whole cell over all levels and deep positions, independent of the
    // level argument.
    for (int l = 0; l < numberOfLevels; l++) {
      for (int p = 0; p < numberOfDeepPositions; p++) {
        Agent agent = get(row, cell, l, p);
        if (agent != null) {
          n++;
          Color agentColor = agent.getColor();
          r += agentColor.getRed();
          g += agentColor.getGreen();
          b += agentColor.getBlue();
        }
      }
    }
    if (n > 0) {
      Color color;
      if (numberOfLevels == 1 && numberOfDeepPositions == 1) {
        // With one level and one deep position, n is at most 1, so the sums are that one agent's
        // components and the color stays fully opaque.
        color = new Color(r, g, b);
      } else {
        double dn = 255 * n;
        // Alpha is the filled share of the cell's slots. For example, 3 agents in 2 levels × 2
        // deep positions gives 255 * 3 / 4 = 191. The RGB parts below are averages: 255 * r / (255
        // * n) is r / n, so an r sum of 300 over 3 agents gives red 100.
        int a = (int) (255. * n / (numberOfLevels * numberOfDeepPositions));
        color = new Color((int) (255 * r / dn), (int) (255 * g / dn), (int) (255 * b / dn), a);
      }
      // Inset by 1 on each side, so the cleared border stays visible between cells.
      canvas.fillRectangle(cellStartX + 1, y + 1,
                           cellWidth - 2, cellHeight - 2, color);
    }
    if (colorMap == null) {
      colorMap = new HashMap<>();
      pendingColorChanges = new HashMap<>();
    }
    // For row 1, and for the left-to-right and no-direction settings, the agent is read from the
    // mirrored deep position. The color-map index still uses p, so the printed order runs opposite
    // to the storage order.
    boolean printReversed = row == 1 || direction == PalletRackDirection.PALLET_RACK_LEFT_TO_RIGHT ||  direction == PalletRackDirection.PALLET_RACK_NO_DIRECTION;
    for (int p = 0; p < numberOfDeepPositions; p++) {
      Agent agent = get(row, cell, level, printReversed ? numberOfDeepPositions - p - 1 : p);
      // A backward entry, or an empty slot, records null, which removes the index from colorMap
      // when it is flushed.
      Color agentColor = forward && agent != null ? agent.getColor() : null;
      // Flat index of one deep position, with deep positions innermost, then cells, rows and
      // levels. For example, with 2 deep positions, 5 cells and two racks (rackCount 2), row 1,
      // cell 3, level 1, position 1 gives 1 + 6 + 10 + 20 = 37. rackCount is 1 unless the type is
      // two pallet racks, so row must be 0 for other types or indices of different levels overlap.
      int rackIndex = p + (cell * numberOfDeepPositions) + (row * (numberOfDeepPositions * numberOfPositions)) +
                      (level * (numberOfDeepPositions * numberOfPositions * getRackCount()));
      // An index that is already pending is always overwritten, so the last update before the
      // flush wins. Otherwise a change is queued only when the color differs from what was last
      // sent.
      if (pendingColorChanges.containsKey(rackIndex) ||
          !Objects.equals(colorMap.get(rackIndex), agentColor)) {
        pendingColorChanges.put(rackIndex, agentColor);
      }
    }
  }
}
