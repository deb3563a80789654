package com.miremex.engine.presentation;

import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Paint;
import java.util.List;
import java.util.Random;

/**
 * Oval (ellipse or circle).
 */
public class ShapeOval extends ShapeLineFill {

    private static final long serialVersionUID = -5229880724546087559L;
    
    protected double radiusX = 50;
    protected double radiusY = 50;

    public ShapeOval() {
    }

    /**
     * Creates an oval with given properties.
     * @param publicAccess - UI element application logic access
     * @param x
     *            - x coordinate of center of ellipse
     * @param y
     *            - y coordinate of center of ellipse
     * @param rotation
     * @param borderColor
     * @param fillColor
     * @param radiusX
     * @param radiusY
     * @param borderWidth
     */
    public ShapeOval(boolean publicAccess, double x, double y, double rotation, Paint borderColor, Paint fillColor,
            double radiusX, double radiusY, double borderWidth, LineStyle lineStyle) {
        // A 2D oval is placed at z=0 with zero depth.
        this(DRAW_MODE_2D, publicAccess, x, y, 0, rotation, borderColor, fillColor, radiusX, radiusY, 0, borderWidth, lineStyle);
    }

    public ShapeOval(ShapeDrawMode drawMode, boolean publicAccess, double x, double y, double z, double rotation, Paint borderColor, Paint fillColor,
            double radiusX, double radiusY, double radiusZ, double borderWidth, LineStyle lineStyle) {
        setDrawMode(drawMode);
        this.publicAccess = publicAccess;
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotation;
        this.linePaint = borderColor;
        this.fillPaint = fillColor;
        // Negative radii are clamped to 0. radiusZ is stored as zHeight without clamping.
        this.radiusX = Math.max(0, radiusX);
        this.radiusY = Math.max(0, radiusY);
        this.zHeight = radiusZ;
        this.lineWidth = (float) borderWidth;
        this.lineStyle = lineStyle;
    }

    /**
     * Sets x radius of ellipse shape
     * @param radiusX
     *            new x radius
     */
    public void setRadiusX(double radiusX) {
        // The value is clamped before the comparison, so setting a negative radius when the radius
        // is already 0 is a no-op.
        radiusX = Math.max(0, radiusX);
        if (radiusX == this.radiusX) {
            return;
        }
        this.radiusX = radiusX;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    /**
     * @return x radius of ellipse shape
     */
    public double getRadiusX() {
        return radiusX;
    }

    /**
     * Sets both x and y radii of ellipse shape.
     * @param radius
     *            new radius
     */
    public void setRadius(double radius) {
        double oldRadius = Math.max(0, radius);

        // The call is skipped only when both radii already equal the clamped value. Otherwise both
        // are overwritten.
        if (oldRadius == this.radiusX && oldRadius == this.radiusY) {
            return;
        }
        this.radiusX = oldRadius;
        this.radiusY = oldRadius;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    /**
     * Sets y radius of ellipse shape
     * @param radiusY
     *            new y radius
     */
    public void setRadiusY(double radiusY) {
        radiusY = Math.max(0, radiusY);
        if (radiusY == this.radiusY) {
            return;
        }
        this.radiusY = radiusY;
        markDirty(DefaultStyles.GEOMETRY_CHANGED);
    }

    /**
     * Gets y radius of ellipse shape
     * @return y radius of ellipse shape
     */
    public double getRadiusY() {
        return radiusY;
    }

    @Override
    public Point randomPointInside(Random random) {
        // Rejection sampling: points are drawn in the unit square until one falls inside the unit
        // circle, which accepts about 78.5% (pi/4) of draws. The boundary, where the squared
        // length equals 1, is accepted.
        double tx, ty;
        do {
            tx = Utilities.uniform(-1, 1, random);
            ty = Utilities.uniform(-1, 1, random);
        } while (Utilities.getLengthSq(tx, ty) > 1);
        // Scaling by the radii keeps the point uniform within the ellipse. For example, (0.6,0.8)
        // with radii 50 and 20 gives local (30,16). Then position, rotation and scale are applied.
        Point p = new Point(radiusX * tx, radiusY * ty, this.z);
        DefaultStyles.transformPoint(p, this.x, this.y, this.rotation, this.scaleX, this.scaleY);
        return p;
    }

    @Override
    public boolean contains(double x, double y) {
        double a, b;
        // The click is mapped into the oval's local unrotated and unscaled frame, so the test can
        // use the bare radii.
        a = DefaultStyles.toLocalX(x, y, this.x, this.y, this.rotation, this.scaleX);
        b = DefaultStyles.toLocalY(x, y, this.x, this.y, this.rotation, this.scaleY);
        return DefaultStyles.isInsideEllipse(a, b, radiusX, radiusY);
    }

    @Override
    public ShapeOval clone() {
        return (ShapeOval) super.clone();
    }

    @Override
    protected String getSVGTag() {
        return "ellipse";
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> paramNames, List<String> paramValues, boolean isRun) {
        super.postSVGShapeSpecificAttributes(paramNames, paramValues, isRun);
        // The radii are written as rx and ry, the attributes an SVG ellipse expects.
        DefaultStyles.addNumberAttribute(paramNames, paramValues, "rx", getRadiusX());
        DefaultStyles.addNumberAttribute(paramNames, paramValues, "ry", getRadiusY());
    }

}
