package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Markup that represents an object of the point location
 */
public class PointNode extends Node implements Bounded {

  private static final long serialVersionUID = 8488134122666777034L;

  // Node coordinates
  private double x, y, z;
  // Node radius
  private double radius = 1.0;
  /**
   * Order of addition is kept. Connectors are added only through addConnector, which checks
   * modifiability.
   */
  private final ArrayList<PathConnector<Path,Node>> connectors = new ArrayList<>();
  /**
   * Maps from-path to to-path to connector. It is filled only in doInitialize, so lookups before
   * initialization find nothing.
   */
  private final Map<Path,Map<Path,PathConnector<Path,Node>>> connectorsByPath = new HashMap<>();

  public PointNode() {
    // default constructor
  }
  
  public PointNode(Agent agent) {
    super(agent);
  }
  
  public PointNode(Agent agent, double x, double y, double z) {
    super(agent);
    setPos(x, y, z);
  }
  
  @Deprecated
  public PointNode(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, final double x, final double y, final double z) {
    this(owner, drawMode, displayToUser, x, y, z, 1.0, null);
  }

  @Deprecated
  public PointNode(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, double x, double y, double z, double radius, Paint fillColor) {
    this(owner, drawMode, displayToUser, x, y, z, radius, fillColor, false, 10, DEFAULT_PATH_ENDS);
  }  
  
  @Deprecated
  @SafeVarargs
  public PointNode(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, final double x, final double y, final double z, PathEnd<Path>[] ends, PathConnector<Path,Node>... connectors) {
    this(owner, drawMode, displayToUser, x, y, z, 1.0, null, false, 10, ends, connectors);
  }

  @Deprecated
  @SafeVarargs
  public PointNode(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, final double x, final double y, final double z, double radius, Paint fillColor, PathEnd<Path>[] ends, PathConnector<Path,Node>... connectors) {
    this(owner, drawMode, displayToUser, x, y, z, radius, fillColor, false, 10, ends, connectors);
  }

  /**
    * Constructor for code generation.
    */
  @MireMexInternalCodegenAPI
  public PointNode(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, final double x, final double y, final double z, double radius, Paint fillColor, boolean selectable, double lineWidth, PathEnd<Path>[] ends) {
    super(owner, drawMode, displayToUser, fillColor, selectable, lineWidth, ends);
    setPos(x, y, z);
    this.radius = radius;
    // Connectors derived from the path ends are each added through addConnector.
    SegmentFactory.createConnectors(pathEnds, this.connectors, this).forEach(inner -> addConnector(inner));
  } 

  @Deprecated
  @SafeVarargs
  public PointNode(Agent owner, ShapeDrawMode drawMode, boolean displayToUser, final double x, final double y, final double z, double radius, Paint fillColor,
                   boolean selectable, double lineWidth, PathEnd<Path>[] ends, PathConnector<Path, Node>... connectors) {
    super(owner, drawMode, displayToUser, fillColor, selectable, lineWidth, ends);
    setPos(x, y, z);
    this.radius = radius;
    this.connectors.ensureCapacity(connectors.length);
    for (PathConnector<Path, Node> c : connectors) {
      addConnector(c);
    }
  }

  @MireMexInternalAPI
  public List<PathConnector<Path, Node>> getConnectors() {
    return Collections.unmodifiableList(connectors);
  }

  public void addConnector(PathConnector<Path,Node> connector) {
    checkNotInitialized();
    this.connectors.add(connector);
  }
  
  @Override
  void doInitialize() {
    super.doInitialize();
    // The list is final from here on, so spare capacity is released.
    connectors.trimToSize();
    for (PathConnector<Path,Node> mapping : connectors) {
      Path path = mapping.getPathConnector();
      if (path != null) {
        // Owner and level are set before the path joins the network at the next free index and is
        // initialized.
        path.setOwner(getSpace());
        path.setLevel(getLevel());
        path.addToNetwork(network, network.getPathCount());
        path.initializeInternal();
      }
      
      // A later connector with the same start and end paths replaces an earlier one. A
      // bidirectional connector is also registered under the reverse pair.
      connectorsByPath.putIfAbsent(mapping.getStartPath(), new HashMap<>());
      connectorsByPath.get(mapping.getStartPath()).put(mapping.getEndPath(), mapping);
      if (mapping.isBidirectional()) {
        connectorsByPath.putIfAbsent(mapping.getEndPath(), new HashMap<>());
        connectorsByPath.get(mapping.getEndPath()).put(mapping.getStartPath(), mapping);
      }
    }
  }

  /**
   * Get the radius of this node.
   * 
   * @return radius
   * @see #setRadius(double)
   */
  public double getRadius() {
    return radius;
  }

  /**
   * Set the radius of this node.
   * 
   * @param radius node radius
   */
  public void setRadius(double radius) {
    checkNotInitialized();
    this.radius = radius;
  }

  @Override
  double getPathCost(Path fromPath, Path toPath, Point fromPoint, Point toPoint) {
    // This test comes first, so with zero radius or no connectors every transfer costs 0, even a
    // return onto the same one-way path.
    if (radius == 0 || connectors.isEmpty()) {
      return 0.0;
    }
    // A return onto the same path is free only if that path is bidirectional. Otherwise it is
    // excluded with an infinite cost.
    if (fromPath == toPath) {
      return fromPath.isBidirectional() ? 0.0 : Double.POSITIVE_INFINITY;
    }
    PathConnector c = getConnector(fromPath, toPath);
    if (c == null) {
      // No connector for the pair means there is no route through this node.
      return Double.POSITIVE_INFINITY;
    }
    return c.length();
  }

  public PathConnector<Path,Node> getConnector(Path from_Path, Path to_Path) {
    // An unknown from-path gives the empty map and therefore null, not an exception.
    return connectorsByPath.getOrDefault(from_Path, Collections.emptyMap()).get(to_Path);
  }

  /**
   * Returns a collection of all external Paths connected to the given Path through this node
   * 
   * @param path Path
   * @return paths list
   */
  @MireMexInternalAPI
  public Collection<Path> getConnectedExternalPaths(Path path) {
    Map<Path,PathConnector<Path,Node>> list = connectorsByPath.get(path);
    // Returns the key set of the internal map itself, not a copy.
    return list == null ? Collections.emptyList() : list.keySet();
  }
  
  /**
   * Returns a collection of the internal connector Paths leading from the given Path
   * 
   * @param path Path
   * @return paths list
   */
  @MireMexInternalAPI
  public Collection<Path> getConnectedInternalPaths(Path path) {
    Map<Path,PathConnector<Path,Node>> list = connectorsByPath.get(path);
    // A connector without an internal path contributes a null element.
    return list == null 
        ? Collections.emptyList() 
        : list.values().stream().map(c -> c.getPathConnector()).collect(Collectors.toList());
  }
  
  /**
   * Returns the location of this Node; the random generator is not used
   *
   * @param r Random generator
   * @param xyz Point to store the result, may be null
   * @return location of this node
   */
  @Override
  public Point randomPointInside(Random r, Point xyz) {
    return getXYZ(xyz);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
  
  @Override
  public double getZ() {
    return z;
  }  
  
  public void setPos(double x, double y) {
    checkNotInitialized();
    this.x = x;
    this.y = y;
  }
  
  public void setPos(double x, double y, double z) {
    checkNotInitialized();
    setPos(x, y);
    this.z = z;
  }
  
  
  public Point getXYZ() {
    return getXYZ(null);
  }
  
  public Point getXYZ(Point res) {
    if (res == null) {
      res = new Point();
    }
    res.setLocation(x, y, z);
    // The result passes through applyLevel, so it can differ from the raw x, y and z.
    addOutsideLevelZ(res);
    return res;
  }

  /**
   * Proxy to setFillColor
   */  
  @Override
  public void setLineColor(Color lineColor) {
    setFillColor(lineColor);
  }
  
  /**
   * Proxy to setFillColor
   */  
  @Override
  public void setLineColor(Paint lineColor) {
    setFillColor(lineColor);
  }
  
  /**
   * Proxy to getFillColor
   */  
  @Override
  public Color getLineColor() {
    return getFillColor();
  }
  
  /**
   * Proxy to getFillTexture
   */
  @Override
  public Texture getLineTexture() {
    return getFillTexture();
  }
  
  @Override
  public double getNearestPoint(final double x, final double y, Point nearestPoint) {
    // The 2D variant leaves nearestPoint.z untouched and does not apply the level. nearestPoint
    // must be non-null. The return value is a squared distance.
    nearestPoint.x = this.x;
    nearestPoint.y = this.y;
    return Utilities.getDistanceSq(x, y, this.x, this.y);
  }
  
  @Override 
  public double getNearestPoint(final double x, final double y, final double z, Point nearestPoint) {
    nearestPoint.x = this.x;
    nearestPoint.y = this.y;
    nearestPoint.z = this.z;
    // The level is applied to the returned point, but the distance uses the raw coordinates.
    addOutsideLevelZ(nearestPoint);
    return Utilities.getDistanceSq(x, y, z, this.x, this.y, this.z);    
  } 
  
  /**
   * Gets {@code true} if and only if this markup contains the given point; {@code false} otherwise.
   * 
   * @param pointX x-coordinate of the point
   * @param pointY y-coordinate of the point
   * @return {@code true} if and only if this markup contains the given point; {@code false}
   *         otherwise.
   */
  @Override
  public boolean contains(double pointX, double pointY) {
    double distanceSq = Utilities.getDistanceSq(pointX, pointY, this.x, this.y);
    // The boundary is inclusive. Example: with radius 2, a point exactly 2 away is contained.
    if (distanceSq <= radius*radius) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the location of this node as a position with undefined rotation
   *
   * @param index not used
   * @param count not used
   * @param position Position to set. If null, new position is created   
   * @return position same as incoming parameter or, if it is null, new created position
   */
  @Override
  public Position getPosition(int index, int count, Position position) {
    if (position == null) {
        position = new Position();
    }
    position.setLocation(x, y, z);
    // NaN rotations mark the orientation as undefined.
    position.verticalRotation = Double.NaN;
    position.rotation = Double.NaN;

    addOutsideLevelZ(position);
    return position;
  }

  @Override
  public Position getTransferPositionByPercent(Path fromPath, Path toPath, double onPathAfterTransfer, Position position) {
    PathConnector connector = getConnector(fromPath, toPath);
    if (connector == null) {
      return super.getTransferPositionByPercent(fromPath, toPath, onPathAfterTransfer, position);
    }
    
    // On a backward transfer the fraction is mirrored, for example 0.25 becomes 0.75, and the
    // facing is turned by π.
    boolean backwardTransfer = connector.getStartPath() == toPath; // the following path is defined as the start one of the PathConnector 
    if (backwardTransfer) {
      // reverse position on target path, is defined by PathConnector
      onPathAfterTransfer = 1 - onPathAfterTransfer;
    }

    Position result;
    Path middlePath = connector.getPathConnector();
    // In this branch the passed position is not filled. The start path's end or start is returned,
    // depending on which end of that path is attached to this node.
    if (middlePath == null) {
      // no middle path, it is just a redirection from one Path to another
      Path startPath = (Path)connector.getStartPath();
      if (startPath.getTarget() == this) {
        result = startPath.getEndPosition();
      } else {
        result = startPath.getStartPosition();
      }
    } else {
      // Example: a 20-pixel connector path with fraction 0.25 gives offset 5.
      result = middlePath.getPositionAtOffset(middlePath.length() * onPathAfterTransfer, position);
    }
    
    if (backwardTransfer) {
      // The result is not normalized. Example: a rotation of π/2 becomes 3π/2.
      result.rotation += Math.PI; // reverse position facing
    }
    return result;
  }

  /**
   * Gets the bounding rectangle for this bounded object.
   * <p>
   * {@inheritDoc}
   */
  @Override
  @MireMexInternalAPI
  public BoundingRectangle getBoundingRectangle() {
    // Centered on x, y with the node radius; z is ignored.
    return new BoundingRectangle(x, y, radius);
  }

  @Override
  protected String getSvgTagName() {
    return "MarkupPointNode";
  }

  @Override
  protected void collectSvgAttributes(List<String> attr, List<String> values) {
    super.collectSvgAttributes(attr, values);
    
    if (hasSvgFlags(DefaultStyles.POSITION)) {
      DefaultStyles.addPosition(attr, values, getX(), getY());
    }    
    if (hasSvgFlags(DefaultStyles.POSITION_Z)) {
      // The written height is the level z plus the node's own z.
      DefaultStyles.addAttribute(attr, values, "3d-z", getOutsideLevelZ() + getZ());
    }
    if (hasSvgFlags(DefaultStyles.GEOMETRY)) {
      // Without connectors, the radius is written as at least 2 (1 becomes 2), and a circle is
      // flagged only above 4. With connectors, a radius of 4 or less is written as is, except that
      // values below 2 become 0. Above 4 the radius becomes 0 and the connector paths are drawn
      // instead.
      if (connectors.isEmpty()) {
        if (radius > 4) {
          DefaultStyles.addAttribute(attr, values, "draw-circle");
        }
        DefaultStyles.addAttribute(attr, values, "radius", Math.max(2.0, radius));
      } else {
        if (radius <= 4) {
          DefaultStyles.addAttribute(attr, values, "radius", radius < 2 ? 0.0 : radius);
        } else {
          DefaultStyles.addAttribute(attr, values, "radius", 0);
          // The translation by (-x, -y) makes the connectors' absolute path coordinates relative
          // to the node.
          DefaultStyles.addAttribute(attr, values, "connectors-transform", "translate(" + SVGUtils.svgNumberFormat(-getX()) + "," + SVGUtils.svgNumberFormat(-getY()) + ")");
          for (PathConnector connector : connectors) {
            // A connector without an internal path has no shape to draw.
            if (connector.getPathConnector() == null) { 
              continue;
            }
            DefaultStyles.addAttribute(attr, values, "connector", connector.getPathConnector().getSvgPath());
            DefaultStyles.addAttribute(attr, values, "3d-connector", connector.getPathConnector().getSvgPath3D());
          }
          DefaultStyles.addAttribute(attr, values, "3d-shape-z", SVGUtils.svgNumberFormat(getZ()));
        }
      }
    }
  }

}
