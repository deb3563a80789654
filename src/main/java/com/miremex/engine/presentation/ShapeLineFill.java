/*
 * Serves as the abstract base for 3D shapes with separate outline and fill paints, an outline
 * width and style, and a z-height. Each setter stores a value and sets only the matching dirty
 * flag when the value actually changes. `collectSVGAttributes` emits the stroke width, dash array,
 * stroke and fill as those flags indicate, and `postSVGShapeSpecificAttributes` adds "3d-z-height"
 * on every call. `randomPointInsideInternal` lifts a subclass's `randomPointInside` result by a
 * random height within the z-height.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.PresentationUtils;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Shape with line and fill colors configurable separately.
 *
 */
public abstract class ShapeLineFill extends Shape3D {
    
    private static final long serialVersionUID = 3488565140381385962L;
    
    @MireMexCustomSerialization
    private transient Presentable presentable;
    
    protected Paint linePaint = ColorConstants.BLACK;
    
    /**
     * With no fill by default, both fill getters return null.
     */
    protected Paint fillPaint = null;
    
    protected float lineWidth = 1;
    
    protected LineStyle lineStyle = LineStyle.LINE_STYLE_SOLID;
    
    protected double zHeight = 0;
    
    public void setLineColor(Color color) {
        this.setLineColor((Paint) color);
    }
    
    public void setLineColor(Paint color) {
        if (Objects.equals(color, this.linePaint))
            return;
        this.linePaint = color;
        this.markDirty(PresentationUtils.DIRTY_LINE_COLOR);
    }
    
    public Color getLineColor() {
        return this.linePaint instanceof Color ? (Color) this.linePaint : null;
    }
    
    public Texture getLineTexture() {
        return this.linePaint instanceof Texture ? (Texture) this.linePaint : null;
    }
    
    public void setFillColor(Color color) {
        this.setFillColor((Paint) color);
    }
    
    public void setFillColor(Paint color) {
        if (Objects.equals(color, this.fillPaint))
            return;
        this.fillPaint = color;
        this.markDirty(PresentationUtils.DIRTY_FILL_COLOR);
    }
    
    public Color getFillColor() {
        return this.fillPaint instanceof Color ? (Color) this.fillPaint : null;
    }
    
    public Texture getFillTexture() {
        return this.fillPaint instanceof Texture ? (Texture) this.fillPaint : null;
    }
    
    public void setLineWidth(double _lineWidth) {
        // Negative widths are rejected before narrowing; a NaN width passes this check because NaN
        // < 0 is false.
        if (_lineWidth < 0)
            throw new IllegalArgumentException(SharedUtils.formatSafe(Messages.NEGATIVE_LINE_WIDTH, (Double) _lineWidth));
        
        float lineWidth = (float) _lineWidth;
        if (this.lineWidth == lineWidth)
            return;
        this.lineWidth = lineWidth;
        this.markDirty(PresentationUtils.DIRTY_LINE_STYLE);
    }
    
    public double getLineWidth() {
        return this.lineWidth;
    }
    
    public void setLineStyle(LineStyle _lineStyle) {
        if (_lineStyle == this.lineStyle)
            return;
        
        this.lineStyle = _lineStyle;
        this.markDirty(PresentationUtils.DIRTY_LINE_STYLE);
    }
    
    public LineStyle getLineStyle() {
        return this.lineStyle;
    }
    
    public void setZHeight(double zHeight) {
        if(this.zHeight == zHeight)
            return;
        this.zHeight = zHeight;
        this.markDirty(PresentationUtils.DIRTY_GEOMETRY);
    }
    
    public double getZHeight() {
        return this.zHeight;
    }
    
    @Override
    public double getZOffset() {
        return this.zHeight;
    }
    
    @Override
    Point randomPointInsideInternal(Random r) {
        Point p = randomPointInside(r);
        // The point is raised by a uniform height between 0 and zHeight, multiplied by scaleZ;
        // e.g. with zHeight 10 and scaleZ 2, z rises by up to 20.
        p.z += Utilities.uniform(0, zHeight, r)*scaleZ;
        return p;
    }
    
    @Override
    protected void collectSVGAttributes(List<String> tmp_attributeNames, List<String> tmp_attributes, boolean isRun) {
        super.collectSVGAttributes(tmp_attributeNames, tmp_attributes, isRun);
        
        if (this.isDirty(PresentationUtils.DIRTY_LINE_STYLE)) {
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "stroke-width", this.lineWidth);
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "stroke-dasharray", SharedUtils.svgStrokeDashArray(lineWidth, lineStyle));
        }
        
        if (this.isDirty(PresentationUtils.DIRTY_LINE_COLOR)) {
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "stroke", this.linePaint);
        }
        
        if (this.isDirty(PresentationUtils.DIRTY_FILL_COLOR)) {
            // Fill is sent only when its flag is set, and a null paint is passed on as is.
            PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "fill", this.fillPaint);
        }
    }
    
    @Override
    public void postSVGShapeSpecificAttributes(List<String> tmp_attributeNames, List<String> tmp_attributes, boolean isRun) {
        super.postSVGShapeSpecificAttributes(tmp_attributeNames, tmp_attributes, isRun);
        
        PresentationUtils.addAttribute(tmp_attributeNames, tmp_attributes, "3d-z-height", this.getZHeight());
    }
    
    @Override
    public Presentable getPresentable() {
        Presentable p = super.getPresentable();
        // The superclass presentable wins, and the field set through `setContextReference_xjal` is
        // used only when that is null.
        return p != null ? p : presentable;
    }
    
    @Deprecated
    @MireMexInternalAPI
    public void setContextReference_xjal(Presentable presentable) {
        this.presentable = presentable;
    }
}
