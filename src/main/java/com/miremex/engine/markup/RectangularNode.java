package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Area3D;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.descriptors.IAreaNodeDescriptor;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.List;
import java.util.Random;

/**
 * Rectangular area node, optionally rotated around its origin corner.
 */
public class RectangularNode<T extends Agent>
    extends AreaNode<T>
    implements RectangularMarkup {
    private static final long serialVersionUID = -2294940773211731233L;

    /**
     * Default initial width, in drawing scale units.
     */
    protected double width = 80;

    /**
     * Default initial height, in drawing scale units.
     */
    protected double height = 60;

    /**
     * Cos of {@link #rotation}, computed in {@link #doInitialize()}.
     */
    private double cosRotation;

    /**
     * Sin of {@link #rotation}, computed in {@link #doInitialize()}.
     */
    private double sinRotation;

    /**
     * Rotation angle of the node, in radians.
     */
    protected double rotation;

    /**
     * Default constructor with no parameters.<br>
     */
    public RectangularNode() {
        super();
    }

    /**
     * Leaves width and height at their defaults of 80 and 60 and rotation at 0.
     */
    public RectangularNode(Agent owner) {
        super(owner);
    }

    /**
     * Constructs the rectangular node, specifying its color, edge style, and position.
     */
    @Deprecated
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, double width, double height,
            double rotation, Slope slope, Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle,
            PositionChoiceMode destChoiceMode, PathEnd<Path>[] pathEnds, Attractor... attractors) {
        // Delegates with computeRandomDestExtraPoint false and attractionAreaSize 10.
        this(owner, drawMode, visible, x, y, z, width, height, rotation, slope, color, shadowColor, zHeight, edgeStyle,
                destChoiceMode, false, 10, pathEnds, attractors);
    }

    /**
     * Construct a RectangularNode.
     *
     * @param width width of the rectangular area in drawing scale units
     * @param height height of the rectangular area in drawing scale units
     * @param rotation rotation of the area, in radians
     */
    @MireMexInternalCodegenAPI
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, IAreaNodeDescriptor<T> body,
            double x, double y, double z, double width, double height, double rotation, Slope slope,
            Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle,
            PositionChoiceMode destChoiceMode, PathEnd<Path>[] pathEnds, Attractor... attractors) {
        super(owner, drawMode, visible, body, x, y, z, slope, color, shadowColor, zHeight, edgeStyle,
                destChoiceMode, pathEnds, attractors);
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /**
     * Construct a RectangularNode.
     *
     * @param width width of the rectangular area in drawing scale units
     * @param height height of the rectangular area in drawing scale units
     * @param rotation rotation of the area, in radians
     */
    @MireMexInternalCodegenAPI
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, IAreaNodeDescriptor<T> body,
            double x, double y, double z, double width, double height, double rotation,
            Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle,
            PositionChoiceMode destChoiceMode, PathEnd<Path>[] pathEnds, Attractor... attractors) {
        // Passes a null slope to the superclass.
        super(owner, drawMode, visible, body, x, y, z, null, color, shadowColor, zHeight, edgeStyle, destChoiceMode,
                pathEnds, attractors);
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /**
     * Constructs the rectangular node with specified parameters.
     */
    @Deprecated
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, double width, double height, double rotation, Slope slope, Paint color,
                           Paint shadowColor, double zHeight, LineStyle edgeStyle, PositionChoiceMode destChoiceMode,
                           boolean computeRandomDestExtraPoint, double attractionAreaSize, PathEnd<Path>[] allowedPathEnds, Attractor... attractors) {
        super(owner, drawMode, visible, x, y, z, slope, color, shadowColor, zHeight, edgeStyle, destChoiceMode,
                computeRandomDestExtraPoint, attractionAreaSize, allowedPathEnds, attractors);
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /**
     * Constructs the rectangular node without slope, specifying its color, edge style, and position.
     */
    @Deprecated
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, double width, double height, double rotation,
            Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle, PositionChoiceMode destChoiceMode,
            PathEnd<Path>[] pathEnds, Attractor... attractors) {
        this(owner, drawMode, visible, x, y, z, width, height, rotation, null, color, shadowColor, zHeight, edgeStyle, destChoiceMode, pathEnds, attractors);
    }

    /**
     * Constructs the rectangular node without slope, specifying its color, edge style, and position.
     */
    @Deprecated
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, double width, double height, double rotation,
            Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle, PositionChoiceMode destChoiceMode,
            boolean computeRandomDestExtraPoint, double attractionAreaSize, PathEnd<Path>[] pathEnds, Attractor... attractors) {
        this(owner, drawMode, visible, x, y, z, width, height, rotation, null, color, shadowColor, zHeight, edgeStyle, destChoiceMode,
                computeRandomDestExtraPoint, attractionAreaSize, pathEnds, attractors);
    }

    /**
     * Constructs the rectangular node with the default path ends.
     */
    @Deprecated
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, double width, double height, double rotation,
            Slope slope, Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle,
            PositionChoiceMode destChoiceMode, Attractor... attractors) {
        this(owner, drawMode, visible, x, y, z, width, height, rotation, slope, color, shadowColor, zHeight, edgeStyle,
                destChoiceMode, DEFAULT_PATH_ENDS, attractors);
    }

    /**
     * Constructs the rectangular node without slope and with the default path ends.
     */
    @Deprecated
    public RectangularNode(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double z, double width, double height, double rotation,
            Paint color, Paint shadowColor, double zHeight, LineStyle edgeStyle, PositionChoiceMode destChoiceMode,
            Attractor... attractors) {
        this(owner, drawMode, visible, x, y, z, width, height, rotation, null, color, shadowColor, zHeight, edgeStyle,
                destChoiceMode, attractors);
    }

    /**
     * Returns the current width of this rectangular node.<br>
     */
    public double getWidth() {
        return width;
    }

    /**
     * Returns the current height of this rectangular node.<br>
     */
    public double getHeight() {
        return height;
    }

    /**
     * Sets this rectangular node's size.
     */
    public void setSize(double width, double height) {
        // Equal values return early, so checkNotInitialized() and the PROPERTY_SIZE notice happen only on
        // a real change.
        if (width == this.width && height == this.height) {
            return;
        }
        checkNotInitialized();
        this.width = width;
        this.height = height;
        addSvgFlags(DefaultStyles.PROPERTY_SIZE);
    }

    /**
     * Sets rotation angle of area.
     */
    public void setRotation(double rotation) {
        // Equal values return early, so no change is recorded. A real change is reported as
        // PROPERTY_POSITION, and appendProperties writes the rotation with the position.
        if (rotation == this.rotation) {
            return;
        }
        checkNotInitialized();
        this.rotation = rotation;
        addSvgFlags(DefaultStyles.PROPERTY_POSITION);
    }

    /**
     * Caches cos and sin of the rotation angle.
     */
    @Override
	void doInitialize() {
        // Rotation 0 gives exactly cos 1 and sin 0, so every later "cosRotation != 1" check takes
        // the unrotated path.
        if (this.rotation != 0) {
            this.cosRotation = Math.cos(this.rotation);
            this.sinRotation = Math.sin(this.rotation);
        }
        else {
            this.cosRotation = 1;
            this.sinRotation = 0;
        }
        // The cached cos and sin are set before super.doInitialize() runs, so anything it triggers
        // sees this node's rotation.
        super.doInitialize();
    }

    /**
     * Rotates the axis vectors by the node rotation and recomputes the anchor projection.
     */
    @Override
	void updateAxes() {
        // With no anchor nothing is computed, not even the superclass axes.
        if (anchor == null) {
            return;
        }
        super.updateAxes();
        // An unrotated node keeps the axes exactly as the superclass computed them.
        if (rotation == 0) {
            return;
        }
        // Rotates (vx, vy) by the node rotation. The temporary keeps the old vx, which vy still
        // needs. For rotation pi/2 (cos 0, sin 1), (1, 0) becomes (0, 1).
        double _vx = vx * cosRotation - vy * sinRotation;
        vy = vx * sinRotation + vy * cosRotation;
        vx = _vx;
        // Rotates the anchor the same way. vz is the dot product of the rotated axis with the
        // rotated anchor.
        _vx = anchor.getX() * cosRotation - anchor.getY() * sinRotation;
        double _vy = anchor.getX() * sinRotation + anchor.getY() * cosRotation;
        vz = vx * _vx + vy * _vy;
    }

    /**
     * Returns rotation angle of area.
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Returns a random point inside this area.
     * @param rnd       A random number generator.
     * @param result    Result object to avoid memory allocation.
     * @return a random point inside this area.
     */
    @Override
	public Point randomPointInside(Random rnd, Point result) {
        checkInitialized();
        if (result == null) {
            result = new Point();
        }
        // Samples uniformly in the local frame [0, width] x [0, height]. Rotation keeps areas, so
        // the rotated rectangle is covered uniformly too. A non-null result is reused.
        result.setLocation(Utilities.uniform(0, width, rnd), Utilities.uniform(0, height, rnd));
        toWorldCoordinates(result);
        return result;
    }

    /**
     * Converts a point from local node coordinates to world coordinates.
     */
    private void toWorldCoordinates(Point result) {
        // Rotates about the origin corner (x, y). Rotation 0 leaves cosRotation at exactly 1 and
        // skips this.
        if (cosRotation != 1) {
            double _x = result.x * cosRotation - result.y * sinRotation;
            result.y = result.x * sinRotation + result.y * cosRotation;
            result.x = _x;
        }
        // getZAt gets the offset from the node origin, so it must run before the translation
        // below. Moving it after would pass world coordinates.
        result.z = getZAt(result.x, result.y);
        result.x += x;
        result.y += y;
    }

    /**
     * Finds the point of the rectangle nearest to the given position.
     *
     * @param x position's x coordinate
     * @param y position's y coordinate
     * @param result receives the nearest point
     * @return the squared distance to the nearest point
     */
    @Override
	public double getNearestPoint(double x, double y, Point result) {
        double dx;
        double dy;
        checkInitialized();
        // Moves the query into the local frame. Rotating by the transpose undoes the node
        // rotation.
        x -= this.x;
        y -= this.y;
        if (cosRotation != 1) {
            dx = (x * cosRotation + y * sinRotation);
            dy = (y * cosRotation - x * sinRotation);
            x = dx;
            y = dy;
        }
        // Clamping into [0, width] x [0, height] gives the nearest point. With width 80 and height
        // 60, local (100, -10) maps to (80, 0) at squared distance 400 + 100 = 500. A point inside
        // gives itself and 0.
        dx = Utilities.limit(0, x, width);
        dy = Utilities.limit(0, y, height);
        // Measured in the local frame. Rotation keeps lengths, so this equals the world squared
        // distance.
        double sqDistance = Utilities.getDistanceSq(x, y, dx, dy);

        result.x = dx;
        result.y = dy;
        toWorldCoordinates(result);
        return sqDistance;
    }

    /**
     * Finds the point of the rectangle nearest to the given 3D position.
     *
     * @param x position's x coordinate
     * @param y position's y coordinate
     * @param z position's z coordinate
     * @param result receives the nearest point
     * @return the squared distance, including the squared difference in z
     */
    @Override
	public double getNearestPoint(double x, double y, double z, Point result) {
        // The z term uses the base z, not the surface height at the nearest point.
        return getNearestPoint(x, y, result) + Utilities.sqr(z - getBaseZ());
    }

    /**
     * Returns the area of the node.
     */
    @Override
    @MireMexInternalAPI
    public double area(AreaUnits units) {
        // Rotation does not change the area. 80 x 60 gives 4800 square units; at 0.1 meter per
        // unit that is 48 square meters.
        double a = height * width;
        double fromPixelsToMeters = getSpace().toLengthUnits(1d, AgentConstants.METER);
        // The length factor is applied twice because area scales with length squared.
        double aMeters = a * fromPixelsToMeters * fromPixelsToMeters;
        return AreaUnits.SQ_METER.convertTo(aMeters, units);
    }

    /**
     * Checks whether the given point lies within the rectangular node's border.
     * @param x position's x coordinate
     * @param y position's y coordinate
     */
    @Override
	public boolean contains(double x, double y) {
        checkInitialized();
        // Same inverse rotation as getNearestPoint, so the test runs against the unrotated
        // rectangle.
        x -= this.x;
        y -= this.y;
        if (cosRotation != 1) {
            double _x = x * cosRotation + y * sinRotation;
            y = y * cosRotation - x * sinRotation;
            x = _x;
        }
        return DefaultStyles.isInsideRectangle(x, y, width, height);
    }

    /**
     * Returns coordinates of the center.
     */
    public Point getCenter() {
        return getCenter(null);
    }

    /**
     * Returns coordinates of the center.
     */
    public Point getCenter(Point result) {
        if (result == null) {
            result = new Point();
        }
        // The local center (width/2, height/2) is rotated and translated, so the result stays
        // correct for rotated nodes.
        result.setLocation(width / 2, height / 2);
        toWorldCoordinates(result);
        return result;
    }

    private static final long SCRAMBLE_MODULUS_X = 3037000493L;
    private static final long SCRAMBLE_MULTIPLIER_X = 3037000453L;

    /**
     * Deterministic pseudo-random fraction computed from two integers.
     */
    static double scrambleX(int x, int y) {
        // Long arithmetic. y == 0 throws ArithmeticException. Both constants lie just under the
        // square root of Long.MAX_VALUE, so for 0 <= x < y the product cannot overflow and the
        // result falls in [0, 1). A negative x gives a negative result.
        return ((x * SCRAMBLE_MODULUS_X / y) * SCRAMBLE_MULTIPLIER_X % SCRAMBLE_MODULUS_X) / (double) SCRAMBLE_MODULUS_X;
    }

    private static final long SCRAMBLE_MODULUS_Y = 3037000429L;
    private static final long SCRAMBLE_MULTIPLIER_Y = 3037000427L;

    /**
     * Deterministic pseudo-random fraction computed from two integers.
     */
    static double scrambleY(int x, int y) {
        // Same rules as scrambleX, with its own pair of constants.
        return ((x * SCRAMBLE_MODULUS_Y / y) * SCRAMBLE_MULTIPLIER_Y % SCRAMBLE_MODULUS_Y) / (double) SCRAMBLE_MODULUS_Y;
    }

    /**
     * In arranged mode places agents on a square grid covering the rectangle.
     */
    @Override
	public Position getPosition(int ind, int _N, Position result) {
        // A negative index is treated as 0.
        if (ind < 0) {
            ind = 0;
        }
        switch (this.positionChoiceMode) {
        case POSITION_CHOICE_ARRANGED: {
            // A count below 1 is treated as 1, which also keeps rooms at least 1 for the divisions
            // below.
            if (_N < 1) {
                _N = 1;
            }
            if (result == null) {
                result = new Position();
            }
            // Both angles are overwritten with NaN, so a reused result never keeps a stale
            // rotation.
            result.verticalRotation = Double.NaN;
            result.rotation = Double.NaN;
            // Grid of rooms x rooms cells, each width/rooms by height/rooms. For _N = 10: rooms =
            // 4, and index 5 lands in column 1, row 1 at x = 1.5 * width/4.
            long rooms = (long) Math.ceil(Math.sqrt(_N));
            long maxAgents = rooms * rooms;
            long index = ind;
            // Indices past the last cell are clamped into it, so those agents share one spot.
            if (index >= maxAgents) {
                index = maxAgents - 1;
            }
            result.x = (index % rooms + 0.5) * (width / rooms);
            result.y = (index / rooms + 0.5) * (height / rooms);
            toWorldCoordinates(result);
            return result;
        }
        default:
            return super.getPosition(ind, _N, result);
        }
    }

    @Override
    @MireMexInternalAPI
    public BoundingRectangle getBoundingRectangle() {
        return new BoundingRectangle(getPoints());
    }

    @MireMexInternalAPI
    public Point[] getPoints() {
        Point[] _points = new Point[4];
        // Corners in order: origin, along the width, opposite, along the height. They are rotated
        // about (x, y) using the rotation field itself, so no initialization is needed.
        _points[0] = new Point(x, y);
        _points[1] = new Point(x + width, y);
        _points[2] = new Point(x + width, y + height);
        _points[3] = new Point(x, y + height);
        EngineUtilities.rotatePoints(x, y, _points, rotation);
        return _points;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupRectangularNode";
    }

    @Override
    protected void collectSvgAttributes(List<String> params, List<String> values) {
        super.collectSvgAttributes(params, values);
        // The rotation is written with the position because setRotation flags PROPERTY_POSITION.
        if (hasSvgFlags(DefaultStyles.PROPERTY_POSITION)) {
            DefaultStyles.addPosition(params, values, getX(), getY(), getRotation());
        }
        if (hasSvgFlags(DefaultStyles.PROPERTY_SIZE)) {
            DefaultStyles.appendProperty(params, values, "width", getWidth());
            DefaultStyles.appendProperty(params, values, "height", getHeight());
        }
    }

    /**
     * Transient, so after deserialization the view is rebuilt lazily on first use.
     */
    private transient Area3D area3D = null;

    public Area3D toArea3D() {
        if (area3D == null) {
            checkInitialized();
            // Reads the node fields on every call, so later size or position changes show through.
            // It reports the unrotated extent and zero z height.
            area3D = new Area3D() {
                @Override
                public double getX() {
                    return x;
                }
                @Override
                public double getY() {
                    return y;
                }
                @Override
                public double getZ() {
                    return RectangularNode.this.getBaseZ();
                }
                @Override
                public double getWidth() {
                    return width;
                }
                @Override
                public double getHeight() {
                    return height;
                }
                @Override
                public double getZHeight() {
                    return 0;
                }
                @Override
                public double getZOffset() {
                    return 0;
                }
            };
        }
        return area3D;
    }
}
