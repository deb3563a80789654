/*
 * Models a road laid out along a chain of axis segments, with a lane count for each direction and
 * an optional median strip between the two directions. Setters and addSegment collect
 * configuration before initialization. doInitialize validates it. postInitialize then offsets the
 * axis into per-lane segment lists, computes the total width and creates an incoming and an
 * outgoing connection point for each lane. Other connectable elements reach those points through
 * the connection-point getters. Traffic figures come from a RoadDataSource that can be attached
 * once, lane and median geometry is exported as SVG attributes, and stop lines, parking lots and
 * bus stops are looked up on the road network and cached.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.ReadOnlyIterator;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Road extends AbstractRoadConnectableElement implements Bounded {
    /**
     * Lane counts are fixed before initialization; postInitialize creates exactly this many lane
     * segment lists and connection point pairs for each direction.
     */
    private int forwardLaneCount;
    private int backwardLaneCount;
    /**
     * Median width is held as a length parameter so it can be set in pixels or in LengthUnits;
     * validate rejects a negative value.
     */
    private final LengthParameter medianStrip;
    private Paint medianPaint;
    /**
     * Total road width in pixels, assigned only by postInitialize and 0 until then.
     */
    private double width;
    private List<MarkupSegment> axisSegments;
    /**
     * One segment list per lane, indexed so that index 0 is the lane farthest from the axis, as
     * the reversed fill in postInitialize shows.
     */
    private List<ArrayList<MarkupSegment>> forwardLaneSegments;
    private List<ArrayList<MarkupSegment>> backwardLaneSegments;
    private List<RoadConnectionPoint> forwardIncomingPoints;
    private List<RoadConnectionPoint> backwardOutgoingPoints;
    private List<RoadConnectionPoint> backwardIncomingPoints;
    private List<RoadConnectionPoint> forwardOutgoingPoints;
    /**
     * Maps each connection point to its lane index within its own direction; RoadConnectionPoint
     * defines no equals or hashCode, so lookups match only the exact instances created in
     * createConnectionPoints.
     */
    private Map<RoadConnectionPoint, Integer> laneIndexByPoint;
    @MireMexCustomSerialization
    private transient RoadDataSource dataSource;
    @Deprecated
    private transient Path2D cachedPath;
    @Deprecated
    private transient Map<Path2D, Float> cachedPathWidths;
    @Deprecated
    private transient List<Path2D> cachedPaths;
    /**
     * Lazily filled caches for road-side parts; being transient, they are rebuilt on first access
     * after deserialization.
     */
    private transient List<StopLine> stopLines;
    private transient List<ParkingLot> parkingLots;
    private transient List<BusStop> busStops;
    private static final long serialVersionUID = -1857481195856280351L;
    /**
     * Dash patterns for dashed delimiter lines, first value the dash length and second the gap,
     * picked by addDelimiterLine.
     */
    public static final float[] DOUBLE_DASH = new float[]{10.0F, 5.0F};
    public static final float[] SINGLE_DASH = new float[]{5.0F, 10.0F};

    /**
     * Runs during doInitialize and reports each broken rule through error with its own message, so
     * an empty axis or a negative count or width is caught before postInitialize builds geometry
     * from them.
     */
    private void validate() {
        if (this.axisSegments.size() == 0) {
            this.error("Error while creating road segment: Axis segments count cannot be 0.");
        }

        if (this.forwardLaneCount < 0) {
            this.error("Error while creating road segment: Forward lanes count cannot be negative.");
        }

        if (this.backwardLaneCount < 0) {
            this.error("Error while creating road segment: Backward lanes count cannot be negative.");
        }

        if (!this.medianStrip.isNonNegative()) {
            this.error("Error while creating road segment: Median strip width should not be negative.");
        }

    }

    /**
     * The no-argument form leaves both lane counts at 0 and relies on the setters and addSegment
     * being called before initialization.
     */
    public Road() {
        this.medianStrip = new LengthParameter(0.0D);
        this.medianPaint = Color.green;
        this.axisSegments = new ArrayList();
        this.forwardLaneSegments = new ArrayList();
        this.backwardLaneSegments = new ArrayList();
        this.forwardIncomingPoints = new ArrayList();
        this.backwardOutgoingPoints = new ArrayList();
        this.backwardIncomingPoints = new ArrayList();
        this.forwardOutgoingPoints = new ArrayList();
        this.laneIndexByPoint = new HashMap();
    }

    @Deprecated
    public Road(Agent owner, ShapeDrawMode drawMode, boolean layoutVisible, int forwardLanes, int backwardLanes, double medianStripWidth, Paint medianPaint, MarkupSegment... segments) {
        super(owner, drawMode, layoutVisible);
        this.medianStrip = new LengthParameter(0.0D);
        this.medianPaint = Color.green;
        this.axisSegments = new ArrayList();
        this.forwardLaneSegments = new ArrayList();
        this.backwardLaneSegments = new ArrayList();
        this.forwardIncomingPoints = new ArrayList();
        this.backwardOutgoingPoints = new ArrayList();
        this.backwardIncomingPoints = new ArrayList();
        this.forwardOutgoingPoints = new ArrayList();
        this.laneIndexByPoint = new HashMap();
        this.forwardLaneCount = forwardLanes;
        this.backwardLaneCount = backwardLanes;
        this.medianStrip.setInitialValue(medianStripWidth);
        this.medianPaint = medianPaint;
        // Segments are appended in the order given, and that order sets which end of the road is
        // its begin and which is its end.
        Collections.addAll(this.axisSegments, segments);
    }

    @MireMexInternalAPI
    public void setDataSource(RoadDataSource dataSource) {
        // A null argument is reported before anything is stored. Passing the instance already held
        // does nothing, while a different source after the first is reported as already set, so a
        // road gets at most one source.
        if (dataSource == null) {
            this.formatError(Messages.ARGUMENT_IS_NULL, "dataSource");
        }

        if (dataSource != this.dataSource) {
            if (this.dataSource != null) {
                this.formatError(Messages.DATA_SOURCE_ALREADY_SET, dataSource);
            }

            this.dataSource = dataSource;
        }
    }

    public double averageSpeed(boolean forward, double from, SpeedUnits speedUnits) {
        // Without a data source, every traffic query here returns 0 or an empty list instead of
        // failing.
        return this.dataSource == null ? 0.0D : this.dataSource.averageSpeed(forward, from, speedUnits);
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double averageSpeed(boolean forward, double from) {
        return this.averageSpeed(forward, from, SpeedUnits.MPS);
    }

    public int nCars(boolean forwardDirection) {
        return this.dataSource == null ? 0 : this.dataSource.nCars(forwardDirection);
    }

    /**
     * The lane range and offset are passed to the data source without checks here.
     */
    int queueSize(boolean forwardDirection, int laneFrom, int laneTo, double offset) {
        return this.dataSource == null ? 0 : this.dataSource.queueSize(forwardDirection, laneFrom, laneTo, offset);
    }

    public int nCarsOnLane(boolean forwardDirection, int laneIndex) {
        // The index is checked against the lane count of the requested direction, so with 2
        // forward lanes only 0 and 1 are accepted for forward.
        if (laneIndex < 0 || laneIndex >= this.getLanesCount(forwardDirection)) {
            this.error("laneIndex is out of bounds");
        }

        return this.dataSource == null ? 0 : this.dataSource.nCars(forwardDirection, laneIndex);
    }

    public List<Agent> getCars(boolean forward) {
        return this.dataSource == null ? Collections.emptyList() : this.dataSource.getCars(forward);
    }

    public void setForwardLanesCount(int forwardLaneCount) {
        // Lane counts, median width and segments may change only before initialization, because
        // postInitialize derives lane geometry from them once.
        this.checkNotInitialized();
        this.forwardLaneCount = forwardLaneCount;
    }

    public void setBackwardLanesCount(int backwardLaneCount) {
        this.checkNotInitialized();
        this.backwardLaneCount = backwardLaneCount;
    }

    @Deprecated
    public void setMedianStripWidth(double width) {
        this.checkNotInitialized();
        // Takes the width directly in pixels, where the other overload takes a value in the given
        // LengthUnits.
        this.medianStrip.setPixels(width);
    }

    public void setMedianStripWidth(double width, LengthUnits lengthUnits) {
        this.checkNotInitialized();
        this.medianStrip.setValue(width, lengthUnits);
    }

    public void addSegment(MarkupSegment segment) {
        this.checkNotInitialized();
        this.axisSegments.add(segment);
    }

    public int getSegmentCount() {
        return this.axisSegments.size();
    }

    public MarkupSegment getSegment(int segment) {
        return this.axisSegments.get(segment);
    }

    public Iterator<MarkupSegment> iterator() {
        return new ReadOnlyIterator<>(this.axisSegments.iterator());
    }

    @Override
    void doInitialize() {
        super.doInitialize();
        this.validate();
    }

    @Override
    @MireMexInternalAPI
    public void postInitialize() {
        super.postInitialize();

        // Empty per-lane lists are created first so the offset loops below can fill them by index.
        for(int i = 0; i < this.forwardLaneCount; ++i) {
            this.forwardLaneSegments.add(new ArrayList());
        }

        for(int i = 0; i < this.backwardLaneCount; ++i) {
            this.backwardLaneSegments.add(new ArrayList());
        }

        // Example for a right-hand network with lane width 10, median 4, 2 forward lanes and 1
        // backward lane: width = 10 * 3 + 4 = 34.
        double medianWidth = MarkupSegmentOps.medianWidth(this);
        double laneWidth = this.roadNetwork.getLaneWidth();
        this.width = laneWidth * (this.forwardLaneCount + this.backwardLaneCount) + medianWidth;
        // In left-hand networks every lane offset flips sign, which puts forward lanes on the
        // other side of the axis.
        double factor = this.roadNetwork.getDrivingDirection() == RoadDrivingDirection.ROAD_RIGHT_HAND ? 1.0D : -1.0D;

        int i;
        for(i = 0; i < this.forwardLaneCount; ++i) {
            // A lane centre lies half the median plus half a lane plus i lanes from the axis. With
            // median 4 and lane 10, i = 0 gives 7 and i = 1 gives 17, stored at indices 1 and 0,
            // so the outermost lane ends up first.
            List<MarkupSegment> medianSegments = MarkupSegmentOps.offsetSegments(this.axisSegments, factor * (medianWidth / 2.0D + laneWidth / 2.0D + i * laneWidth));
            this.forwardLaneSegments.get(this.forwardLaneCount - i - 1).addAll(medianSegments);
        }

        for(i = 0; i < this.backwardLaneCount; ++i) {
            // Backward lanes use the mirrored offset, for example -7 for the first. Their offset
            // segments also pass through joinSegments before being stored.
            List<MarkupSegment> medianSegments = MarkupSegmentOps.offsetSegments(this.axisSegments, factor * -(medianWidth / 2.0D + laneWidth / 2.0D + i * laneWidth));
            List<MarkupSegment> joinedSegments = MarkupSegmentOps.joinSegments(medianSegments);
            this.backwardLaneSegments.get(this.backwardLaneCount - i - 1).addAll(joinedSegments);
        }

        // Connection points are built from the filled lane lists, so this has to stay the last
        // step.
        this.createConnectionPoints();
    }

    /**
     * For every lane in both directions, tangentLine is taken at the start of the lane's first
     * segment and at the end of its last segment. Each tangent becomes a point's direction line,
     * and createLaneLine turns it into the point's connection line. Begin points are incoming and
     * end points outgoing, and every point is recorded with its lane index.
     */
    private void createConnectionPoints() {
        RoadConnectionPoint connectionPointBegin;
        RoadConnectionPoint connectionPointEnd;
        int i;
        for(i = 0; i < this.forwardLaneCount; ++i) {
            MarkupSegment beginSegment = this.forwardLaneSegments.get(i).get(0);
            MarkupSegment endSegment = this.forwardLaneSegments.get(i).get(this.forwardLaneSegments.get(i).size() - 1);
            MarkupSegmentLine beginLine = MarkupSegmentOps.tangentLine(beginSegment, true, 2.0D);
            MarkupSegmentLine laneLineBegin = createLaneLine(beginLine, this.roadNetwork.getLaneWidth());
            connectionPointBegin = new RoadConnectionPoint(laneLineBegin, beginLine, this, true);
            this.forwardIncomingPoints.add(connectionPointBegin);
            this.laneIndexByPoint.put(connectionPointBegin, i);
            MarkupSegmentLine endLine = MarkupSegmentOps.tangentLine(endSegment, false, 2.0D);
            MarkupSegmentLine laneLineEnd = createLaneLine(endLine, this.roadNetwork.getLaneWidth());
            connectionPointEnd = new RoadConnectionPoint(laneLineEnd, endLine, this, false);
            this.forwardOutgoingPoints.add(connectionPointEnd);
            this.laneIndexByPoint.put(connectionPointEnd, i);
        }

        for(i = 0; i < this.backwardLaneCount; ++i) {
            MarkupSegment beginSegment = this.backwardLaneSegments.get(i).get(0);
            MarkupSegment endSegment = this.backwardLaneSegments.get(i).get(this.backwardLaneSegments.get(i).size() - 1);
            MarkupSegmentLine beginLine = MarkupSegmentOps.tangentLine(beginSegment, true, 2.0D);
            MarkupSegmentLine laneLineBegin = createLaneLine(beginLine, this.roadNetwork.getLaneWidth());
            connectionPointBegin = new RoadConnectionPoint(laneLineBegin, beginLine, this, true);
            this.backwardIncomingPoints.add(connectionPointBegin);
            this.laneIndexByPoint.put(connectionPointBegin, i);
            MarkupSegmentLine endLine = MarkupSegmentOps.tangentLine(endSegment, false, 2.0D);
            MarkupSegmentLine laneLineEnd = createLaneLine(endLine, this.roadNetwork.getLaneWidth());
            connectionPointEnd = new RoadConnectionPoint(laneLineEnd, endLine, this, false);
            this.backwardOutgoingPoints.add(connectionPointEnd);
            this.laneIndexByPoint.put(connectionPointEnd, i);
        }

    }

    // Builds a line across the lane, perpendicular to the tangent and one lane wide
    private static MarkupSegmentLine createLaneLine(MarkupSegmentLine indentTangent, double laneWidth) {
        Point beginPoint = indentTangent.getStart(new Point());
        Point endPoint = indentTangent.getEnd(new Point());
        double angle = 1.5707963267948966D;
        // Rotating the tangent's end a quarter turn (π/2 radians) about its start gives a line
        // through the start across the lane; the points at plus and minus half a lane width along
        // it bound the lane.
        MarkupSegmentLine centralLine = MarkupSegmentOps.lineBetween(beginPoint, MarkupSegmentOps.rotateAround(endPoint, angle, beginPoint));
        Point point1 = MarkupSegmentOps.pointAtOffset(centralLine, laneWidth / 2.0D);
        Point point2 = MarkupSegmentOps.pointAtOffset(centralLine, -laneWidth / 2.0D);
        return MarkupSegmentOps.lineBetween(point1, point2);
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getWidth() {
        return this.width;
    }

    public double getWidth(LengthUnits lengthUnits) {
        // Converts the pixel width computed in postInitialize into the requested units.
        return LengthConversions.toLengthUnits(this.width, lengthUnits);
    }

    @MireMexInternalLibraryAPI
    public List<RoadConnectionPoint> getIncomingConnectionPoints(PathEndType pathEndType) {
        // Forward lanes are entered at the BEGIN end and backward lanes at the END end. The stored
        // list itself is returned, not a copy, and any other PathEndType is reported and the
        // resulting exception thrown.
        switch(pathEndType) {
            case BEGIN:
                return this.forwardIncomingPoints;
            case END:
                return this.backwardIncomingPoints;
            default:
                throw this.formatError(Messages.UNEXPECTED_ARGUMENT, "type", pathEndType);
        }
    }

    @MireMexInternalLibraryAPI
    public List<RoadConnectionPoint> getOutgoingConnectionPoints(PathEndType pathEndType) {
        // Mirror of the incoming mapping: backward lanes leave at BEGIN and forward lanes at END.
        switch(pathEndType) {
            case BEGIN:
                return this.backwardOutgoingPoints;
            case END:
                return this.forwardOutgoingPoints;
            default:
                throw this.formatError(Messages.UNEXPECTED_ARGUMENT, "type", pathEndType);
        }
    }

    @MireMexInternalLibraryAPI
    public List<RoadConnectionPoint> getBeginConnectionPoints() {
        // Orders the points across the begin end: backward outgoing points by lane index, then
        // forward incoming points in reverse. With 2 forward lanes and 1 backward lane this gives
        // [backward 0, forward 1, forward 0].
        List<RoadConnectionPoint> beginConnectionPoints = new ArrayList();
        beginConnectionPoints.addAll(this.backwardOutgoingPoints);
        List<RoadConnectionPoint> reverted = new ArrayList();
        reverted.addAll(this.forwardIncomingPoints);
        Collections.reverse(reverted);
        beginConnectionPoints.addAll(reverted);
        return beginConnectionPoints;
    }

    @MireMexInternalLibraryAPI
    public List<RoadConnectionPoint> getEndConnectionPoints() {
        // Same scheme at the end: forward outgoing points by index, then backward incoming points
        // in reverse, for example [forward 0, forward 1, backward 0].
        List<RoadConnectionPoint> endConnectionPoints = new ArrayList();
        endConnectionPoints.addAll(this.forwardOutgoingPoints);
        List<RoadConnectionPoint> reverted = new ArrayList();
        reverted.addAll(this.backwardIncomingPoints);
        Collections.reverse(reverted);
        endConnectionPoints.addAll(reverted);
        return endConnectionPoints;
    }

    @MireMexInternalLibraryAPI
    public int getLaneIndex(RoadConnectionPoint point) {
        // Points not created by this road give -1. Indices count within a direction, so a forward
        // point and a backward point can share the same index.
        Integer index = this.laneIndexByPoint.get(point);
        return index != null ? index : -1;
    }

    @MireMexInternalLibraryAPI
    public RoadConnectionPoint getForwardIncomingConnectionPoint(int laneIndex) {
        // An out-of-range index, including any index before postInitialize has filled the list,
        // returns null rather than throwing.
        return laneIndex >= 0 && laneIndex < this.forwardIncomingPoints.size() ? this.forwardIncomingPoints.get(laneIndex) : null;
    }

    @MireMexInternalLibraryAPI
    public boolean isConnectionPointOnForwardDirection(RoadConnectionPoint connectionPoint) {
        // contains relies on equals, which here is identity, so only this road's own forward
        // instances count.
        return this.forwardIncomingPoints.contains(connectionPoint) || this.forwardOutgoingPoints.contains(connectionPoint);
    }

    @MireMexInternalLibraryAPI
    public RoadConnectionPoint getForwardOutgoingConnectionPoint(int laneIndex) {
        return laneIndex >= 0 && laneIndex < this.forwardOutgoingPoints.size() ? this.forwardOutgoingPoints.get(laneIndex) : null;
    }

    @MireMexInternalLibraryAPI
    public RoadConnectionPoint getBackwardIncomingConnectionPoint(int laneIndex) {
        return laneIndex >= 0 && laneIndex < this.backwardIncomingPoints.size() ? this.backwardIncomingPoints.get(laneIndex) : null;
    }

    public void setMedianStripColor(Color color) {
        // Both overloads end in the same Paint field; unlike the lane settings, the median paint
        // has no initialization check and can change at any time.
        this.setMedianStripColor((Paint)color);
    }

    public void setMedianStripColor(Paint color) {
        this.medianPaint = color;
    }

    public Color getMedianStripColor() {
        // Returns null when the median paint is a Texture or any other non-Color Paint;
        // getMedianStripTexture covers the Texture case.
        return this.medianPaint instanceof Color ? (Color)this.medianPaint : null;
    }

    public Texture getMedianStripTexture() {
        return this.medianPaint instanceof Texture ? (Texture)this.medianPaint : null;
    }

    @MireMexInternalLibraryAPI
    public RoadConnectionPoint getBackwardOutgoingConnectionPoint(int laneIndex) {
        return laneIndex >= 0 && laneIndex < this.backwardOutgoingPoints.size() ? this.backwardOutgoingPoints.get(laneIndex) : null;
    }

    public int getForwardLanesCount() {
        return this.forwardLaneCount;
    }

    private int getLanesCount(boolean forward) {
        return forward ? this.getForwardLanesCount() : this.getBackwardLanesCount();
    }

    public int getBackwardLanesCount() {
        return this.backwardLaneCount;
    }

    @MireMexInternalLibraryAPI
    public List<MarkupSegment> getForwardLaneMarkupSegments(int laneIndex) {
        // Index 0 is the lane farthest from the axis; an index outside the lane count throws from
        // List.get.
        return this.forwardLaneSegments.get(laneIndex);
    }

    @MireMexInternalLibraryAPI
    public List<MarkupSegment> getBackwardLaneMarkupSegments(int laneIndex) {
        return this.backwardLaneSegments.get(laneIndex);
    }

    @MireMexInternalLibraryAPI
    public List<MarkupSegment> getAxisMarkupSegments() {
        // Returns the live axis list, not a copy.
        return this.axisSegments;
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getMedianStripWidth() {
        // Resolves the stored length parameter to pixels, passing this road as context.
        return this.medianStrip.getPixels(this);
    }

    public double getMedianStripWidth(LengthUnits lengthUnits) {
        return this.medianStrip.getValue(this, lengthUnits);
    }

    private Map<List<MarkupSegment>, Double> getLaneLayout(boolean forwardDirection) {
        Map<List<MarkupSegment>, Double> result = new HashMap();
        double laneWidth = this.roadNetwork.getLaneWidth();
        double medianWidth = MarkupSegmentOps.medianWidth(this);
        Paint medianPaint = medianWidth != 0.0D ? this.medianPaint : MarkupSegmentOps.directionsDelimitingLinePaint(this.roadNetwork);
        boolean isRightHandDriving = this.roadNetwork.getDrivingDirection() == RoadDrivingDirection.ROAD_RIGHT_HAND;
        int laneCountForward = isRightHandDriving ? this.forwardLaneCount : this.backwardLaneCount;
        int laneCountBackward = isRightHandDriving ? this.backwardLaneCount : this.forwardLaneCount;
        boolean twoRoadWaySeparated = laneCountForward != 0 && laneCountBackward != 0;
        if (twoRoadWaySeparated && (forwardDirection || medianPaint == null && medianWidth != 0.0D)) {
            double forwardWidth = laneWidth * laneCountForward;
            double backwardWidth = laneWidth * laneCountBackward;
            double forwardOffset = (forwardWidth + medianWidth) / 2.0D;
            double backwardOffset = -(backwardWidth + medianWidth) / 2.0D;
            result.put(MarkupSegmentOps.offsetSegments(this.axisSegments, forwardOffset), forwardWidth);
            result.put(MarkupSegmentOps.offsetSegments(this.axisSegments, backwardOffset), backwardWidth);
        } else {
            List<MarkupSegment> laneSegments = this.axisSegments;
            double width = laneWidth * (laneCountForward + laneCountBackward) + medianWidth;
            double laneOffset = (laneCountForward - laneCountBackward) * laneWidth / 2.0D;
            if (laneOffset != 0.0D) {
                laneSegments = MarkupSegmentOps.offsetSegments(this.axisSegments, laneOffset);
            }

            result.put(laneSegments, width);
        }

        return result;
    }

    @Override
    @MireMexInternalLibraryAPI
    public List<RoadConnectionPoint> getConnectionPoints() {
        // Points at the begin end come first, then points at the end end, each in the order built
        // by their own getters.
        List<RoadConnectionPoint> connectionPoints = new ArrayList(2);
        connectionPoints.addAll(this.getBeginConnectionPoints());
        connectionPoints.addAll(this.getEndConnectionPoints());
        return connectionPoints;
    }

    @Override
    @MireMexInternalAPI
    public BoundingRectangle getBoundingRectangle() {
        // Starts from the union of the axis segments' bounds, then grows it by the full road width
        // on every side. An axis spanning x 0 to 100 on a road of width 34 gives x -34 to 134.
        BoundingRectangle r = new BoundingRectangle();
        this.axisSegments.forEach((s) -> {
            r.add(s.getBoundingRectangle());
        });
        double offset = this.width;
        r.add(r.getMinX() - offset, r.getMinY() - offset);
        r.add(r.getMaxX() + offset, r.getMaxY() + offset);
        return r;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupRoad";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);
        // Lane geometry attributes are written only when the MARKUP_DETAILS flag is set; otherwise
        // only the superclass attributes are written.
        if (this.hasSvgFlags(DefaultStyles.MARKUP_DETAILS)) {
            double laneWidth = this.roadNetwork.getLaneWidth();
            double medianStripWidth = MarkupSegmentOps.medianWidth(this);
            // With no median strip, the paint of the line between the two directions is used
            // instead. The median is written only if that paint is non-null and both directions
            // have lanes.
            Paint medianStripColor = medianStripWidth != 0.0D ? this.medianPaint : MarkupSegmentOps.directionsDelimitingLinePaint(this.roadNetwork);
            boolean twoRoadWaySeparated = this.forwardLaneCount != 0 && this.backwardLaneCount != 0 && medianStripColor != null;
            DefaultStyles.addProperty(names, values, "lane-width", SVGUtils.svgNumberFormat(laneWidth));
            DefaultStyles.addProperty(names, values, "lane-color", MarkupSegmentOps.roadBackgroundPaint(this.roadNetwork));

            // Each lane contributes a 2D path and a segment string, in the lane-list order set by
            // postInitialize.
            for (List<MarkupSegment> laneSegment : this.forwardLaneSegments) {
                DefaultStyles.addProperty(names, values, "forward-lane", MarkupSegmentOps.toSvgPath(laneSegment));
                DefaultStyles.addProperty(names, values, "3d-forward-lane", MarkupSegmentOps.toSegmentsString(laneSegment));
            }

            for (List<MarkupSegment> laneSegment : this.backwardLaneSegments) {
                DefaultStyles.addProperty(names, values, "backward-lane", MarkupSegmentOps.toSvgPath(laneSegment));
                DefaultStyles.addProperty(names, values, "3d-backward-lane", MarkupSegmentOps.toSegmentsString(laneSegment));
            }

            DefaultStyles.addProperty(names, values, "lane-delimiter-color", MarkupSegmentOps.lanesDelimitingLinePaint(this.roadNetwork));
            DefaultStyles.addProperty(names, values, "lane-delimiter-width", SVGUtils.svgNumberFormat(MarkupSegmentOps.laneWidthFactor(this.roadNetwork)));
            DefaultStyles.addProperty(names, values, "lane-delimiter-style", this.roadNetwork.getLanesDelimitingLineStyle());
            boolean isRightHandDriving = this.roadNetwork.getDrivingDirection() == RoadDrivingDirection.ROAD_RIGHT_HAND;
            // For left-hand driving the counts are swapped, so the count paired with positive
            // offsets is the number of lanes laid out on that side, matching the sign flip in
            // postInitialize.
            int laneCountForward = isRightHandDriving ? this.forwardLaneCount : this.backwardLaneCount;
            int laneCountBackward = isRightHandDriving ? this.backwardLaneCount : this.forwardLaneCount;

            int i;
            // n lanes on one side need n - 1 delimiters, at half the median plus 1, 2 and more
            // lane widths; 3 lanes with median 4 and lane width 10 give offsets 12 and 22.
            for(i = 0; i < laneCountForward - 1; ++i) {
                List<MarkupSegment> lane = MarkupSegmentOps.offsetSegments(this.axisSegments, medianStripWidth / 2.0D + laneWidth * (i + 1));
                DefaultStyles.addProperty(names, values, "lane-delimiter", MarkupSegmentOps.toSvgPath(lane));
            }

            for(i = 0; i < laneCountBackward - 1; ++i) {
                List<MarkupSegment> laneBackward = MarkupSegmentOps.offsetSegments(this.axisSegments, -(medianStripWidth / 2.0D + laneWidth * (i + 1)));
                DefaultStyles.addProperty(names, values, "lane-delimiter", MarkupSegmentOps.toSvgPath(laneBackward));
            }

            RoadDelimiters delimiters = this.getDelimiters();
            DefaultStyles.addProperty(names, values, "3d-lane-delimiter", MarkupSegmentOps.toSegmentsString(delimiters.laneSegments));
            if (twoRoadWaySeparated) {
                DefaultStyles.addProperty(names, values, "median-color", medianStripColor);
                // With a real strip, its own width and a single line style are used; otherwise the
                // lane delimiter width factor and the network's line style between directions.
                double mw = medianStripWidth > 0.0D ? medianStripWidth : MarkupSegmentOps.laneWidthFactor(this.roadNetwork);
                RoadLineStyle stripStyle = medianStripWidth > 0.0D ? RoadLineStyle.ROAD_LINE_SINGLE : this.roadNetwork.getDirectionsDelimitingLineStyle();
                DefaultStyles.addProperty(names, values, "median-width", SVGUtils.svgNumberFormat(mw));
                DefaultStyles.addProperty(names, values, "median-style", stripStyle);
                DefaultStyles.addProperty(names, values, "median", MarkupSegmentOps.toSvgPath(this.axisSegments));
                DefaultStyles.addProperty(names, values, "3d-median", MarkupSegmentOps.toSegmentsString(delimiters.medianSegments));
            }
        }

    }

    /**
     * When a strip exists, the median geometry is the axis list itself. Without a strip, a line at
     * offset 0 in the network's style between directions is built only if that line has a paint
     * and there are backward lanes; otherwise the list stays empty.
     */
    private RoadDelimiters getDelimiters() {
        List<MarkupSegment> laneSegments = this.getLaneDelimiterSegments();
        List<MarkupSegment> medianSegments = new ArrayList();
        if (MarkupSegmentOps.medianWidth(this) != 0.0D) {
            medianSegments = this.axisSegments;
        } else if (MarkupSegmentOps.directionsDelimitingLinePaint(this.roadNetwork) != null && this.backwardLaneCount != 0) {
            this.addDelimiterLine(medianSegments, this.roadNetwork.getDirectionsDelimitingLineStyle(), 0);
        }

        return new RoadDelimiters(medianSegments, laneSegments);
    }

    private List<MarkupSegment> getLaneDelimiterSegments() {
        ArrayList<MarkupSegment> laneDelimiters = new ArrayList();
        // Without a lane-delimiter paint, no lane delimiter geometry is produced at all.
        if (MarkupSegmentOps.lanesDelimitingLinePaint(this.roadNetwork) != null) {
            boolean isRightHandDriving = this.roadNetwork.getDrivingDirection() == RoadDrivingDirection.ROAD_RIGHT_HAND;
            int laneCountForward = isRightHandDriving ? this.forwardLaneCount : this.backwardLaneCount;
            int laneCountBackward = isRightHandDriving ? this.backwardLaneCount : this.forwardLaneCount;
            // Factor 1 places delimiters on the positive side of the axis and -1 on the negative
            // side.
            this.addLaneDelimiters(laneDelimiters, laneCountForward, 1);
            this.addLaneDelimiters(laneDelimiters, laneCountBackward, -1);
        }

        return laneDelimiters;
    }

    private double getDelimiterWidth(RoadLineStyle style) {
        return MarkupSegmentOps.laneWidthFactor(this.roadNetwork);
    }

    private void addLaneDelimiters(List<MarkupSegment> laneDelimiters, int laneCount, int factor) {
        RoadLineStyle style = this.roadNetwork.getLanesDelimitingLineStyle();

        // Delimiter k lies between lanes k and k + 1, so factors run from 1 to laneCount - 1 with
        // the given sign; a side with 0 or 1 lanes adds none.
        for(int i = 0; i < laneCount - 1; ++i) {
            this.addDelimiterLine(laneDelimiters, style, factor * (i + 1));
        }

    }

    private void addDelimiterLine(List<MarkupSegment> laneDelimiters, RoadLineStyle rightStyle, int factor) {
        double laneWidth = this.roadNetwork.getLaneWidth();
        double medianWidth = MarkupSegmentOps.medianWidth(this);
        double lineWidth = (this.getDelimiterWidth(rightStyle) + this.getDelimiterWidth(rightStyle)) / 2.0D;
        boolean doubleLine = RoadLineStyle.DOUBLE_STYLES.contains(rightStyle);
        boolean dashedLine = RoadLineStyle.DASHED_STYLES.contains(rightStyle);
        // Double styles use a dash of 10 and a gap of 5; single styles a dash of 5 and a gap of
        // 10.
        float[] strokeDashArray = doubleLine ? DOUBLE_DASH : SINGLE_DASH;
        double addDashSize = strokeDashArray[0];
        double spaceDashSize = strokeDashArray[1];
        // The sign of factor picks the side and its size counts lanes out from the median edge.
        // Factor -2 with median 4 and lane width 10 gives -(2 + 20) = -22, and factor 0 gives the
        // axis itself.
        double offset = Math.signum((double)factor) * (medianWidth / 2.0D + laneWidth * Math.abs((double)factor));
        List<MarkupSegment> delimiterLine = MarkupSegmentOps.offsetSegments(this.axisSegments, offset);
        if (dashedLine) {
            delimiterLine = MarkupSegmentOps.dashSegments(delimiterLine, addDashSize, spaceDashSize);
        }

        // A double style becomes two parallel lines, at plus and minus the line width around the
        // centre line, built after any dashing.
        if (doubleLine) {
            List<MarkupSegment> leftShape = MarkupSegmentOps.offsetSegmentsJoined(delimiterLine, -lineWidth, true);
            List<MarkupSegment> rightShape = MarkupSegmentOps.offsetSegmentsJoined(delimiterLine, lineWidth, true);
            laneDelimiters.addAll(leftShape);
            laneDelimiters.addAll(rightShape);
        } else {
            laneDelimiters.addAll(delimiterLine);
        }

    }

    private <T extends AbstractRoadSidePart> List<T> getRoadSideParts(Function<RoadNetwork, List<T>> parts) {
        // Road-side parts are available only after initialization. The network's list is filtered
        // to parts on this exact road and sorted by ascending offset, and the caller gets an
        // unmodifiable list.
        this.checkInitialized();
        return Collections.unmodifiableList(parts.apply(this.roadNetwork).stream().filter((sp) -> {
            return sp.getRoad() == this;
        }).sorted(Comparator.comparingDouble(AbstractRoadPart::getOffset)).collect(Collectors.toList()));
    }

    public List<StopLine> getStopLines() {
        // The first result is cached, so parts added to the network afterwards are not seen
        // through this road.
        if (this.stopLines == null) {
            this.stopLines = this.getRoadSideParts(RoadNetwork::getStopLines);
        }

        return this.stopLines;
    }

    public List<ParkingLot> getParkingLots() {
        if (this.parkingLots == null) {
            this.parkingLots = this.getRoadSideParts(RoadNetwork::getParkingLots);
        }

        return this.parkingLots;
    }

    public List<BusStop> getBusStops() {
        if (this.busStops == null) {
            this.busStops = this.getRoadSideParts(RoadNetwork::getBusStops);
        }

        return this.busStops;
    }

    /**
     * Pairs the median and lane delimiter segment lists built by getDelimiters for the 3D SVG
     * attributes.
     */
    private static class RoadDelimiters {
        private List<MarkupSegment> medianSegments;
        private List<MarkupSegment> laneSegments;

        private RoadDelimiters(List<MarkupSegment> medianSegments, List<MarkupSegment> laneSegments) {
            this.medianSegments = medianSegments;
            this.laneSegments = laneSegments;
        }
    }
}
