/*
 * Holds raw SVG markup placed at x, y with rotation. setSVG marks DIRTY_SVG so that
 * collectSVGAttributes sends the markup on the next pass. contains always returns false, so the
 * shape never reports a hit.
 */
package com.miremex.engine.presentation;

import com.miremex.engine.internal.presentation.DefaultStyles;

import java.util.List;

public class ShapeSVG extends Shape {
    
    private static final long serialVersionUID = -454339586574114787L;
    
    String svg;
    
    public ShapeSVG() {
        this(null);
    }

    public ShapeSVG(String svg) {
        this(true, 0.0, 0.0, 0.0, svg);
    }

    public ShapeSVG(boolean visible, double x, double y, double rotation, String svg) {
        // The visible flag is stored as publicAccess.
        publicAccess = visible;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.svg = svg;
    }

    public String getSVG() {
        return svg;
    }
    
    public void setSVG(String svg) {
        this.svg = svg;
        markDirty(DefaultStyles.DIRTY_SVG);
    }

    public void removeSVG() {
        // Clearing goes through setSVG, so the change is marked dirty and a null value is then
        // sent.
        setSVG(null);
    }

    @Override
    public boolean contains(double wx, double wy) {
        return false;
    }

    @Override
    protected String getSVGTag() {
        return "ShapeSVG";
    }

    @Override
    protected void collectSVGAttributes(List<String> attributes, List<String> values, boolean isRun) {
        super.collectSVGAttributes(attributes, values, isRun);
        if (isDirty(DefaultStyles.DIRTY_SVG))
            DefaultStyles.addAttribute(attributes, values, "svg", getSVG());
    }
}
