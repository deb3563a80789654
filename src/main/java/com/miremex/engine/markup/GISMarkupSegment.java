package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.elements.GISMarkupSegmentDescriptor;
import com.miremex.engine.elements.GISMarkupSegmentLineDescriptor;

/**
 * Segments for constructing {@link ComplexMarkupElement}s that can be rendered geographically.
 * <p>To use them, create a {@link ComplexMarkupElement} and add the segments to it.
 *
 */
public abstract class GISMarkupSegment extends AbstractMarkupSegment {

    private static final long serialVersionUID = -6867202907922458019L;

    /**
     * X fields hold latitude and Y fields hold longitude, as the constructors assign them.
     */
    double startX;
    double startY;
    double endX;
    double endY;

    boolean rotateAlongPath;

    /**
     * Creates a geographic markup segment with unset endpoints.
     */
    GISMarkupSegment() {}

    /**
     * Constructs a new GIS markup segment by setting its endpoints.
     * @param startLat - start of the segment, latitude
     * @param startLon - start of the segment, longitude
     * @param endLat - end of the segment, latitude
     * @param endLon - end of the segment, longitude
     * @see ComplexMarkupElement
     */
    GISMarkupSegment(double startLat, double startLon, double endLat, double endLon) {
        startX = startLat;
        startY = startLon;
        endX = endLat;
        endY = endLon;
    }

    GISMarkupSegment(double startLat, double startLon, double endLat, double endLon, boolean rotateAlongPath) {
        startX = startLat;
        startY = startLon;
        endX = endLat;
        endY = endLon;

        this.rotateAlongPath = rotateAlongPath;
    }

    @Override
    public final void setStartNextTo(IMarkupSegment previous) {
        // previous must be a GISMarkupSegment or this cast throws. Copying its end makes
        // consecutive segments join without a gap.
        final GISMarkupSegment mPrevious = (GISMarkupSegment)previous;
        setStart(mPrevious.endX, mPrevious.endY);
    }

    /**
     * Sets the start of this geographic markup segment.
     *
     * @param newX - new start x-coordinate, latitude
     * @param newY - new start y-coordinate, longitude
     *
     * @see ComplexMarkupElement
     */
    public final void setStart(double newX, double newY) {
        // Endpoints can change only before initialization.
        checkNotInitialized();
        startX = newX;
        startY = newY;
    }

    /**
     * Sets the end of this geographic markup segment.
     *
     * @param newX - new end x-coordinate, latitude
     * @param newY - new end y-coordinate, longitude
     *
     * @see ComplexMarkupElement
     */
    public final void setEnd(double newX, double newY) {
        checkNotInitialized();
        endX = newX;
        endY = newY;
    }

    @Override
    public void setStart(Point p) {
        setStart(p.x, p.y);
    }

    @Override
    public void setEnd(Point p) {
        setEnd(p.x, p.y);
    }

    /**
     * Returns the length of this markup segment, in meters.
     *
     * @return length of this markup segment, in meters
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    @Override
    public double length() {
        // Overridden so that the value is offered in meters.
        return super.length();
    }

    @MireMexInternalAPI
    static GISMarkupSegment fromDescriptor(GISMarkupSegmentDescriptor descriptor) {
        // Only line descriptors are supported; any other descriptor throws. The descriptor's
        // length is passed on, so the segment may be scaled against its GIS distance.
        if (descriptor instanceof GISMarkupSegmentLineDescriptor) {
            return new GISMarkupSegmentLine(descriptor.sLat, descriptor.sLon, descriptor.eLat, descriptor.eLon, descriptor.length);
        }
        else {
            throw new IllegalArgumentException("Internal error: unsupported descriptor: " + descriptor);
        }
    }
}
