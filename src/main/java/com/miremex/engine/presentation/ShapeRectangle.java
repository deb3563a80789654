/*
 * Represents a rectangle spanning (0,0) to (width,height) in local coordinates, with its corner at
 * x, y, which rotation and scale turn about. Width and height are clamped to non-negative values.
 * The size setters mark DIRTY_SIZE only when a value actually changes. Centres, random points and
 * hit tests all go through DefaultStyles to convert between local and world coordinates. The shape
 * is exported as an SVG rect with width and height.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Area3D;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Paint;
import java.util.List;
import java.util.Random;

public class ShapeRectangle extends ShapeLineFill implements Area3D {

    private static final long serialVersionUID = 273402989619174572L;
    /**
     * The no-argument constructor keeps these 50 by 50 defaults.
     */
    protected double width = 50;
    protected double height = 50;

    public ShapeRectangle() {
    }

    @MireMexLegacyAPI
    public ShapeRectangle(boolean publicAccess, double x, double y, double rotation, Paint linePaint, Paint fillPaint, double width, double height, double outlineWidth, LineStyle outlineStyle) {
        this(DRAW_MODE_2D, publicAccess, x, y, 0d, rotation, linePaint, fillPaint, width, height, 0d, outlineWidth, outlineStyle);
    }

    public ShapeRectangle(ShapeDrawMode drawMode, boolean publicAccess, double x, double y, double z, double rotation, Paint linePaint, Paint fillPaint, double width, double height, double zHeight, double outlineWidth, LineStyle outlineStyle) {
        setDrawMode(drawMode);
        this.publicAccess = publicAccess;
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotation;
        this.linePaint = linePaint;
        this.fillPaint = fillPaint;
        // Negative sizes become 0 here without any error.
        this.width = Math.max(0d, width);
        this.height = Math.max(0d, height);
        this.zHeight = zHeight;
        this.lineWidth = (float) outlineWidth;
        this.lineStyle = outlineStyle;
    }

    public void setWidth(double width) {
        // For example, -5 is clamped to 0. If the width is already 0, nothing is marked dirty.
        double inp = Math.max(0, width);
        if (inp == this.width)
            return;
        this.width = inp;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    @Override
    public double getWidth() {
        return width;
    }

    public void setHeight(double height) {
        double inp = Math.max(0, height);
        if (inp == this.height)
            return;
        this.height = inp;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    @Override
    public double getHeight() {
        return height;
    }

    public Point getCenter() {
        // The local centre keeps the shape's z and is then rotated and scaled about x, y into the
        // world.
        Point point = new Point(width / 2, height / 2, z);
        DefaultStyles.transformPoint(point, this.x, this.y, this.rotation, this.scaleX, this.scaleY);
        return point;
    }

    public Point getCenter3D() {
        // The 3D centre also takes half of zHeight and applies scaleZ with the shape's z.
        Point point = new Point(width / 2, height / 2, zHeight / 2);
        DefaultStyles.transformPoint3D(point, this.x, this.y, this.z, this.rotation, this.scaleX, this.scaleY, scaleZ);
        return point;
    }

    public void setSize(double w, double h) {
        double w_ = Math.max(0, w);
        double h_ = Math.max(0, h);
        if (w_ == this.width && h_ == this.height)
            return;
        this.width = w_;
        this.height = h_;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    public void setSize(double w, double h, double zHeight) {
        double w_ = Math.max(0, w);
        double h_ = Math.max(0, h);
        // Unlike width and height, zHeight is stored as given, so it can be negative.
        if (w_ == this.width && h_ == this.height && zHeight == this.zHeight)
            return;
        this.width = w_;
        this.height = h_;
        this.zHeight = zHeight;
        markDirty(DefaultStyles.DIRTY_SIZE);
    }

    @Override
    public Point randomPointInside(Random random) {
        // Uniform in the local box and then transformed, so rotation and scale carry over to the
        // world point.
        Point p = new Point(Utilities.uniform(0, width, random), Utilities.uniform(0, height, random), z);
        DefaultStyles.transformPoint(p, this.x, this.y, this.rotation, this.scaleX, this.scaleY);
        return p;
    }

    @Override
    public boolean contains(double wx, double wy) {
        // Converts the world point to local coordinates and tests it against the unrotated box.
        return DefaultStyles.isInsideRectangle(DefaultStyles.toLocalX(wx, wy, this.x, this.y, this.rotation, this.scaleX), DefaultStyles.toLocalY(wx, wy, this.x, this.y, this.rotation, this.scaleY), width, height);
    }

    @Override
    public ShapeRectangle clone() {
        return (ShapeRectangle) super.clone();
    }

    @Override
    protected String getSVGTag() {
        return "rect";
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> attributes, List<String> values, boolean isRun) {
        super.postSVGShapeSpecificAttributes(attributes, values, isRun);
        DefaultStyles.addAttribute(attributes, values, "width", getWidth());
        DefaultStyles.addAttribute(attributes, values, "height", getHeight());
    }
}
