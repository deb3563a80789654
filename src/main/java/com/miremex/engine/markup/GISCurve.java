/*
 * Builds a curve step by step: startDrawing stores the start x, y and a zero in offsets, and each
 * lineTo connects a new line segment, sets its end, initializes it and appends it. Point overloads
 * delegate to the coordinate versions.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;

@MireMexInternalAPI
public abstract class GISCurve extends AbstractNetworkCurve<GISMarkupSegment> {
    private static final long serialVersionUID = 4838948544744300141L;

    public void lineTo(double x, double y) {
        checkModifiable();
        GISMarkupSegmentLine seg = new GISMarkupSegmentLine();
        connectSegment(seg);
        seg.setEnd(x, y);
        seg.initialize();
        segments.add(seg);
    }

    public void startDrawing(double x, double y) {
        checkModifiable();
        offsets = new double[3];
        offsets[0] = x;
        offsets[1] = y;
        offsets[2] = 0;
    }

    @Override
    public void startDrawing(Point pt) {
        startDrawing(pt.x, pt.y);
    }

    @Override
    public void lineTo(Point pt) {
        lineTo(pt.x, pt.y);
    }
}
