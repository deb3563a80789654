package com.miremex.engine.presentation;

import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;

import java.awt.Paint;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;

/**
 * Represents a drawable arc shape. Drawable arc shape represents an
 * arc with the given start and the given bold arc sector angle.
 */
public class ShapeArc extends ShapeOval {

    private static final long serialVersionUID = 5572144571178867357L;

    /**
     * @see #setDz(double)
     */
    protected double dz = 0;

    /**
     * Shape's start angle.
     *
     * @see #setAngleStart(double)
     */
    protected double angleStart = 0;

    /**
     * Bold arc sector angle. <br>
     * May be positive or negative.
     * @see #setAngle(double)
     */
    protected double angle = Math.PI / 2;

    public ShapeArc() {
    }

    /**
     * Constructs a shape object to represent the specific arc.
     *
     * @param publicAccess true means the shape is available to client
     * @param x            x- coordinate of the center of the shape before any transformation (usually in cm)
     * @param y0           y- coordinate of the center of the shape before any transformation (usually in cm)
     * @param rotationZ    rotation around Z axis of the shape
     * @param color        color to be used for borders of the shape
     * @param fillColor    color to be used for filling of the shape
     * @param radiusX      radius by x
     * @param radiusY      radius by y
     * @param angleStart   start angle of the arc sector to be drawn (radians)
     * @param angle        bold angle of the arc sector to be drawn (radians)
     * @param width        line width of the arc to be drawn (cm)
     * @param style        line style of the arc to be drawn
     */
    public ShapeArc(
            boolean publicAccess,
            double x,
            double y0,
            double rotationZ,
            Paint color,
            Paint fillColor,
            double radiusX,
            double radiusY,
            double angleStart,
            double angle,
            double width,
            LineStyle style) {
        // The 2D form fixes z, zHeight and dz at 0.
        this(DRAW_MODE_2D, publicAccess, x, y0, 0., rotationZ, color, fillColor, radiusX, radiusY, 0., 0., angleStart, angle, width, style);
    }

    /**
     * Constructs a shape object to represent the specific 3D-arc. <br>
     *
     * @param mode         presentation display mode
     * @param publicAccess true means the shape is available to client
     * @param x            x- coordinate of the center of the shape before any transformation (usually in cm)
     * @param y            y- coordinate of the center of the shape before any transformation (usually in cm)
     * @param z            z- coordinate of the center of the shape before any transformation (usually in cm)
     * @param rotationZ    rotation around Z axis of the shape
     * @param color        color to be used for bold of the shape
     * @param fillColor    color to be used for filling of the shape
     * @param radiusX      radius by x
     * @param radiusY      radius by y
     * @param zHeight      height of the cylinder to be represented in 3D and drawn respect to z (cm)
     * @param dz           depth by z for 3D rendering (the dz parameter defines the shape height)
     * @param angleStart   start angle of the arc sector to be drawn (radians)
     * @param angle        bold angle of the arc sector to be drawn (radians)
     * @param width        line width of the arc to be drawn (cm)
     * @param style        line style of the arc to be drawn
     */
    public ShapeArc(
            ShapeDrawMode mode,
            boolean publicAccess,
            double x,
            double y,
            double z,
            double rotationZ,
            Paint color,
            Paint fillColor,
            double radiusX,
            double radiusY,
            double zHeight,
            double dz,
            double angleStart,
            double angle,
            double width,
            LineStyle style) {
        setDrawMode(mode);
        this.publicAccess = publicAccess;
        this.x = x;
        this.y = y;
        this.z = z;
        this.rotation = rotationZ;
        linePaint = color;
        this.fillPaint = fillColor;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.zHeight = zHeight;
        this.angleStart = angleStart;
        this.angle = angle;
        this.dz = dz;
        lineWidth = (float) width;
        lineStyle = style;
    }

    /**
     * Sets start angle of the arc sector.
     *
     * @param angle start angle of the arc sector to be drawn (in radians)
     */
    public void setAngleStart(double angle) {
        // The comparison is exact. NaN never equals itself, so setting NaN marks the geometry
        // dirty every time, while 0.0 and -0.0 count as equal and do not.
        if (angle == this.angleStart) return;
        this.angleStart = angle;
        markDirty(DefaultStyles.DIRTY_GEOMETRY);
    }

    /**
     * Obtains current angle start of the arc sector to be drawn. Angle is set to 0 by default.
     *
     * @return current angle start of the arc sector (in radians)
     */
    public double getAngleStart() {
        return angleStart;
    }

    /**
     * Sets bold angle of the arc sector.
     *
     * @param angle bold angle of the arc sector to be drawn (in radians)
     */
    public void setAngle(double angle) {
        if (angle == this.angle) return;
        this.angle = angle;
        markDirty(DefaultStyles.DIRTY_GEOMETRY);
    }

    /**
     * Obtains current bold angle of the arc sector to be drawn. Angle is set to <i>PI / 2</i> by default.
     *
     * @return current bold angle of the arc sector (in radians)
     */
    public double getAngle() {
        return angle;
    }

    /**
     * Sets the depth by z for 3D rendering (the dz parameter defines the shape height).
     * Affects the 3D shape object only.
     *
     * @param dz the depth by z for 3D rendering of the cylinder to be represented in 3D (in cm)
     */
    public void setDz(double dz) {
        if (dz == this.dz) return;
        this.dz = dz;
        markDirty(DefaultStyles.DIRTY_GEOMETRY);
    }

    /**
     * Obtains the depth by z for 3D rendering of the cylinder to be represented in 3D (in cm).
     *
     * @return current value of the depth for 3D rendering
     */
    public double getDz() {
        return dz;
    }

    /**
     * Obtains random point in the arc.
     *
     * @param random random generator to be used
     * @return random point
     */
    @Override
    public Point randomPointInside(Random random) {
        // The field must be qualified here. A local variable's scope starts inside its own
        // initializer, so a bare angle would name the local being declared and not compile. The
        // range runs from angleStart to angleStart plus the signed sweep, so a negative sweep
        // passes the bounds in descending order.
        double angle = Utilities.uniform(angleStart, angleStart + ShapeArc.this.angle, random);
        // The square root spreads points evenly over the area instead of crowding them at the
        // centre. A uniform draw of 0.25 maps to half the radius, so a quarter of the points land
        // in the inner half-radius disk, which holds a quarter of the area. Scaling afterwards by
        // radiusX and radiusY keeps that evenness for an ellipse.
        double dsquare = Math.sqrt(Utilities.uniform(random));
        double x = dsquare * radiusX * Math.cos(angle);
        double y = dsquare * radiusY * Math.sin(angle);

        // These are local coordinates around the centre. The z value is taken from the field as
        // is, and only x and y go through the transform below.
        Point point = new Point(x, y, z);
        DefaultStyles.transformPoint(point, this.x, this.y, this.rotation, this.scaleX, this.scaleY);
        return point;
    }

    @Override
    public boolean contains(double x, double y) {
        double localX = DefaultStyles.toLocalX(x, y, this.x, this.y, rotation, scaleX);
        double localY = DefaultStyles.toLocalY(x, y, this.x, this.y, rotation, scaleY);

        return DefaultStyles.isInsideArc(localX, localY, radiusX, radiusY, angleStart, angle);
    }

    @Override
    public ShapeArc clone() {
        return (ShapeArc) super.clone();
    }

    @Override
    protected String getSVGTag() {
        return "ShapeArc";
    }

    @Override
    public void postSVGShapeSpecificAttributes(List<String> names, List<String> values, boolean isRun) {
        // Java's % keeps the sign of the dividend, so the sweep direction survives: 7π/2 gives
        // 3π/2, and -π/2 stays -π/2. Sweeps longer than one turn are therefore drawn as their
        // remainder.
        double normalized = getAngle() % (2 * Math.PI);
        double sa = getAngleStart();
        double fb = sa + getAngle();
        double rx = getRadiusX();
        double ry = getRadiusY();

        double x1 = rx * Math.cos(sa);
        double y1 = ry * Math.sin(sa);
        double x2 = rx * Math.cos(fb);
        double y2 = ry * Math.sin(fb);

        // The fill path starts at the centre, runs to the arc start and is closed back with Z,
        // giving a pie sector. The stroke path covers the arc alone. Both are in local coordinates
        // with the centre at the origin.
        String fillData = "M0 0 L " + SVGUtils.svgNumberFormat(x1) + " " + SVGUtils.svgNumberFormat(y1) + " ";
        String lineData = "M" + SVGUtils.svgNumberFormat(x1) + " " + SVGUtils.svgNumberFormat(y1) + " ";
        String arcPath;
        // An SVG arc whose end point equals its start draws nothing, so a whole turn is written as
        // two half arcs, out to the opposite point (-x1, -y1) and back. The tolerance absorbs
        // rounding of multiples of 2π. The magnitude test keeps a zero sweep, whose remainder is
        // also 0, out of this branch.
        if (Math.abs(normalized) < 1.0E-10 && Math.abs(getAngle()) > Math.PI) {
            // full circle
            arcPath = "A " + SVGUtils.svgNumberFormat(rx) + " " + SVGUtils.svgNumberFormat(ry) + " 0 1 1 " + SVGUtils.svgNumberFormat(-x1) + " " + SVGUtils.svgNumberFormat(-y1) + " ";
            arcPath += "A " + SVGUtils.svgNumberFormat(rx) + " " + SVGUtils.svgNumberFormat(ry) + " 0 1 1 " + SVGUtils.svgNumberFormat(x1) + " " + SVGUtils.svgNumberFormat(y1) + " ";
        } else {
            // The large-arc flag is 1 only when the remaining sweep exceeds π, and the sweep flag
            // is 1 only when it is positive. For example, 3π/2 gives "0 1 1" and -π/2 gives "0 0
            // 0".
            arcPath = "A " + SVGUtils.svgNumberFormat(rx) + " " + SVGUtils.svgNumberFormat(ry) + " " +
                    "0 " +
                    (Math.abs(normalized) > Math.PI ? "1 " : "0 ") +
                    ((normalized > 0) ? "1 " : "0 ") +
                    SVGUtils.svgNumberFormat(x2) + " " + SVGUtils.svgNumberFormat(y2) + " ";
        }
        fillData += arcPath;
        lineData += arcPath;
        DefaultStyles.addAttribute(names, values, "data-fill", fillData + "Z");
        DefaultStyles.addAttribute(names, values, "data-stroke", lineData);

        // 3d params
        DefaultStyles.addAttribute(names, values, "3d-dz", getDz());
        DefaultStyles.addAttribute(names, values, "3d-z-height", getZHeight());
        StringJoiner arcData = new StringJoiner(",");
        arcData.add(SVGUtils.svgNumberFormat(getRadiusX()));
        arcData.add(SVGUtils.svgNumberFormat(getRadiusY()));
        // The 3D data carries both angles with the opposite sign to the 2D path.
        arcData.add(SVGUtils.svgNumberFormat(-getAngleStart()));
        arcData.add(SVGUtils.svgNumberFormat(-getAngle()));
        DefaultStyles.addAttribute(names, values, "3d-arc", arcData);
    }
}
