package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents an area for agent parking.
 * 
 * @see ParkingLotType
 */
public class ParkingLot extends AbstractRoadSidePart {
    /**
     * Space sizes default to 5 m by 2.5 m.
     */
    private static final long serialVersionUID = -5501833494893390820L;
    private ParkingLotType parkingType;
    private int numSpaces;
    private final LengthParameter parkingSpaceLength = new LengthParameter(5, LengthUnits.METER);
    private final LengthParameter parkingSpaceWidth = new LengthParameter(2.5, LengthUnits.METER);

    /**
     * Occupancy queries fall back to an all-free lot while no data source is set.
     */
    @MireMexCustomSerialization
    private transient ParkingLotDataSource dataSource;

    private List<MarkupSegment> areaSegments;
    private List<MarkupSegment> markingSegments;

    /**
     * Creates a new {@link ParkingLot} with default parameters: <ul>
     * <li>{@link #getParkingType()} returning {@link ParkingLotType#PARKING_LOT_PARALLEL},</li>
     * <li>{@link #nSpaces()} returning 5,</li>
     * <li>parking space width of 2.5 meters,</li>
     * <li>parking space length of 5 meters.</li>
     * </ul>
     */
    public ParkingLot() {
        parkingType = ParkingLotType.PARKING_LOT_PARALLEL;
        numSpaces = 5;
    }

    /**
     * Creates a new {@link ParkingLot} with the specified parameters.
     * 
     * @param road the road containing this parking lot
     * @param drawMode the drawing mode for this parking lot
     * @param layoutVisible whether the parking lot is shown
     * @param onForwardSide whether the parking lot lies on the forward side of the road
     * @param offsetInPixels distance from beginning of driving direction to the beginning of parking area, in pixels
     * @param parkingType type of the parking for determining representation characteristics
     * @param nSpaces initial number of spaces in this {@link ParkingLot}
     * @param parkingSpaceWidth the initial width of a parking space, in pixels
     * @param parkingSpaceLength the initial length of a parking space, in pixels
     */
    @Deprecated
    public ParkingLot(Road road, ShapeDrawMode drawMode, boolean layoutVisible, boolean onForwardSide,
                      double offsetInPixels, ParkingLotType parkingType, int nSpaces,
                      double parkingSpaceWidth, double parkingSpaceLength) {
        super(road, drawMode, layoutVisible, onForwardSide, offsetInPixels);
        this.parkingType = parkingType;
        this.numSpaces = nSpaces;
        this.parkingSpaceWidth.setPixels(parkingSpaceWidth);
        this.parkingSpaceLength.setPixels(parkingSpaceLength);
    }

    @MireMexInternalAPI
    public void setDataSource(ParkingLotDataSource source) {
        // A source can be set only once. Passing the same source again is a no-op. Null, or a
        // different source once one is set, is reported as an error.
        if (source == null) {
            formatError(Messages.NULL_PARAMETER, "dataSource");
        }
        if (source == this.dataSource) {
            return;
        }
        if (this.dataSource != null) {
            formatError(Messages.ALREADY_SET, source);
        }

        dataSource = source;
    }

    /**
     * Returns the number of free (i.e. not occupied) parking places.
     * 
     * @return number of free parking spaces
     */
    public int nFree() {
        // With no data source, every space counts as free.
        return dataSource == null ? nSpaces() : dataSource.nFree();
    }

    /**
     * Returns the index (0-based) of a random free parking place.
     * 
     * @return random free place index
     */
    public int randomFreeSpaceIndex() {
        // With no data source, any index in 0..nSpaces()-1 may be picked, since all spaces count
        // as free.
        return dataSource == null ? owner.uniform_discr(nSpaces() - 1) : dataSource.randomFreeSpaceIndex();
    }

    /**
     * Returns a car located on the specified space.
     * 
     * @param i parking space index to check
     * @return agent located on the particular parking space, or <code>null</code> if there is no data source
     */
    public Agent getCarOnSpace(int i) {
        // Without a data source there are no cars, so every index gives null.
        return dataSource == null ? null : dataSource.getCarOnSpace(i);
    }

    /**
     * Returns the number of cars on the parking lot.
     * 
     * @return number of cars on the parking lot
     */
    public int nCars() {
        return dataSource == null ? 0 : dataSource.nCars();
    }

    /**
     * Returns the list of cars currently on the parking lot.
     * 
     * @return list of cars on the parking lot
     */
    public List<Agent> getCars() {
        return dataSource == null ? Collections.<Agent>emptyList() : dataSource.getCars();
    }

    /**
     * Returns the indexes of all free spaces.
     * 
     * @return indexes of all free spaces
     */
    public int[] getFreeSpaceIndexes() {
        // Every space is free without a data source. For example, 3 spaces give {0, 1, 2}.
        if (dataSource == null) {
            int[] res = new int[nSpaces()];
            for (int i = 0; i < res.length; i++) {
                res[i] = i;
            }
            return res;
        }
        return dataSource.getFreeSpaceIndexes();
    }

    @Override
    void doInitialize() {
        super.doInitialize();
        // Parameters are checked only after the base initialization.
        validate2();
    }

    @Override
    @MireMexInternalAPI
    public void postInitialize() {
        super.postInitialize();

        // Calculate areaSegments and markingSegments
        double spaceWidth, spaceLength;
        // spaceLength here is the extent along the road and spaceWidth is the depth away from it.
        // Perpendicular spaces swap the two. With the defaults and 5 spaces, the lot is 25 m long
        // if parallel and 12.5 m if perpendicular, matching getLength().
        switch (parkingType) {
            case PARKING_LOT_PARALLEL:
                spaceWidth = getParkingSpaceWidth();
                spaceLength = getParkingSpaceLength();
                break;
            case PARKING_LOT_PERPENDICULAR:
                spaceWidth = getParkingSpaceLength();
                spaceLength = getParkingSpaceWidth();
                break;
            default:
                throw formatError(Messages.INVALID_PARAMETER_VALUE, "parkingType", parkingType);
        }

        // Only the lanes on this lot's side determine how far from the axis the lot starts.
        int nLanes = onForwardSide ? road.getForwardLanesCount() : road.getBackwardLanesCount();
        double side = onForwardSide ? 1 : -1;
        // This is a sign, not an angle: +1 for the forward side in right-hand traffic. It flips
        // for the backward side and again for left-hand traffic, so offsets go toward this lot's
        // side.
        double normalAngle = side * (roadNetwork.getDrivingDirection() == RoadDrivingDirection.ROAD_RIGHT_HAND
                ? 1 : -1);

        double laneWidth = roadNetwork.getLaneWidth();
        double totalLength = numSpaces * spaceLength;
        double ortSpaceLength = normalAngle * spaceWidth;
        // The lot's near edge lies past all lanes on its side plus half the median. For example,
        // lane width 3.5, 2 lanes and median 1 give 7.5.
        double roadSideOffset = normalAngle * (laneWidth * nLanes + MarkupSegmentOps.medianWidth(road) / 2.);

        List<MarkupSegment> offsetSegments = MarkupSegmentOps.offsetSegments(road.getAxisMarkupSegments(), roadSideOffset);

        CircularCurveImpl circCurve = new CircularCurveImpl(road.getAxisMarkupSegments());
        // alpha is the position along the offset border that lies nearest to the axis point at
        // getOffset().
        double alpha = MarkupSegmentOps.offsetOfNearestPoint(offsetSegments,
                circCurve.getPointAtOffset(MarkupSegmentOps.lengthAlong(circCurve, getOffset()),
                        null));
        // On the backward side the lot extends back along the axis, so its range ends at alpha
        // instead of starting there.
        if (!onForwardSide) {
            alpha -= totalLength;
        }

        List<MarkupSegment> borderSegments = MarkupSegmentOps.trimToRange(offsetSegments, alpha, alpha + totalLength);
        // The far border is the near border shifted by the signed space depth, toward the same
        // side.
        List<MarkupSegment> farBorderSegments = MarkupSegmentOps.joinSegments(MarkupSegmentOps.offsetSegments(borderSegments, ortSpaceLength));
        Position p0 = borderSegments.get(0).getStart(null);
        Position pLast = borderSegments.get(borderSegments.size() - 1).getEnd(null);
        Position p0Far = farBorderSegments.get(0).getStart(null);
        Position pLastFar = farBorderSegments.get(farBorderSegments.size() - 1).getEnd(null);
        // The corner points of both borders give the two lines that close the area outline.
        MarkupSegmentLine closingLine1 = MarkupSegmentOps.createLine(pLastFar, p0);
        MarkupSegmentLine closingLine2 = MarkupSegmentOps.createLine(pLast, p0Far);

        areaSegments = new ArrayList<MarkupSegment>();
        markingSegments = new ArrayList<MarkupSegment>();

        // The order is near border, connecting line, far border, connecting line back to p0.
        areaSegments.addAll(borderSegments);
        MarkupSegmentOps.addIfNotNull(areaSegments, closingLine2);
        areaSegments.addAll(farBorderSegments);
        MarkupSegmentOps.addIfNotNull(areaSegments, closingLine1);

        CircularCurveImpl circBorderCurve = new CircularCurveImpl(borderSegments);
        // Only inner dividers are drawn: 5 spaces give 4 lines at 1, 2, 3 and 4 space lengths. The
        // near border is added afterwards, while the ends and the far border are left unmarked.
        for (int i = 1; i < numSpaces; i++) {
            Position pos = circBorderCurve.getPositionAtOffset(MarkupSegmentOps.lengthAlong(circBorderCurve, i * spaceLength), null);
            Point p1 = pos.clone(null);
            Point p2 = pos.clone(null);
            // Dividers run perpendicular to the local border direction. The signed ortSpaceLength
            // makes them reach the far border.
            double angle = pos.rotation + Math.PI / 2;
            p2.x = p1.x + ortSpaceLength * Math.cos(angle);
            p2.y = p1.y + ortSpaceLength * Math.sin(angle);

            MarkupSegmentOps.addIfNotNull(markingSegments, MarkupSegmentOps.createLine(p1, p2));
        }
        markingSegments.addAll(borderSegments);
    }

    /**
     * Returns the type of this parking lot.
     * 
     * @return type of this parking lot
     */
    public ParkingLotType getParkingType() {
        return parkingType;
    }

    /**
     * Sets the new {@link ParkingLotType}.
     * 
     * @param type new parking type
     */
    public void setParkingType(ParkingLotType type) {
        // Changes are allowed only while checkNotInitialized() permits them. The markup segments are
        // not rebuilt here.
        checkNotInitialized();
        parkingType = type;
    }

    /**
     * Returns the number of parking places (i.e. places which car can occupy) in this {@link ParkingLot}.
     * 
     * @return number of parking places
     */
    public int nSpaces() {
        return numSpaces;
    }

    /**
     * Sets a new value for the number of parking places in this {@link ParkingLot}.
     * 
     * @param nSpaces new number of parking places
     */
    public void setNSpaces(int nSpaces) {
        checkNotInitialized();
        numSpaces = nSpaces;
    }

    /**
     * Returns the length of a parking space, in pixels.
     * 
     * @return length of parking location in pixels
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getParkingSpaceLength() {
        return parkingSpaceLength.getValue(this);
    }

    /**
     * Returns the length of a parking space, in specified units.
     * 
     * @param units units of measurement to apply
     * @return length of parking location in specified units
     */
    public double getParkingSpaceLength(LengthUnits units) {
        return parkingSpaceLength.getValue(this, units);
    }

    /**
     * Sets a new value for the length of a parking space.
     * 
     * @param length new length of parking location
     * @deprecated use {@link #setParkingSpaceLength(double, LengthUnits)} instead
     */
    @Deprecated
    public void setParkingSpaceLength(double length) {
        checkNotInitialized();
        parkingSpaceLength.setPixels(length);
    }

    /**
     * Sets a new value for the length of a parking space, in specified units.
     * 
     * @param length new length of parking location
     * @param units units measurement to apply
     */
    public void setParkingSpaceLength(double length, LengthUnits units) {
        checkNotInitialized();
        parkingSpaceLength.setValue(length, units);
    }

    /**
     * Returns the width of a parking space, in pixels.
     * 
     * @return width of parking location in pixels
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getParkingSpaceWidth() {
        return parkingSpaceWidth.getValue(this);
    }

    /**
     * Returns the width of a parking space, in specified units.
     * 
     * @param units units of measurement to apply
     * @return width of parking location in specified units
     */
    public double getParkingSpaceWidth(LengthUnits units) {
        return parkingSpaceWidth.getValue(this, units);
    }

    /**
     * Sets a new value for the width of a parking space.
     * 
     * @param width new width of parking location
     * @deprecated use {@link #setParkingSpaceWidth(double, LengthUnits)} instead
     */
    @Deprecated
    public void setParkingSpaceWidth(double width) {
        checkNotInitialized();
        parkingSpaceWidth.setPixels(width);
    }

    /**
     * Sets a new width of parking location, in specified units.
     * 
     * @param width new width of parking location
     * @param units units of measurement
     */
    public void setParkingSpaceWidth(double width, LengthUnits units) {
        checkNotInitialized();
        parkingSpaceWidth.setValue(width, units);
    }

    @MireMexInternalLibraryAPI
    @Override
    public double getLength() {
        // This must match totalLength in postInitialize: the space length for parallel lots, the
        // space width for perpendicular ones.
        switch (parkingType) {
            case PARKING_LOT_PARALLEL:
                return getParkingSpaceLength() * nSpaces();
            case PARKING_LOT_PERPENDICULAR:
                return getParkingSpaceWidth() * nSpaces();
            default:
                throw formatError(Messages.INVALID_PARAMETER_VALUE, "parkingType", parkingType);
        }
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupParkingLot";
    }

    @Override
    protected void collectSvgAttributes(List<String> attr, List<String> values) {
        super.collectSvgAttributes(attr, values);
        // The detailed attributes use the segments built in postInitialize(), so that must run
        // before they are written.
        if (!hasSvgFlags(DefaultStyles.DETAILED_MARKUP)) {
            return;
        }
        DefaultStyles.addAttribute(attr, values, "fill", MarkupSegmentOps.roadBackgroundPaint(roadNetwork));
        DefaultStyles.addAttribute(attr, values, "area", MarkupSegmentOps.toSvgPath(areaSegments));
        DefaultStyles.addAttribute(attr, values, "stroke", MarkupSegmentOps.lanesDelimitingLinePaint(roadNetwork));
        DefaultStyles.addAttribute(attr, values, "stroke-width", MarkupSegmentOps.laneWidthFactor(roadNetwork));
        DefaultStyles.addAttribute(attr, values, "marking", MarkupSegmentOps.toSvgPathString(markingSegments, false));
        DefaultStyles.addAttribute(attr, values, "3d-area", MarkupSegmentOps.to3dPath(areaSegments));
        DefaultStyles.addAttribute(attr, values, "3d-marking", MarkupSegmentOps.to3dPath(markingSegments));
    }

    private void validate2() {
        if (!parkingSpaceWidth.isSet()) {
            formatError(Messages.INVALID_PARAMETER_VALUE, "parkingSpaceWidth", parkingSpaceWidth);
        }
        if (!parkingSpaceLength.isSet()) {
            formatError(Messages.INVALID_PARAMETER_VALUE, "parkingSpaceLength", parkingSpaceLength);
        }
        // Zero spaces are rejected as well as negative counts.
        if (numSpaces <= 0) {
            formatError(Messages.INVALID_PARAMETER_VALUE, "nSpaces", numSpaces);
        }
        // A null type would also fail in the switch statements of postInitialize() and
        // getLength().
        if (parkingType == null) {
            formatError(Messages.NULL_PARAMETER, "parkingType");
        }
    }
}
