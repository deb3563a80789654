/*
 * Builds a 3D shaft shape for one level from an elevator, copying its draw mode, visibility,
 * position, rotation and colors, and converting its meter sizes to pixels through the level
 * owner's scale. Each setter returns early on an unchanged value and otherwise marks one style
 * flag dirty. collectSVGAttributes then writes only the attribute groups whose flags are dirty.
 * Cabin visibility and cabin z are read from the elevator on every call. contains and
 * getBoundingRectangle share the stored position, size and rotation.
 */
package com.miremex.engine.markup;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.Shape3D;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Paint;
import java.util.List;
import java.util.Objects;

@MireMexInternalAPI
public class ElevatorShaft extends Shape3D implements Bounded {
    private static final long serialVersionUID = 1L;
    
    /**
     * Read again at each attribute collection for the draw-shaft flag, the current level and the
     * cabin z, so the shape follows the elevator after construction.
     */
    @MireMexCustomSerialization
    private transient Elevator<?> elevator;
    
    /**
     * Pixel sizes along the shaft's own axes; the constructor always replaces these defaults with
     * the elevator's converted sizes.
     */
    private double width = 2, depth = 2;

    private double zHeight = 3;
    
    private double lineWidth = 1;

    /**
     * Kept no larger than zHeight by setZHeight.
     */
    private double cabinHeight = 3;

    private Paint lineColor = UtilitiesColor.markupDefaultPedestrian;

    private Paint platformColor = UtilitiesColor.markupDefaultPedestrian;

    private boolean frontDoorOpen = false;

    private boolean rearDoorOpen = false;
    
    
    public ElevatorShaft(Elevator<?> elevator, Level level) {
        setDrawMode(elevator.getDrawMode());
        setVisible(elevator.isVisible());
        setPublic_xjal(elevator.isPublic());
        setLevel(level);
        this.elevator = elevator;
        x = elevator.getX();
        y = elevator.getY();
        rotation = elevator.getRotation();
        // Sizes are asked for in meters and converted with the scale of the level's owner, so
        // width, depth and heights are pixels.
        width = level.getOwner().getScale().toPixels(elevator.getWidth(AgentConstants.METER),
                AgentConstants.METER);
        depth = level.getOwner().getScale().toPixels(elevator.getDepth(AgentConstants.METER),
                AgentConstants.METER);
        zHeight = level.getOwner().getScale().toPixels(elevator.getCabinHeight(AgentConstants.METER),
                AgentConstants.METER);
        // The cabin starts as tall as the shaft.
        cabinHeight = zHeight;
        lineWidth = elevator.getLineWidth();
        lineColor = elevator.getLinePaint();
        platformColor = elevator.getFillPaint();
        // Exact 1 and 0 for zero rotation let contains skip the rotation step by testing
        // cosRotation against 1.
        if (rotation != 0) {
            cosRotation = Math.cos(rotation);
            sinRotation = Math.sin(rotation);
        } else {
            cosRotation = 1;
            sinRotation = 0;
        }
    }

    /**
     * Sets z-height of this shape.
     */
    public void setZHeight(double zHeight) {
        if (zHeight == this.zHeight) {
            return;
        }
        markDirty(DefaultStyles.DIMENSIONS);
        this.zHeight = zHeight;
        // Only shrinks the cabin: with cabinHeight 3, setZHeight(2) gives 2, and a later
        // setZHeight(4) leaves it at 2.
        this.cabinHeight = Math.min(cabinHeight, zHeight);
    }

    /**
     * Sets lines color of this shape
     */
    public void setLineColor(Paint color) {
        if (Objects.equals(color, lineColor)) {
            return;
        }
        markDirty(DefaultStyles.LINE_COLOR);
        this.lineColor = color;
    }

    /**
     * Sets the platform color of the shaft.
     */
    public void setPlatformColor(Paint color) {
        if (Objects.equals(color, this.platformColor)) {
            return;
        }
        markDirty(DefaultStyles.PLATFORM_COLOR);
        this.platformColor = color;
    }

    /**
     * Shows or hides front opening of the shaft.
     * @see #setRearDoorOpen(boolean)
     */
    public void setFrontDoorOpen(boolean open) {
        if (open == frontDoorOpen) {
            return;
        }
        // Both door setters mark the same flag, so both door attributes are written together
        // whenever either one changes.
        markDirty(DefaultStyles.DOOR_STATE);
        this.frontDoorOpen = open;
    }

    /**
     * Shows or hides opening in the rear wall of the shaft.
     * @see #setFrontDoorOpen(boolean)  
     */
    public void setRearDoorOpen(boolean open) {
        if (open == rearDoorOpen) {
            return;
        }
        markDirty(DefaultStyles.DOOR_STATE);
        this.rearDoorOpen = open;
    }

    /**
     * Final, so they are fixed by the constructor for the rotation it copied.
     */
    private final double cosRotation, sinRotation;
    
    @Override
    public boolean contains(double xp, double yp) {
        xp = xp - x;
        yp = yp - y;
        // rotate the point into the shaft's own coordinates
        if (cosRotation != 1) {
            // Rotates by minus the shaft rotation: with rotation pi/2 (cos 0, sin 1), an offset of
            // (0, 1) becomes (1, 0) in shaft coordinates.
            double xt = xp * cosRotation + yp * sinRotation;
            yp = yp * cosRotation - xp * sinRotation;
            xp = xt;
        }        
        return DefaultStyles.isInsideRectangle(xp, yp, width, depth);
    }
    
    @Override
    public @MireMexInternalAPI BoundingRectangle getBoundingRectangle() {
        Point[] pts = new Point[4];
        // Corners of a width-by-depth box centered on (x, y), rotated about that center: width 2,
        // depth 2 at (10, 10) gives (9,9), (11,9), (11,11), (9,11) before rotation.
        double hw = width * 0.5, hd = depth * 0.5;
        double y1 = y - hd, y2 = y + hd;
        double x1 = x - hw, x2 = x + hw;
        pts[0] = new Point(x1, y1);
        pts[1] = new Point(x2, y1);
        pts[2] = new Point(x2, y2);
        pts[3] = new Point(x1, y2);

        EngineUtilities.rotatePoints(x, y, pts, rotation);
        return new BoundingRectangle(pts);
    }

    @Override
    protected String getSVGTag() {
        return "MarkupElevatorShaft";
    }

    @Override
    protected void collectSVGAttributes(List<String> names, List<String> values, boolean reset) {
        super.collectSVGAttributes(names, values, reset);
        if (isDirty(DefaultStyles.LINE_WIDTH)) {
            DefaultStyles.addAttribute(names, values, "stroke-width", lineWidth);
        }
        if (isDirty(DefaultStyles.DIMENSIONS)) {
            DefaultStyles.addAttribute(names, values, "width", width);
            DefaultStyles.addAttribute(names, values, "height", depth);
        }
        if (isDirty(DefaultStyles.DOOR_STATE)) {
            DefaultStyles.addAttribute(names, values, "frontDoorOpen", frontDoorOpen);
            DefaultStyles.addAttribute(names, values, "rearDoorOpen", rearDoorOpen);
        }
        if (isDirty(DefaultStyles.LINE_COLOR)) {
            DefaultStyles.addAttribute(names, values, "stroke", lineColor);
        }
        if (isDirty(DefaultStyles.PLATFORM_COLOR)) {
            DefaultStyles.addAttribute(names, values, "platform-color", platformColor);
        }
        // The same dimensions flag also gates the shaft visibility and the heights, so any of them
        // is written along with the size.
        if (isDirty(DefaultStyles.DIMENSIONS)) {
            DefaultStyles.addAttribute(names, values, "shaft-visible", elevator.isDrawShaft());
            DefaultStyles.addAttribute(names, values, "3d-z-height", zHeight);
            DefaultStyles.addAttribute(names, values, "cabin-height", cabinHeight);
        }
        // Checked on every call and not gated by a flag, because the cabin moves between levels
        // without any setter here being called.
        if (elevator.getCurrentLevel() == getLevel()) {
            DefaultStyles.addAttribute(names, values, "cabin-visible", true);
            DefaultStyles.addAttribute(names, values, "3d-cabin-z", elevator.getCabinZ());
        } else {
            DefaultStyles.addAttribute(names, values, "cabin-visible", false);
        }
    }

    public Elevator<?> getElevator() {
        return elevator;
    }
}
