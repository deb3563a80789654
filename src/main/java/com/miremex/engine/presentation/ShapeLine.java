/*
 * Draws a straight segment from the origin (x, y, z) to the origin plus (deltaX, deltaY, deltaZ),
 * with a stroke paint, a width, a dash style and a z-height. Each setter compares against the
 * current value and sets only its matching dirty flag when the value actually changes.
 * `collectSVGAttributes` uses those flags to emit only the changed stroke attributes, while
 * `postSVGShapeSpecificAttributes` emits the end offsets and the 3D values on every call. The end
 * setters turn absolute coordinates into offsets from the current origin, so moving the origin
 * afterwards moves the end with it. The arrow accessors accept values and discard them, and always
 * report no arrow.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexLegacyAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.Segment3D;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.PresentationUtils;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Line shape.
 */
public class ShapeLine extends Shape3D implements Segment3D {
    
    private static final long serialVersionUID = 1474417084060224451L;
    
    @MireMexCustomSerialization
    private transient Presentable presentable;
    
    /**
     * The stroke paint may be a Color or a Texture; each getter returns null when the paint is of
     * the other kind.
     */
    protected Paint strokePaint = ColorConstants.BLACK;
    
    /**
     * These are offsets from x, y and z, not absolute end points; the defaults give a 50 by 50
     * diagonal in the plane.
     */
    protected double deltaX = 50, deltaY = 50, deltaZ = 0;
    
    /**
     * The z-height is reported both as the z offset and as the "3d-z-height" attribute.
     */
    protected double zHeight = 0;
    
    /**
     * The width is stored as a float, and setters narrow doubles to it.
     */
    protected float lineWidth = 1;
    
    protected LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;
    
    public ShapeLine() {
        // pass
    }
    
    public ShapeLine(boolean _publicAccess, double _x, double _y, Paint _strokePaint, double _deltaX, double _deltaY, double _lineWidth, LineStyle _lineStyle) {
        // The 2D form uses the default draw mode and sets z, deltaZ and zHeight to 0.
        this(DEFAULT_DRAW_MODE, _publicAccess, _x, _y, 0, _strokePaint, _deltaX, _deltaY, 0, _lineWidth, 0, _lineStyle);
    }
    
    /** @exclude */
    public ShapeLine(ShapeDrawMode _drawMode, boolean _publicAccess, double _x, double _y, double _z, Paint _strokePaint, double _deltaX, double _deltaY, double _deltaZ, double _lineWidth, double _zHeight, LineStyle _lineStyle) {
        this.setDrawMode(_drawMode);
        this.publicAccess = _publicAccess;
        this.x = _x;
        this.y = _y;
        this.z = _z;
        this.strokePaint = _strokePaint;
        this.deltaX = _deltaX;
        this.deltaY = _deltaY;
        this.deltaZ = _deltaZ;
        this.lineWidth = (float) _lineWidth;
        this.zHeight = _zHeight;
        this.lineStyle = _lineStyle;
    }
    
    /**
     * Arrow arguments are accepted but not stored.
     */
    @Deprecated
    public ShapeLine(ShapeDrawMode _drawMode, boolean _publicAccess, double _x, double _y, double _z, Paint _strokePaint, double _deltaX, double _deltaY, double _deltaZ, double _lineWidth, double _zHeight, LineStyle _lineStyle, LineArrowStyle _beginArrowStyle, double _beginArrowOffset, double _beginArrowLength, double _beginArrowWidth, LineArrowStyle _endArrowStyle, double _endArrowOffset, double _endArrowLength, double _endArrowWidth) {
        this.setDrawMode(_drawMode);
        this.publicAccess = _publicAccess;
        this.x = _x;
        this.y = _y;
        this.z = _z;
        this.strokePaint = _strokePaint;
        this.deltaX = _deltaX;
        this.deltaY = _deltaY;
        this.deltaZ = _deltaZ;
        this.lineWidth = (float) _lineWidth;
        this.zHeight = _zHeight;
        this.lineStyle = _lineStyle;
    }
    
    public void setColor(Color color) {
        this.setColor((Paint) color);
    }
    
    public void setColor(Paint color) {
        // `Objects.equals` treats two nulls as equal, and setting the same paint marks nothing, so
        // no redundant stroke attribute is sent.
        if (Objects.equals(color, this.strokePaint)) {
            return;
        }
        this.strokePaint = color;
        this.markDirty(PresentationUtils.DIRTY_LINE_COLOR);
    }
    
    public Color getColor() {
        return this.strokePaint instanceof Color ? (Color) this.strokePaint : null;
    }
    
    public Texture getTexture() {
        return this.strokePaint instanceof Texture ? (Texture) this.strokePaint : null;
    }
    
    public void setDx(double tmp) {
        // The comparison uses ==, so setting NaN never matches and always marks geometry dirty.
        if (this.deltaX == tmp) {
            return;
        }
        this.deltaX = tmp;
        this.markDirty(PresentationUtils.DIRTY_GEOMETRY);
    }
    
    @Override
    public double getDx() {
        return this.deltaX;
    }
    
    public void setDy(double tmp) {
        if (this.deltaY == tmp) {
            return;
        }
        this.deltaY = tmp;
        this.markDirty(PresentationUtils.DIRTY_GEOMETRY);
    }
    
    @Override
    public double getDy() {
        return this.deltaY;
    }
    
    public void setDz(double tmp) {
        if (this.deltaZ == tmp) {
            return;
        }
        this.deltaZ = tmp;
        this.markDirty(PresentationUtils.DIRTY_GEOMETRY);
    }
    
    @Override
    public double getDz() {
        return this.deltaZ;
    }
    
    public void setEndX(double x) {
        // The end is stored relative to the current x; e.g. with x = 10, `setEndX(40)` stores dx =
        // 30, and a later change of x shifts the end.
        this.setDx(x - this.x);
    }
    
    @Override
    public double getEndX() {
        // The end is derived on each call from the origin plus the offset.
        return this.x + this.deltaX;
    }
    
    public void setEndY(double y) {
        this.setDy(y - this.y);
    }
    
    @Override
    public double getEndY() {
        return this.y + this.deltaY;
    }
    
    public void setEndZ(double z) {
        this.setDz(z - this.z);
    }
    
    @Override
    public double getEndZ() {
        return this.z + this.deltaZ;
    }
    
    @Override
    public double getZOffset() {
        // The z offset reported to the 3D base is the z-height itself.
        return this.zHeight;
    }
    
    public void setZHeight(double zHeight) {
        if (this.zHeight == zHeight) {
            return;
        }
        this.zHeight = zHeight;
        this.markDirty(PresentationUtils.DIRTY_GEOMETRY);
    }
    
    public double getZHeight() {
        return this.zHeight;
    }
    
    /**
     * Returns a random point on the line.
     *
     * @param r the random number generator
     * @return a random point on this line
     */
    @Override
    public Point randomPointInside(Random r) {
        // The fraction from `Utilities.uniform(r)` scales the offset vector so the point lies
        // along the segment in local coordinates; `transformPoint` then applies the position,
        // rotation and scale.
        double frac = Utilities.uniform(r);
        Point p = new Point(frac*deltaX, frac*deltaY, frac*deltaZ);
        PresentationUtils.transformPoint(p, x, y, z, rotation,
                        scaleX, scaleY, scaleZ);
        return p;
    }
    
    /**
     * Returns length of this line.
     *
     * @implNote This is a derived property.
     * It is not cached, so if your code is using it a lot,
     * it may be more efficient to cache this value yourself.
     * See also {@link Utilities#getLength(double, double, double)}.
     *
     * @return length of this line in current coordinate units
     */
    public double length() {
        // Length is computed from the offsets alone, so scaleX, scaleY and scaleZ are not applied.
        return Utilities.getLength(this.deltaX, this.deltaY, this.deltaZ);
    }
    
    /**
     * Same as {@link #length()}.
     * @return length of this line in current coordinate units
     */
    @MireMexLegacyAPI
    public double getLength() {
        return this.length();
    }
    
    public void setLineWidth(double _lineWidth) {
        // Narrowing happens before the comparison, so a double that rounds to the current float
        // counts as no change.
        float lineWidth = (float) _lineWidth;
        if (lineWidth == this.lineWidth) {
            return;
        }
        this.lineWidth = lineWidth;
        this.markDirty(PresentationUtils.DIRTY_LINE_STYLE);
    }
    
    public double getLineWidth() {
        return this.lineWidth;
    }
    
    public void setLineStyle(LineStyle _lineStyle) {
        // Styles are compared by reference, and only a different style marks the line style dirty.
        if (_lineStyle == this.lineStyle) {
            return;
        }
        this.lineStyle = _lineStyle;
        this.markDirty(PresentationUtils.DIRTY_LINE_STYLE);
    }
    
    public LineStyle getLineStyle() {
        return this.lineStyle;
    }
    
    /**
     * Obsolete.
     *
     * @param _beginArrowStyle obsolete
     */
    @Deprecated
    public void setBeginArrowStyle(LineArrowStyle _beginArrowStyle) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @param _beginArrowOffset obsolete
     */
    @Deprecated
    public void setBeginArrowOffset(double _beginArrowOffset) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @param _beginArrowLength obsolete
     */
    @Deprecated
    public void setBeginArrowLength(double _beginArrowLength) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @param _beginArrowWidth obsolete
     */
    @Deprecated
    public void setBeginArrowWidth(double _beginArrowWidth) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @param _endArrowStyle obsolete
     */
    @Deprecated
    public void setEndArrowStyle(LineArrowStyle _endArrowStyle) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @param _endArrowOffset obsolete
     */
    @Deprecated
    public void setEndArrowOffset(double _endArrowOffset) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @param _endArrowLength obsolete
     */
    @Deprecated
    public void setEndArrowLength(double _endArrowLength) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @param _endArrowWidth obsolete
     */
    @Deprecated
    public void setEndArrowWidth(double _endArrowWidth) {
        // nop
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public LineArrowStyle getBeginArrowStyle() {
        // Arrows always report none and offsets report 0, whatever the setters received.
        return LineArrowStyle.ARROW_NONE;
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public float getBeginArrowOffset() {
        return 0;
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public float getBeginArrowLength() {
        return 0;
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public float getBeginArrowWidth() {
        return 0;
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public LineArrowStyle getEndArrowStyle() {
        return LineArrowStyle.ARROW_NONE;
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public float getEndArrowOffset() {
        return 0;
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public float getEndArrowLength() {
        return 0;
    }
    
    /**
     * Obsolete.
     *
     * @return obsolete
     */
    @Deprecated
    public float getEndArrowWidth() {
        return 0;
    }
    
    @Override
    public boolean contains(double xPixel, double yPixel) {
        // The pixel point is mapped into local coordinates using position, rotation and scale,
        // then tested against the segment from (0,0) to (deltaX, deltaY) within `lineWidth`; z
        // plays no part.
        double xPixel_1 = PresentationUtils.toLocalX(xPixel, yPixel, this.x, this.y, this.rotation, this.scaleX);
        double yPixel_1 = PresentationUtils.toLocalY(xPixel, yPixel, this.x, this.y, this.rotation, this.scaleY);
        return PresentationUtils.lineContains(xPixel_1, yPixel_1, this.deltaX, this.deltaY, this.lineWidth);
    }
    
    @Override
    public ShapeLine clone() {
        // The result is narrowed to ShapeLine, and copying is left entirely to the superclass
        // clone.
        return (ShapeLine) super.clone();
    }
    
    @Override
    protected String getSVGTag() {
        return "line";
    }
    
    @Override
    protected void collectSVGAttributes(List<String> tmp_attributeNames, List<String> tmp_attributes, boolean isRun) {
        super.collectSVGAttributes(tmp_attributeNames, tmp_attributes, isRun);
        
        // Width and dash array are sent together because the dash pattern is derived from the
        // width.
        if (this.isDirty(PresentationUtils.DIRTY_LINE_STYLE)) {
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "stroke-width", lineWidth);
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "stroke-dasharray", SharedUtils.svgStrokeDashArray(lineWidth, lineStyle));
        }
        if (this.isDirty(PresentationUtils.DIRTY_LINE_COLOR)) {
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "stroke", strokePaint);
        }
    }
    
    @Override
    public void postSVGShapeSpecificAttributes(List<String> tmp_attributeNames, List<String> tmp_attributes, boolean isRun) {
        super.postSVGShapeSpecificAttributes(tmp_attributeNames, tmp_attributes, isRun);
        // "x2" and "y2" carry the offsets, not absolute coordinates.
        PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "x2", this.getDx());
        PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "y2", this.getDy());
        PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "3d-z-height", this.getZHeight());
        PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "3d-dz", this.getDz());
    }
    
    @Override
    public Presentable getPresentable() {
        // A presentable from the superclass takes precedence, and the field set by
        // `setContextReference_xjal` is only a fallback.
        Presentable p = super.getPresentable();
        return p != null ? p : presentable;
    }
    
    @Deprecated
    @MireMexInternalAPI
    public void setContextReference_xjal(Presentable presentable) {
        this.presentable = presentable;
    }
}
