package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.awt.Paint;
import java.util.List;

/**
 * Wall whose shape is a rectangle, optionally rotated.
 */
public class RectangularWall
    extends AbstractShapedWall
    implements RectangularMarkup {
    private static final long serialVersionUID = 2664267648596886337L;

    /**
     * Default initial width, in drawing scale units.
     */
    protected double width = 80;

    /**
     * Default initial height, in drawing scale units.
     */
    protected double height = 40;

    /**
     * Default constructor with no parameters.<br>
     */
    public RectangularWall() {
        // Leaves width and height at their defaults of 80 and 40.
        super();
    }

    /**
     * Creates an instance of this class from passed parameters.
     */
    @Deprecated
    public RectangularWall(Agent owner, ShapeDrawMode drawMode, boolean layoutVisible, double x, double y, double z, double width, double height,
            double rotation, double lineWidth, double zHeight,
            WallFillingType fillingType, Paint color) {
        super(owner, drawMode, layoutVisible, x, y, z, rotation, lineWidth, zHeight, fillingType, color);
        this.width = width;
        this.height = height;
    }

    /**
     * Returns current width.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Returns current height.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Sets size of this rectangular wall's area.
     */
    public void setSize(double width, double height) {
        // Unlike RectangularNode.setSize, this has no equality check, so even equal values record
        // a change and send PROPERTY_SIZE.
        checkNotInitialized();
        this.width = width;
        this.height = height;
        addSvgFlags(DefaultStyles.PROPERTY_SIZE);
    }

    /**
     * Checks whether the given point lies within the rectangular wall's border.
     * @param x position's x coordinate
     * @param y position's y coordinate
     */
    @Override
	public boolean contains(double x, double y) {
        checkInitialized();
        // Moves the point into the wall's local frame. The inherited cosRotation and sinRotation
        // apply the inverse rotation about the origin corner (x, y).
        x -= this.x;
        y -= this.y;
        if (cosRotation != 1) {
            double _x = x * cosRotation + y * sinRotation;
            y = y * cosRotation - x * sinRotation;
            x = _x;
        }
        return DefaultStyles.isInsideRectangle(x, y, width, height);
    }

    @Override
    @MireMexInternalAPI
    public BoundingRectangle getBoundingRectangle() {
        Point[] _points = new Point[4];
        _points[0] = new Point(x, y);
        _points[1] = new Point(x + width, y);
        _points[2] = new Point(x + width, y + height);
        _points[3] = new Point(x, y + height);
        // At rotation 0 the axis-aligned corners are used as they are.
        if (rotation != 0) {
            EngineUtilities.rotatePoints(x, y, _points, rotation);
        }
        return new BoundingRectangle(_points);
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupRectangularWall";
    }

    @Override
    protected void collectSvgAttributes(List<String> params, List<String> values) {
        super.collectSvgAttributes(params, values);
        if (hasSvgFlags(DefaultStyles.PROPERTY_SIZE)) {
            // Only the size is written here. Height comes before width.
            DefaultStyles.appendProperty(params, values, "height", getHeight());
            DefaultStyles.appendProperty(params, values, "width", getWidth());
        }
    }
}
