/*
 * Models a spur on one side of a conveyor at a set offset. The spur pairs with one network port
 * and so acts as a merge or split into the conveyor connected there. Pairing through setPairedPort
 * and moving through setOffset both recompute itemEnterOffset, the point on the base conveyor
 * where items join or leave. getTransition lazily builds a hidden straight roller path from the
 * connected conveyor's end to that point, and the angle and outline code read that path. The drawn
 * outline is built on first SVG export from the base conveyor's segments and cached in
 * outlineSegments.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The conveyor spur part.
 *
 * @param <T> the type of agent
 */
public class ConveyorSpur<T extends Agent> extends ConveyorPathPart<T> implements NetworkPort {
    private static final long serialVersionUID = -7932555762950855024L;

    /**
     * Bounds for the connection angle in updateItemEnterOffset: angles closer than π/4 to the
     * conveyor's own heading, or beyond 3π/4, are pulled back to these.
     */
    private final double quarterPi = Math.PI / 4;
    private final double threeQuarterPi = 3 * Math.PI / 4;

    /**
     * Sets the sign of the sideways turns in getXYZ and buildOutline and of the clamped angle in
     * updateItemEnterOffset.
     */
    private boolean onRightSide;
    /**
     * Either paint may be a Color or a Texture; the getters below hand back only the matching kind
     * and null otherwise.
     */
    private Paint lineColor = ColorConstants.markupDefaultConveyorSpurLineColor;
    private Paint fillColor = ColorConstants.markupDefaultConveyorSpurFillColor;
    /**
     * Offset along the base conveyor where items enter or leave through the spur. It equals the
     * spur offset while unconnected, and it is where the transition path ends.
     */
    private double itemEnterOffset;
    /**
     * Built lazily by getTransition, and left null while no conveyor is connected at the paired
     * port.
     */
    private SpurTransition transition = null;

    /**
     * Excluded from default serialization by transient; the pairing is kept symmetric in both
     * ports by setPairedPort.
     */
    @MireMexCustomSerialization
    private transient MarkupPort pairedPort;

    /**
     * Cached closed outline for SVG export, built on first use by buildOutline.
     */
    private List<MarkupSegment> outlineSegments;

    /*package*/ ConveyorSpur(ConveyorPath<? extends T> conveyor) {
        super(conveyor);
    }

    /*package*/ ConveyorSpur(ConveyorPath<? extends T> conveyor, double distance, boolean onRight) {
        // Uses a null draw mode, makes the spur visible and applies the default spur colors.
        this(conveyor, null, true, distance, onRight, 
                ColorConstants.markupDefaultConveyorSpurLineColor, 
                ColorConstants.markupDefaultConveyorSpurFillColor);
    }

    public ConveyorSpur(
            ConveyorPath<? extends T> conveyor,
            ShapeDrawMode drawMode,
            boolean visible,
            double distance,
            boolean onRight,
            Paint lineColor,
            Paint fillColor
    ) {
        super(conveyor, drawMode, visible, distance);

        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.onRightSide = onRight;
    }

    /**
     * Rebuilds transition as a hidden, bidirectional roller conveyor of one straight segment that
     * starts at the base conveyor's max speed. It does nothing when no conveyor is connected, so
     * transition stays null.
     */
    private void buildTransition() {
        ConveyorPath path = getConnectedPath();
        if (path == null)
            return;
        double maxSpeed = conveyor.getMaxSpeed(SpeedUnits.MPS);
        resetTransition();
        MarkupSegmentLine line = createConnectingLine(path);

        transition = new SpurTransition(path);
        transition.setOwner(getSpace());
        transition.setDrawMode(getDrawMode());
        transition.visible = false;
        transition.setMaxSpeed(maxSpeed, SpeedUnits.MPS);
        transition.setInitialSpeed(maxSpeed, SpeedUnits.MPS);
        transition.addSegment(line);
        transition.setType(ConveyorType.CONVEYOR_TYPE_ROLLER);
        transition.setBidirectional(true);
        transition.setNetwork(getNetwork());

        transition.initializeInternal();
    }

    /**
     * Starts at the connected conveyor's start when the paired port is its source, else at its
     * end, and ends at itemEnterOffset on the base conveyor. The end takes the start's z, so the
     * line is level.
     */
    private MarkupSegmentLine createConnectingLine(ConveyorPath connectedConveyor) {
        Position from = (connectedConveyor.getSource() == pairedPort) ? connectedConveyor.getStartPosition() : connectedConveyor.getEndPosition();
        Position to = this.conveyor.getPositionAtOffset(itemEnterOffset, null);
        to.z = from.z;

        return new MarkupSegmentLine(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    @MireMexInternalAPI
    public ConveyorPath<?> getConnectedPath() {
        // Only a ConveyorPortImpl pair can report connections; any other port type, or no pair,
        // counts as unconnected.
        if (pairedPort == null || !(pairedPort instanceof ConveyorPortImpl)) {
            return null;
        }

        List<?> connections = ((ConveyorPortImpl) pairedPort).getConnections();
        if (connections.isEmpty()) {
            return null;
        }
        // Only the first connection is used.
        return (ConveyorPath<?>) connections.get(0);
    }

    /**
     * Determines whether the split/merge part is on the right side of the base Conveyor part, according to its direction.
     * @return true if the split/merge part is on the right side of the conveyor
     */
    public boolean isOnRightSide() {
        return onRightSide;
    }

    public void setOnRightSide(boolean onRight) {
        this.onRightSide = onRight;
    }

    @MireMexInternalLibraryAPI
    public double getItemEnterOffset() {
        return itemEnterOffset;
    }

    @MireMexInternalLibraryAPI
    public double getItemEnterOffset(LengthUnits units) {
        return LengthConversions.toLengthUnits(getItemEnterOffset(), units);
    }

    @MireMexInternalLibraryAPI
    public double getMergeLength() {
        return getTransition().length();
    }

    @MireMexInternalLibraryAPI
    public double getMergeLength(LengthUnits units) {
        return LengthConversions.toLengthUnits(getMergeLength(), units);
    }

    /**
     * Returns angle between the conveyor the split/merge part connects and the initial conveyor.
     * The result is within range [-pi, pi)
     */
    @MireMexInternalLibraryAPI
    public double getConnectionAngle() {
        if (getTransition() == null) {
            return 0.0;
        }

        // The transition line always points from the port toward the base conveyor. For a split, π
        // is added so the angle follows item flow out along the transition.
        double pathAngle = isMerge() ? transition.getStartPosition().rotation : Math.PI + transition.getStartPosition().rotation;
        double conveyorAngle = conveyor.getPositionAtOffset(this.getOffset(), null).rotation;

        // Example: a transition heading of π/2 at a merge, with the conveyor heading 0, gives π/2.
        // A split with the same geometry gives 3π/2, which normalizes to -π/2.
        return normalizeAngle(pathAngle - conveyorAngle);
    }

    @Override
    public void setPairedPort(MarkupPort pair) {
        // Re-pairing with the current port does nothing, which also stops the mutual calls below
        // from looping.
        if (pairedPort == pair)
            return;
        if (pairedPort != null && pair != null)
            warn(Messages.portAlreadyConnected, getFullName(), pairedPort.getFullName());
        // Pairing is fixed once the network is initialized.
        if (network != null && network.isInitialized())
            throw formatError(Messages.networkAlreadyInitialized, getFullName());

        // The field is cleared before the old port is told, so a call back into this method with
        // null returns at the first check.
        if (pairedPort != null) {
            MarkupPort old = pairedPort;
            pairedPort = null;
            old.setPairedPort(null);
        }
        pairedPort = pair;

        // Set before the new port is called, so a call back with this spur returns at the first
        // check.
        if (pairedPort != null) {
            pairedPort.setPairedPort(this);
        }

        // Merge or split status can change with the pairing, so the entry point is recomputed.
        updateItemEnterOffset();
    }

    @MireMexInternalLibraryAPI
    public ConveyorPath<T> getTransition() {
        // Built on demand. While the spur is unconnected this stays null, and every call retries
        // the build.
        if (null == transition) {
            buildTransition();
        }
        return transition;
    }

    private void updateItemEnterOffset() {
        if (!isMerge() && !isSplit()) {
            // not connected: items enter at the spur offset
            itemEnterOffset = getOffset();
            return;
        }


        final double zeroOffset = 0.0;
        double connectionAngle = zeroOffset;
        double portAngle;

        // other is non-null here, because isMerge and isSplit are true only when a path is
        // connected.
        ConveyorPath other = getConnectedPath();
        // portAngle is the direction items travel across the port: the connected conveyor's end
        // heading for a merge, or its start heading turned by π for a split.
        if (isMerge()) {
            portAngle = other.getEndPosition().rotation;
        } else {
            portAngle = Math.PI + other.getStartPosition().rotation;
        }

        double conveyorTangentAngle = conveyor.getPositionAtOffset(getOffset(), null).rotation;
        connectionAngle = normalizeAngle(portAngle - conveyorTangentAngle);
        // The clamp sign comes from the side, not from the original angle. A spur on the right
        // clamps to -π/4 or -3π/4, and one on the left to +π/4 or +3π/4.
        double multiplier = onRightSide ? -1 : 1;
        if (Math.abs(connectionAngle) < quarterPi) {
            // safe limit for too small transition angle
            connectionAngle = multiplier * quarterPi;
        }
        if (Math.abs(connectionAngle) > threeQuarterPi) {
            // safe limit for too sharp transition angle
            connectionAngle = multiplier * threeQuarterPi;
        }

        // Average of the two conveyor widths in meters, which sets how far along the conveyor the
        // crossing spans.
        double averageWidth = 0.5 * (conveyor.getWidth(LengthUnits.METER) + other.getWidth(LengthUnits.METER));

        // The shift along the conveyor is |w / sin a| · cos a, and the clamps keep sin a away from
        // zero. Example: w = 1 m at a = π/2 gives 0. At the clamp a = π/4 it gives 1.414 · 0.707 =
        // 1.0 m forward, and at 3π/4 it gives 1.0 m back.
        double addOffsetMeters = averageWidth / Math.sin(connectionAngle);
        addOffsetMeters = Math.abs(addOffsetMeters);
        addOffsetMeters *= Math.cos(connectionAngle);

        // Offsets are compared with conveyor.length() in pixels, so the meter shift is converted
        // before it is added.
        double newOffset = offset + LengthConversions.toPixels(addOffsetMeters, LengthUnits.METER);
        if (newOffset > conveyor.length() || newOffset < 0) {
            // Contact point of the connected conveyor is outside of conveyor borders:
            // items enter at the nearest conveyor end

            Position conveyorPoint = newOffset < 0 ? conveyor.getStartPosition() : conveyor.getEndPosition();
            Position portPoint = isSplit() ? other.getStartPosition() : other.getEndPosition();
            portAngle = Math.atan2(conveyorPoint.y - portPoint.y, conveyorPoint.x - portPoint.x);

            connectionAngle = normalizeAngle(portAngle - conveyorTangentAngle);
            addOffsetMeters = averageWidth / Math.sin(connectionAngle);
            addOffsetMeters = Math.abs(addOffsetMeters);
            addOffsetMeters *= Math.cos(connectionAngle);
            itemEnterOffset = newOffset < 0 ? zeroOffset : conveyor.length();
        } else {
            itemEnterOffset = offset + LengthConversions.toPixels(addOffsetMeters, LengthUnits.METER);
        }
    }

    /**
     * Brings a difference of two rotations into [-π, π) with at most one 2π shift each way, so it
     * holds for inputs in [-3π, 3π). Example: 3π/2 becomes -π/2, -3π/2 becomes π/2, and π becomes
     * -π.
     */
    private double normalizeAngle(double angle) {
        double newAngle = angle + (angle >= Math.PI ? -2 * Math.PI : 0.0);
        return newAngle + (newAngle < -Math.PI ? 2 * Math.PI : 0.0);
    }

    @Override
    public void setOffset(double offset, LengthUnits units) {
        // The spur's own offset moves its entry point, so itemEnterOffset is recomputed after the
        // base class stores the new offset.
        super.setOffset(offset, units);

        updateItemEnterOffset();
    }

    @Override
    public MarkupPort getPairedPort() {
        return pairedPort;
    }

    @Override
    public Point getXYZ() {
        // The right side turns +π/2 from the conveyor heading and the left side -π/2.
        int mult = onRightSide ? +1 : -1;

        // The point lies on the conveyor edge, half the line width from the center line at the
        // spur offset. Example: center (100, 50), heading 0, line width 20, right side gives angle
        // π/2 and the point (100, 60).
        Position position = getConveyor().getPositionAtOffset(getOffset(), null);
        double angle = position.getRotation() + mult * Math.PI / 2;
        double r = 0.5 * conveyor.getLineWidth();
        double dx = r * Math.cos(angle);
        double dy = r * Math.sin(angle);
        return new Point(position.x + dx, position.y + dy);
    }

    @Override
    public double getNearestPoint(Point to, Point nearest) {
        // Reuses nearest when given, else allocates a new point. The spur counts as the single
        // point from getXYZ, so the result is the 2D distance to it.
        if (nearest != null) {
            nearest.setLocation(getXYZ());
        } else {
            nearest = getXYZ();
        }

        return nearest.distance2D(to);
    }

    @Override
    public Point randomPointInside(Random rnd, Point p) {
        // rnd is not used, because the only point inside the spur is getXYZ.
        if (p != null) {
            p.setLocation(getXYZ());
        } else {
            p = getXYZ();
        }

        return p;
    }

    @Override
    public boolean contains(double x, double y) {
        Point point = getXYZ();
        // Exact equality, so only the getXYZ point itself matches.
        return (point.x == x) && (point.y == y);
    }


    /**
     * Updates line style of this conveyor spur.
     */
    public void setLineColor(Paint color) {
        // An equal paint leaves the STROKE flag untouched; a change sets it so that
        // collectSvgAttributes writes the stroke.
        if (Objects.equals(color, lineColor))
            return;
        lineColor = color;
        addSvgFlags(DefaultStyles.STROKE);
    }

    /**
     * Updates fill style of this conveyor spur.
     */
    public void setFillColor(Paint color) {
        // Same pattern as setLineColor, using the FILL flag.
        if (Objects.equals(color, fillColor))
            return;
        fillColor = color;
        addSvgFlags(DefaultStyles.FILL);
    }

    /**
     * Returns line color of this conveyor spur
     * Returns null if the line is not painted with a color
     * @return Line color of this conveyor spur
     */
    public Color getLineColor() {
        // A Texture or any other non-Color paint yields null here.
        return lineColor instanceof Color ? (Color) lineColor : null;
    }

    /**
     * Returns line texture of this conveyor spur
     * Note that this method can return null if line texture is not set
     * @return Line texture of this conveyor spur
     */
    public Texture getLineTexture() {
        return lineColor instanceof Texture ? (Texture) lineColor : null;
    }

    /**
     * Returns fill color of this conveyor spur
     * Returns null if the fill is not painted with a color
     * @return Fill color of this conveyor spur
     */
    public Color getFillColor() {
        return fillColor instanceof Color ? (Color) fillColor : null;
    }

    /**
     * Returns fill texture of this conveyor spur
     * Note that this method can return null if fill texture is not set
     * @return Fill texture of this conveyor spur
     */
    public Texture getFillTexture() {
        return fillColor instanceof Texture ? (Texture) fillColor : null;
    }

    /**
     * Returns whether the spur acts as a split
     * @return true if the spur acts like Split, not Merge
     */
    @MireMexInternalAPI
    public boolean isSplit() {
        // A split is defined as connected but not merging.
        if (getConnectedPath() == null) {
            return false; // not connected
        }

        return !isMerge();
    }

    @MireMexInternalAPI
    public boolean isMerge() {
        ConveyorPath other = getConnectedPath();
        if (other == null) {
            return false;
        }

        // A bidirectional path running backward swaps its ends, so it feeds the port when the port
        // is its source. Otherwise it feeds the port when the port is its target.
        if (other.isBidirectional() && other.getDirection() == ConveyorDirection.CONVEYOR_BACKWARD) {
            if (other.getSource() == pairedPort) {
                return true;
            } else {
                return false;
            }
        } else {
            if (other.getTarget() == pairedPort) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupConveyorSplitMerge";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);

        // The outline is built once and reused for later exports.
        if (hasSvgFlags(DefaultStyles.SHAPE)) {
            if (outlineSegments == null) {
                buildOutline();
            }

            DefaultStyles.addProperty(names, values, "d", MarkupSegmentOps.toSvgPath(outlineSegments));
            DefaultStyles.addProperty(names, values, "3d-d", MarkupSegmentOps.toSegmentsString(outlineSegments));
            DefaultStyles.addProperty(names, values, "3d-area", MarkupSegmentOps.toSegmentsString(outlineSegments));
            DefaultStyles.addProperty(names, values, "3d-line-width", 1);
            // The 3D height is an eighth of the conveyor line width, and the base sits at the
            // outside level.
            DefaultStyles.addProperty(names, values, "3d-z-height", conveyor.getLineWidth() * 0.125);
            DefaultStyles.addProperty(names, values, "3d-z", getOutsideLevelZ());
        }

        if (hasSvgFlags(DefaultStyles.FILL)) {
            DefaultStyles.addProperty(names, values, "fill", fillColor);
        }

        if (hasSvgFlags(DefaultStyles.STROKE)) {
            DefaultStyles.addProperty(names, values, "stroke", lineColor);
        }
    }

    /**
     * Builds a closed outline from four parts: the base conveyor's edge on the spur side between
     * two offsets, a line out to the far edge, the far edge run back, and a line closing to the
     * start. The far edge is the connected conveyor's port cross-section when the spur is paired,
     * or a parallel strip 1.5 line widths from the center when it is not.
     */
    private void buildOutline() {
        List<MarkupSegment> portSegments = null;

        double mult = onRightSide ? +1 : -1;
        double connectionStart = 0.0, connectionEnd = 0.0;
        // The paired port must be a ConveyorPortImpl with at least one outgoing or incoming path;
        // the first such path gives the port end.
        if (pairedPort != null) {
            ConveyorPortImpl port = (ConveyorPortImpl) pairedPort;
            boolean isOutPort = port.getOutgoingPaths().size() > 0;
            ConveyorPath connectedConveyor = (isOutPort ? port.getOutgoingPaths() : port.getIncomingPaths()).get(0);
            Position pairedPosition = (isOutPort ? connectedConveyor.getStartPosition() : connectedConveyor.getEndPosition());
            // z is made relative to the outside level, matching the 3d-z written with the outline.
            pairedPosition.z -= getOutsideLevelZ();
            double portAngle = pairedPosition.rotation;
            // Mirrors the ±π/2 side turns for an outgoing port, whose start heading points away
            // from the port instead of into it.
            double directionMult = isOutPort ? -1 : 1;
            double startAngle = portAngle - directionMult * mult * Math.PI / 2;
            double endAngle = portAngle + directionMult * mult * Math.PI / 2;

            // The port segment spans the connected conveyor's full line width, centered on its end
            // point.
            double halfPortWidth = connectedConveyor.getLineWidth() / 2;
            double startX = halfPortWidth * Math.cos(startAngle) + pairedPosition.x;
            double startY = halfPortWidth * Math.sin(startAngle) + pairedPosition.y;
            double endX = halfPortWidth * Math.cos(endAngle) + pairedPosition.x;
            double endY = halfPortWidth * Math.sin(endAngle) + pairedPosition.y;

            portSegments = new ArrayList<>();
            portSegments.add(new MarkupSegmentLine(startX, startY, pairedPosition.z, endX, endY, pairedPosition.z));

            // c = -cos(connection angle) trims how far the outline runs each way past the spur
            // offset. Example: width w at angle π/4 gives c = -0.707, so start stays w and end
            // shrinks to 0.293 w. At π/2 both stay w.
            double connectionAngle = -Math.cos(getConnectionAngle());
            double width = connectedConveyor.getLineWidth();

            connectionStart = width - width * (connectionAngle > 0 ? connectionAngle : 0);
            connectionEnd = width - width * (connectionAngle < 0 ? -connectionAngle : 0);
        } else {
            double width = conveyor.getLineWidth();
            connectionEnd = width;
            connectionStart = width;
        }

        double lineWidth = conveyor.getLineWidth();
        // Half the line width places startCurve on the conveyor edge on the spur side.
        double mergeDist = 0.5 * lineWidth;

        double startOffset = getOffset();
        // The edge run covers connectionEnd behind the spur offset and connectionStart ahead of
        // it.
        double subOffset = startOffset - connectionEnd;
        double addOffset = startOffset + connectionStart;

        List<MarkupSegment> bodySegments = new ArrayList<>();
        for (int i = 0; i < conveyor.getSegmentCount(); i++) {
            bodySegments.add(conveyor.getSegment(i));
        }
        List<MarkupSegment> startCurve = MarkupSegmentOps.offsetSegments(bodySegments, mult * mergeDist);
        CircularCurveImpl curve = new CircularCurveImpl(bodySegments);
        // Center-line offsets are mapped onto the shifted edge, whose length differs on curves,
        // before trimming.
        double subCurveOffset = MarkupSegmentOps.offsetFromCurve(subOffset, curve, startCurve);
        double addCurveOffset = MarkupSegmentOps.offsetFromCurve(addOffset, curve, startCurve);
        startCurve = MarkupSegmentOps.trimToRange(startCurve, subCurveOffset, addCurveOffset);

        List<MarkupSegment> endCurve;

        if (pairedPort == null) {
            // Unpaired case: a far edge one line width beyond the near edge, trimmed over the same
            // span.
            endCurve = MarkupSegmentOps.offsetSegments(bodySegments, mult * 1.5 * lineWidth);

            double subEndCurveOffset = MarkupSegmentOps.offsetFromCurve(subOffset, curve, endCurve);
            double addEndCurveOffset = MarkupSegmentOps.offsetFromCurve(addOffset, curve, endCurve);
            endCurve = MarkupSegmentOps.trimToRange(endCurve, subEndCurveOffset, addEndCurveOffset);
            portSegments = endCurve;
        }

        // The closing lines join the far edge's start to the near edge's start, and the near
        // edge's end to the far edge's end.
        MarkupSegmentLine connectionLine1 = MarkupSegmentOps.createLine(portSegments.get(0).getStart(null), startCurve.get(0).getStart(null));
        MarkupSegmentLine connectionLine2 = MarkupSegmentOps.createLine(startCurve.get(startCurve.size() - 1).getEnd(null), portSegments.get(portSegments.size() - 1).getEnd(null));

        List<MarkupSegment> reversedEndPart = MarkupSegmentOps.joinSegments(portSegments);

        // Order of the outline: near edge forward, across, far edge, then across again to close.
        List<MarkupSegment> pathSegments = new ArrayList<>();

        pathSegments.addAll(startCurve);
        MarkupSegmentOps.addIfNotNull(pathSegments, connectionLine2);
        pathSegments.addAll(reversedEndPart);
        MarkupSegmentOps.addIfNotNull(pathSegments, connectionLine1);
        outlineSegments = pathSegments;
    }

    /**
     * Transition path that mirrors the connected conveyor's gap, width and line width, and is
     * named after the spur and the base conveyor.
     */
    private class SpurTransition extends ConveyorPath<T> {
        private static final long serialVersionUID = 462199665696474355L;
        private final ConveyorPath<?> basePath;

        @MireMexInternalAPI
        SpurTransition(ConveyorPath<?> basePath) {
            this.basePath = basePath;
        }

        @Override
        public double getGap(LengthUnits units) {
            return basePath.getGap(units);
        }

        /**
         * Geometry follows basePath, so each setter here throws.
         */
        @Override
        public void setGap(double value, LengthUnits units) {
            throw new UnsupportedOperationException();
        }

        @Override
        public double getWidth(LengthUnits units) {
            return basePath.getWidth(units);
        }

        @Override
        public void setWidth(double value, LengthUnits units) {
            throw new UnsupportedOperationException();
        }

        @Override
        public double getLineWidth() {
            return basePath.getLineWidth();
        }

        @Override
        public void setLineWidth(double value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            return ConveyorSpur.this.getName() + "{" + ConveyorSpur.this.getConveyor().getName() + "}";
        }

        @Override
        public String getFullName() {
            return ConveyorSpur.this.getFullName() + "{" + ConveyorSpur.this.getConveyor().getName() + "}";
        }
    }
}
