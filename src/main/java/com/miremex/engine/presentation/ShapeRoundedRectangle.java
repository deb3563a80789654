/*
 * Represents a rectangle with circular corners of one radius, drawn only in 2D. The size,
 * transform and dirty handling come from ShapeRectangle. Hit testing and sampling are replaced
 * with rounded-corner tests. Random points use rejection inside the rounded shape and fall back to
 * an edge or the corner when a side is zero. It is exported as an SVG rect with rx and ry equal to
 * the radius.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Paint;
import java.util.List;
import java.util.Random;

public class ShapeRoundedRectangle extends ShapeRectangle {
    
    private static final long serialVersionUID = 4394714541615853260L;
    protected double radius = 10;

    public ShapeRoundedRectangle() {
        // Sets 2D mode explicitly, since the superclass no-argument constructor does not.
        setDrawMode(DRAW_MODE_2D);
    }

    public ShapeRoundedRectangle(boolean publicAccess, double x, double y, double rotation, Paint linePaint, Paint fillPaint, double rectangleWidth, double rectangleHeight, double cornerRadius, double outlineWidth, LineStyle outlineStyle) {
        super(DRAW_MODE_2D, publicAccess, x, y, 0d, rotation, linePaint, fillPaint, rectangleWidth, rectangleHeight, 0d, outlineWidth, outlineStyle);
        // The radius is stored without clamping.
        this.radius = cornerRadius;
    }

    /**
     * Sets the radius of the circular corners of this shape.
     *
     * @param radius the radius of the corner arcs
     */
    public void setRadius(double radius) {
        if (radius == this.radius)
            return;
        this.radius = radius;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    /**
     * Returns the current radius of corner arc. (see {@link #setRadius(double)}).
     *
     * @return the radius of corner arc
     */
    public double getRadius() {
        return radius;
    }

    @Override
    public Point randomPointInside(Random random) {
        double rx, ry;
        if (width > 0 && height > 0) {
            // Draws in the local box until DefaultStyles accepts the point inside the rounded
            // corners.
            do {
                rx = Utilities.uniform(0, width, random);
                ry = Utilities.uniform(0, height, random);
            }
            while (!DefaultStyles.isInsideRoundedRectangle(rx, ry, width, height, radius));
        }
        else if (width > 0) {
            rx = Utilities.uniform(0, width, random);
            ry = 0;
        }
        else if (height > 0) {
            rx = 0;
            ry = Utilities.uniform(0, height, random);
        }
        else {
            // Both sides zero collapse the shape to its local origin.
            rx = ry = 0;
        }
        // Unlike ShapeRectangle, the point is created without the shape's z.
        Point p = new Point(rx, ry);
        DefaultStyles.transformPoint(p, x, y, rotation, scaleX, scaleY);
        return p;
    }

    @Override
    public boolean contains(double wx, double wy) {
        return DefaultStyles.isInsideRoundedRectangle(DefaultStyles.toLocalX(wx, wy, this.x, this.y, this.rotation, scaleX), DefaultStyles.toLocalY(wx, wy, this.x, this.y, this.rotation, scaleY), width, height, radius);
    }

    @Override
    public final ShapeRoundedRectangle clone() {
        return (ShapeRoundedRectangle) super.clone();
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> attributes, List<String> values, boolean isRun) {
        super.postSVGShapeSpecificAttributes(attributes, values, isRun);
        
        // The same radius is used on both axes, so the corners are circular.
        DefaultStyles.addAttribute(attributes, values, "rx", getRadius());
        DefaultStyles.addAttribute(attributes, values, "ry", getRadius());
    }
}
