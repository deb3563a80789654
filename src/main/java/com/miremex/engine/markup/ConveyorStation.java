/*
 * Models a station covering a stretch of a conveyor that ends at the station offset and reaches
 * its length back toward the conveyor start. The length is stored in meters and converted on each
 * get and set. setLength drops the cached outline, so collectSvgAttributes rebuilds it from the
 * conveyor's segments on the next export. As a shape, the station reports no hit area.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class ConveyorStation<T extends Agent> extends ConveyorPathPart<T> {

    private static final long serialVersionUID = 9029088080410190179L;

    /**
     * Stored in meters, whatever units the caller uses.
     */
    private double length;
    /**
     * Cached outline, null until the first export or after a length change.
     */
    private List<MarkupSegment> segments;

    public ConveyorStation(ConveyorPath<? extends T> conveyor) {
        super(conveyor);
    }

    public ConveyorStation(
            ConveyorPath<? extends T> conveyor,
            double position,
            double length) {
    this(conveyor, ShapeDrawMode.SHAPE_DRAW_2D3D, true, position, length);
    }

    public ConveyorStation(
            ConveyorPath<? extends T> conveyor,
            ShapeDrawMode drawMode,
            boolean visible,
            double position,
            double length
    ) {
        super(conveyor, drawMode, visible, position);
        this.length = length;
    }

    @Override
    public void setNetwork(ConveyorNetwork network) {
        // Stores the network directly in the inherited field.
        this.network = network;
    }

    public double getLength(LengthUnits units) {
        return LengthUnits.METER.convertTo(length, units);
    }

    public void setLength(double value, LengthUnits units) {
        invalidateShape();
        // The outline built for the old length is dropped, so it is built anew.
        segments = null;
        this.length = units.convertTo(value, LengthUnits.METER);
    }

    /**
     * The station has no pickable area: distance 0, no random point, and contains always false.
     */
    @Override
    public double getNearestPoint(Point to, Point nearest) {
        return 0;
    }

    @Override
    public Point randomPointInside(Random rnd, Point p) {
        return null;
    }

    @Override
    public boolean contains(double x, double y) {
        return false;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupConveyorStation";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);

        if (hasSvgFlags(DefaultStyles.SHAPE)) {
            if (segments == null) {
                buildOutline();
            }

            DefaultStyles.addProperty(names, values, "d", MarkupSegmentOps.toSvgPath(segments));
            DefaultStyles.addProperty(names, values, "3d-d", MarkupSegmentOps.toSegmentsString(segments));
            DefaultStyles.addProperty(names, values, "3d-area", MarkupSegmentOps.toSegmentsString(segments));
            DefaultStyles.addProperty(names, values, "3d-z", conveyor.getOutsideLevelZ());
        }
    }

    private void buildOutline() {
        // Both edges sit 0.8 line width from the center line, so the outline is 1.6 line widths
        // across.
        double mergeDist = 0.8 * conveyor.getLineWidth();
        
        double len = LengthConversions.toPixels(length, LengthUnits.METER);
        double subOffset = getOffset();
        // The stretch runs backward. With offset 300 and a length of 100 pixels, it covers offsets
        // 200 to 300.
        double addOffset = subOffset - len;

        List<MarkupSegment> bodySegments = new ArrayList<>();
        for (int i = 0; i < conveyor.getSegmentCount(); i++) {
            bodySegments.add(conveyor.getSegment(i));
        }

        List<MarkupSegment> rightCurve = MarkupSegmentOps.offsetSegments(bodySegments, mergeDist);
        List<MarkupSegment> leftCurve = MarkupSegmentOps.offsetSegments(bodySegments, -mergeDist);

        CircularCurveImpl curve = new CircularCurveImpl(bodySegments);

        double subCurveOffsetRight = projectOntoSegments(subOffset, curve, rightCurve);
        double addCurveOffsetRight = projectOntoSegments(addOffset, curve, rightCurve);

        double subCurveOffsetLeft = projectOntoSegments(subOffset, curve, leftCurve);
        double addCurveOffsetLeft = projectOntoSegments(addOffset, curve, leftCurve);

        // trimToRange takes the lower offset first, so add comes before sub.
        rightCurve = MarkupSegmentOps.trimToRange(rightCurve, addCurveOffsetRight, subCurveOffsetRight);
        leftCurve = MarkupSegmentOps.trimToRange(leftCurve, addCurveOffsetLeft, subCurveOffsetLeft);
        // The cross lines join the left start to the right start and the right end to the left
        // end, closing the shape.
        MarkupSegmentLine connectionLine1 = MarkupSegmentOps.createLine(leftCurve.get(0).getStart(null), rightCurve.get(0).getStart(null));
        MarkupSegmentLine connectionLine2 = MarkupSegmentOps.createLine(rightCurve.get(rightCurve.size() - 1).getEnd(null), leftCurve.get(leftCurve.size() - 1).getEnd(null));

        List<MarkupSegment> reversedLeftCurve = MarkupSegmentOps.joinSegments(leftCurve);

        List<MarkupSegment> pathSegments = new ArrayList<>();

        pathSegments.addAll(rightCurve);
        MarkupSegmentOps.addIfNotNull(pathSegments, connectionLine2);
        pathSegments.addAll(reversedLeftCurve);
        MarkupSegmentOps.addIfNotNull(pathSegments, connectionLine1);

        segments = pathSegments;
    }

    /**
     * Maps a center-line offset to an offset on an edge curve by taking the center-line point for
     * that offset and finding the nearest point on the edge.
     */
    private double projectOntoSegments(double offset, CircularCurveImpl curve, List<MarkupSegment> segments) {
        return MarkupSegmentOps.offsetOfNearestPoint(segments,
                curve.getPointAtOffset(MarkupSegmentOps.lengthAlong(curve, offset), null));
    }
}
