package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.rail.IRailLibraryDataSourceFactory;
import com.miremex.engine.markup.rail.SwitchDataSource;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Switch markup element.
 */
public class RailwaySwitch extends AbstractRailwayMarkup {
    private static final long serialVersionUID = 3490247508785288178L;

    private static final double DISTANCE_TOLERANCE = 1E-3;
    private static final double POINT_TOLERANCE_SQ = 1E-6;

    private static final double ANGLE_TOLERANCE = 1E-5;

    private double originX;
    private double originY;
    private double originZ;
    private double radius = 1;
    private int toggleCount;
    private Color selectionColor = UtilitiesColor.markupDefaultSwitchPath;
    private Paint color = UtilitiesColor.markupDefaultSwitch;

    @MireMexCustomSerialization
    private transient SwitchDataSource dataSource;

    private List<SwitchState> states = new ArrayList<>();
    @MireMexCustomSerialization
    private transient SwitchState currentState;
    @MireMexCustomSerialization
    private transient List<RailwayTrack> tracks = new ArrayList<>();
    @MireMexCustomSerialization
    private transient IRailwaySwitchType switchType = IRailwaySwitchType.createAllToAll();

    public RailwaySwitch() {
        dataSource = (SwitchDataSource) IRailLibraryDataSourceFactory.create(this, true);
    }

    @Deprecated
    public RailwaySwitch(Agent owner, ShapeDrawMode drawMode, boolean visible) {
        super(owner, drawMode, visible);
        dataSource = (SwitchDataSource) IRailLibraryDataSourceFactory.create(this, true);
    }

    @MireMexInternalCodegenAPI
    public RailwaySwitch(Agent owner, ShapeDrawMode drawMode, boolean visible,
                         double radius, Color selectionColor, Paint color, IRailwaySwitchType switchType, RailwayTrack... tracks) {
        super(owner, drawMode, visible);
        this.radius = radius;
        this.color = color;
        this.selectionColor = selectionColor;
        setTracks(tracks);
        setType(switchType);
        dataSource = (SwitchDataSource) IRailLibraryDataSourceFactory.create(this, true);
    }

    @MireMexInternalAPI
    @Deprecated
    public RailwaySwitch(Agent owner, ShapeDrawMode drawMode, boolean visible, double radius, Color selectionColor, Paint color, RailwayTrack mainTrack, RailwayTrack... alternativeTracks) {
        this(owner, drawMode, visible, radius, selectionColor, color, IRailwaySwitchType.createAllToAll(), prependTrack(mainTrack, alternativeTracks));
    }

    /**
     * This builds [track, alternativeTracks...] so the main track ends up at index 0.
     */
    private static RailwayTrack[] prependTrack(RailwayTrack track, RailwayTrack[] alternativeTracks) {
        RailwayTrack[] result = new RailwayTrack[alternativeTracks.length + 1];
        Arrays.setAll(result, i -> i == 0 ? track : alternativeTracks[i - 1]);
        return result;
    }

    @MireMexInternalAPI
    public SwitchDataSource getDataSource() {
        return dataSource;
    }

    @Override
    void resetColorsToRed() {
        setColor(UtilitiesColor.red);
    }

    /**
     * Adds given tracks to the tracks connected to the Switch.
     * Expects tracks to share an endpoint.
     *
     * @param tracks list of railway tracks to connect to given switch.
     */
    public void setTracks(RailwayTrack... tracks) {
        checkNotInitialized();
        // Tracks are appended to any already set, and duplicates are not filtered.
        Collections.addAll(this.tracks, tracks);
    }

    /**
     * Internal use only.
     *
     */
    @MireMexInternalAPI
    public void setType(IRailwaySwitchType type) {
        checkNotInitialized();
        this.switchType = type;
    }

    /**
     * Sets type of Switch track graph and links given track to Single Slip switcher.
     *
     * @param singleSlipTrack switching track for Single slip switch
     */
    public void setSingleSlipType(RailwayTrack singleSlipTrack) {
        checkNotInitialized();
        this.switchType = IRailwaySwitchType.createSingleSlip(singleSlipTrack);
    }

    /**
     * Sets type of switch track graph to a Double slip switch
     */
    public void setDoubleSlipType() {
        checkNotInitialized();
        this.switchType = IRailwaySwitchType.createDoubleSlip();
    }

    /**
     * Sets type of switch track graph to a All to All switch
     */
    public void setAllToAllType() {
        checkNotInitialized();
        this.switchType = IRailwaySwitchType.createAllToAll();
    }

    /**
     * Sets the main track and alternative track. Expects main track to share an endpoint
     * with the alternative track.
     *
     * @deprecated please use setTracks and setType instead
     *
     */
    @Deprecated
    public void setSwitch(RailwayTrack mainTrack, RailwayTrack... alternativeTracks) {
        checkNotInitialized();
        if (mainTrack == null) {
            error("Argument 'track' is null");
        }
        if (alternativeTracks == null) {
            error("Argument 'alternativeTracks' is null");
        }
        if (alternativeTracks.length == 0 || alternativeTracks.length > 2) {
            error("Method setSwitch is only applicable to a switch with 1 or 2 alternative tracks. Please check that this switch has three connected tracks");
        }
        // The track list is replaced, with the main track first. Null alternative tracks are
        // dropped.
        this.tracks = new ArrayList<>(alternativeTracks.length + 1);
        this.tracks.add(mainTrack);
        for (RailwayTrack alternativeTrack : alternativeTracks) {
            if (alternativeTrack != null) {
                this.tracks.add(alternativeTrack);
            }
        }
    }

    private List<RailwayTrack> orderTracks(List<RailwayTrack> tracks) {
        if (tracks.size() != 3) {
            error("Internal error. Cannot perform ordering on more than 3 tracks");
        }
        // Each cosine compares the outward directions of two legs. A value above ANGLE_TOLERANCE
        // means the two legs leave the switch less than about 90 degrees apart, so they are the
        // two diverging legs. Example: angles 0, 0.2 and PI give cos0 ≈ 0.98, cos1 ≈ -0.98 and
        // cos2 = -1, so only tracks 0 and 1 diverge.
        double cos0 = Math.cos(Math.abs(EngineUtilities.wrapAngleSigned(trackAngle(tracks.get(0)) - trackAngle(tracks.get(1)))));
        double cos1 = Math.cos(Math.abs(EngineUtilities.wrapAngleSigned(trackAngle(tracks.get(1)) - trackAngle(tracks.get(2)))));
        double cos2 = Math.cos(Math.abs(EngineUtilities.wrapAngleSigned(trackAngle(tracks.get(2)) - trackAngle(tracks.get(0)))));
        // Two acute pairs among three legs leave no single common leg, so no ordering can be
        // built.
        if (cos0 > ANGLE_TOLERANCE && cos1 > ANGLE_TOLERANCE || cos1 > ANGLE_TOLERANCE && cos2 > ANGLE_TOLERANCE || cos2 > ANGLE_TOLERANCE && cos0 > ANGLE_TOLERANCE) {
            error("Cannot initialize switch with the current set of connected tracks");
        }
        // Whichever track is not part of the acute pair goes first, as the common leg. In the
        // example above, cos0 > tolerance gives the order [track2, track0, track1]. Exactly
        // perpendicular legs have a cosine near 1E-16, which counts as not acute.
        if (cos0 > ANGLE_TOLERANCE) {
            return Arrays.asList(tracks.get(2), tracks.get(0), tracks.get(1));
        } else if (cos2 > ANGLE_TOLERANCE) {
            return Arrays.asList(tracks.get(1), tracks.get(0), tracks.get(2));
        } else {
            if (cos0 < ANGLE_TOLERANCE && cos1 < ANGLE_TOLERANCE && cos2 < ANGLE_TOLERANCE) {
                LengthConversions.warning("The switch %s supports movement from track %s to either track %s or track %s and vice versa. The movement between track %s and track %s is not supported.",
                        getName(), tracks.get(0).getName(), tracks.get(1).getName(), tracks.get(2).getName(),
                        tracks.get(1).getName(), tracks.get(2).getName());
            }
            // Here either tracks 1 and 2 are the acute pair or no pair is acute. In both cases
            // track 0 stays the common leg.
            return Arrays.asList(tracks.get(0), tracks.get(1), tracks.get(2));
        }
    }

    private double trackAngle(RailwayTrack track) {
        // Whether this switch sits at the track's start decides which end segment is read and
        // which way it is traversed. The result is always the direction pointing away from the
        // switch. This needs linkTracks to have run first.
        boolean startsAt = track.getStartSwitch() == this;
        MarkupSegment segment = startsAt ?
                track.getSegment(0) :
                track.getSegment(track.getSegmentCount() - 1);
        if (segment instanceof MarkupSegmentLine) {
            double startX = startsAt ? segment.getStartX() : segment.getEndX();
            double endX = startsAt ? segment.getEndX() : segment.getStartX();
            double startY = startsAt ? segment.getStartY() : segment.getEndY();
            double endY = startsAt ? segment.getEndY() : segment.getStartY();
            // The arguments are passed as (dx, dy), so the angle is measured from the y axis. Arc
            // angles below are converted into the same convention so that line and arc legs can be
            // compared.
            return Math.atan2(endX - startX, endY - startY);
        } else if (segment instanceof MarkupSegmentArc) {
            double angle = startsAt ?
                    ((MarkupSegmentArc) segment).getStartAngle() :
                    ((MarkupSegmentArc) segment).getEndAngle();
            return EngineUtilities.wrapAngleSigned(Math.PI - angle);
        }
        error("Internal error: cannot determine track angle");

        // This line is reached only after error(), and only to satisfy the compiler.
        return Double.POSITIVE_INFINITY;
    }

    /**
     * This returns the legs that differ from fromTrack's outward direction by more than 90
     * degrees, meaning a train can run through onto them. fromTrack itself differs by 0 and is
     * never included.
     */
    private List<RailwayTrack> getObtuseTracks(RailwayTrack fromTrack) {
        double angle = trackAngle(fromTrack);
        return tracks.stream()
                .filter(track -> Math.abs(EngineUtilities.wrapAngleSigned(angle - trackAngle(track))) > Math.PI / 2)
                .collect(Collectors.toList());
    }

    private void initAllToAll() {
        for (RailwayTrack fromTrack : tracks) {
            for (RailwayTrack toTrack : getObtuseTracks(fromTrack)) {
                // Every SwitchState stores both directions of its pair. The reverse check
                // therefore keeps a single state per unordered pair of tracks.
                if (!stateExists(toTrack, fromTrack)) {
                    states.add(
                            new SwitchState(
                                    new Pair<>(fromTrack, toTrack)
                            )
                    );
                }
            }
        }
    }

    private void initSingleSlip() {
        if (tracks.size() != 4) {
            error("Cannot initialize switch as a Single Slip Switch. The number of connected tracks should be equal to 4");
        }
        // The cast relies on the type having been created by createSingleSlip.
        RailwayTrack singleSlipTrack = ((IRailwaySwitchType.SingleSlipType) switchType).switchingTrack;
        if (singleSlipTrack == null) {
            error("Switching track of the Single Slip switch is not specified");
        }
        if (!tracks.contains(singleSlipTrack)) {
            error("Switching track of the Single Slip switch is not connected to the switch");
        }

        Map<RailwayTrack, List<RailwayTrack>> tracksToObtuseTracks = new LinkedHashMap<>();
        for (RailwayTrack track : this.tracks) {
            tracksToObtuseTracks.put(track, getObtuseTracks(track));
            if (tracksToObtuseTracks.get(track).size() > 2) {
                error("Cannot initialize switch as 'Single Slip' with current configuration of connected tracks. One (or more) track(s) has(ve) more than 2 possible connections.");
            }
        }

        // The switching track needs two run-through partners, one for each of the two states built
        // below.
        if (tracksToObtuseTracks.get(singleSlipTrack).size() != 2) {
            error("Cannot initialize switch as 'Single Slip' with current configuration of connected track");
        }

        // Of the switching track's two obtuse partners, this picks the one that is not the second
        // nearest by unsigned angle. That pair becomes the first state, the slip route.
        RailwayTrack singleSlipOtherTrack = tracksToObtuseTracks.get(singleSlipTrack)
                .stream()
                .filter(track -> track != findSecondNearestTrack(singleSlipTrack))
                .findFirst()
                .get();
        if (tracksToObtuseTracks.get(singleSlipOtherTrack).size() != 2) {
            error("Cannot initialize switch as 'Single Slip' with current configuration of connected track");
        }

        states.add(
                new SwitchState(
                        new Pair<>(singleSlipTrack, singleSlipOtherTrack)
                )
        );

        // The second state joins, in one state, each of the two slip tracks with its remaining
        // obtuse partner. Both through routes are then set at once.
        List<Pair<RailwayTrack, RailwayTrack>> otherPairs = new ArrayList<>();
        for (RailwayTrack obtuseTrack : tracksToObtuseTracks.get(singleSlipTrack)) {
            if (obtuseTrack == singleSlipOtherTrack) {
                continue;
            }
            otherPairs.add(new Pair<>(singleSlipTrack, obtuseTrack));
        }
        for (RailwayTrack obtuseTrack : tracksToObtuseTracks.get(singleSlipOtherTrack)) {
            if (obtuseTrack == singleSlipTrack) {
                continue;
            }
            otherPairs.add(new Pair<>(singleSlipOtherTrack, obtuseTrack));
        }
        states.add(new SwitchState(otherPairs));
    }

    /**
     * The other tracks are sorted by unsigned angle from `track`. The nearest is skipped and the
     * next one is returned.
     */
    private RailwayTrack findSecondNearestTrack(RailwayTrack track) {
        return tracks.stream()
                .filter(t -> t != track)
                .sorted(Comparator.comparing(t -> EngineUtilities.wrapAngleUnsigned(trackAngle(t) - trackAngle(track))))
                .skip(1)
                .findFirst()
                .get();
    }

    private void initDoubleSlip() {
        if (tracks.size() != 4) {
            formatError("Cannot initialize switch %s as a Double Slip Switch. The number of connected tracks should be equal to 4", getName());
        }
        // A double slip needs every leg to have exactly two run-through partners. The all-to-all
        // build then yields the states.
        for (RailwayTrack t : tracks) {
            if (getObtuseTracks(t).size() != 2) {
                formatError("Cannot initialize switch %s as 'Double Slip' with current configuration of connected tracks", getName());
            }
        }
        initAllToAll();
    }


    private void initThreeTrack() {
        if (tracks.size() != 3) {
            error("Internal error. Cannot initialize 1-2 switch with more than 3 connected tracks");
        }
        // A three-track switch accepts only the all-to-all type. Slip types need four tracks.
        if (switchType.getType() != RailwaySwitchType.RAILWAY_SWITCH_ALL_TO_ALL) {
            formatError("Cannot initialize switch %s as a Single/Double Slip Switch. The number of connected tracks should be equal to 4", getName());
        }

        // After this, index 0 holds the common leg. getMainTrack, isTrailingPoint and
        // getTrack(int) all rely on this order.
        this.tracks = orderTracks(this.tracks);

        //add the first state
        states.add(new SwitchState(new Pair<>(tracks.get(0), tracks.get(1))));
        //add the second state
        states.add(new SwitchState(new Pair<>(tracks.get(0), tracks.get(2))));
    }


    @Override
    void doInitialize() {
        super.doInitialize();
        // linkTracks must run before any state is built, because trackAngle reads the start/end
        // switch links it sets.
        linkTracks();

        // Any switch with three tracks takes this path, whatever its type, and starts in the
        // common-to-first-diverging state.
        if (tracks.size() == 3) {
            initThreeTrack();
            currentState = states.get(0);
            return;
        }

        switch (switchType.getType()) {
            case RAILWAY_SWITCH_ALL_TO_ALL: {
                initAllToAll();
                break;
            }
            case RAILWAY_SWITCH_SINGLE_SLIP: {
                initSingleSlip();
                break;
            }
            case RAILWAY_SWITCH_DOUBLE_SLIP: {
                initDoubleSlip();
                break;
            }
        }

        if (states.isEmpty()) {
            error("Could not initialize any states for the switch. Possibly there are no obtuse angles between connected tracks.");
        }
        // The initial state is always the first one built.
        currentState = states.get(0);
    }

    private void linkTracks() {
        if (tracks.contains(null)) {
            error("Error during switch initialization: switch tracks cannot be null");
        }
        //find matching point to establish switch origin
        Point[] points = {tracks.get(0).getStartPoint(), tracks.get(0).getEndPoint()};
        Point origin = null;
        boolean[] isOriginStart = new boolean[tracks.size()];
        for (int i = 0; i < points.length; ++i) {
            // isOriginStart is rewritten on each attempt. A false entry means the track's end, not
            // its start, matched the origin.
            isOriginStart[0] = i == 0;
            origin = points[i];
            //check if its start or end point is close to the current
            for (int j = 1; j < tracks.size(); ++j) {
                isOriginStart[j] = origin.distanceSq(tracks.get(j).getStartPoint()) <= POINT_TOLERANCE_SQ;
                if (!isOriginStart[j] && origin.distanceSq(tracks.get(j).getEndPoint()) > POINT_TOLERANCE_SQ) {
                    origin = null;
                    break;
                }
            }
            if (origin != null) break;
        }
        if (origin == null) {
            error("Error during switch initialization: couldn't find matching point on connected track");
        }
        originX = origin.x;
        originY = origin.y;
        // The height comes from track 0 at whichever end touches the switch: offset 0 for its
        // start, its full length for its end.
        double offset = isOriginStart[0] ? 0 : tracks.get(0).length();
        originZ = tracks.get(0).getPositionAtOffset(offset, new Position()).z;
        //mark each track that they are connected to this switch
        for (int i = 0; i < isOriginStart.length; ++i) {
            if (isOriginStart[i]) {
                tracks.get(i).setStartSwitch(this);
            } else {
                tracks.get(i).setEndSwitch(this);
            }
        }
    }

    /**
     * Returns the center of this switch along the x axis.
     *
     * @return the x coordinate of the center of this switch
     */
    public double getX() {
        return originX;
    }

    /**
     * Returns the center of this switch along the y axis.
     *
     * @return the y coordinate of the center of this switch
     */
    public double getY() {
        return originY;
    }

    /**
     * Returns the center of this switch along the z axis.
     *
     * @return the z coordinate of the center of this switch
     */
    public double getZ() {
        return originZ;
    }

    /**
     * Returns the radius of this switch.
     *
     * @return the radius of this switch.
     */
    public double getRadius() {
        return radius;
    }

    /**
     * Sets the radius of this switch to the given {@code radius}.
     *
     * @param radius switch radius
     */
    public void setRadius(double radius) {
        // Both the shape and the path are invalidated, because the drawn endpoints are placed at
        // this radius along each track.
        if (radius == this.radius)
            return;
        this.radius = radius;
        addSvgFlags(DefaultStyles.CHANGE_SHAPE);
        addSvgFlags(DefaultStyles.CHANGE_PATH);
    }

    /**
     * Returns the Color of the main path for this switch.
     *
     * @return the Color of this switch
     */
    public Color getSelectionColor() {
        return selectionColor;
    }

    /**
     * Sets main color of the switch path to the given {@code selectionColor}.
     *
     * @param selectionColor main color of the switch path to set
     */
    public void setSelectionColor(Color selectionColor) {
        if (Objects.equals(selectionColor, this.selectionColor))
            return;
        this.selectionColor = selectionColor;
        addSvgFlags(DefaultStyles.CHANGE_SHAPE);
    }

    /**
     * Returns the fill Color of this switch.
     *
     * @return the fill Color of this switch
     */
    public Paint getColor() {
        return this.color;
    }

    /**
     * Sets fill color of the switch to the given {@code fillColor}.
     *
     * @param fillColor fill color of the switch to set
     */
    public void setColor(Paint fillColor) {
        if (Objects.equals(fillColor, this.color))
            return;
        this.color = fillColor;
        addSvgFlags(DefaultStyles.CHANGE_SHAPE);
    }

    /**
     * Returns the number of times this switch has been toggled.
     *
     * @return the number of times this switch has been toggled
     */
    public int getToggleCount() {
        return toggleCount;
    }

    /**
     * This method is only applicable to 1-2 switches.
     * Returns the main track of this switch.
     *
     * @deprecated switches 1-1 and 1-2 don't have main tracks. Use {@link #getTrack(int)} or {@link #getTracks()} instead
     *
     */
    @Deprecated
    public RailwayTrack getMainTrack() {
        return tracks.get(0);
    }

    /**
     * This method is only applicable to 1-2 switches.
     * Returns the alternative track of this switch.
     *
     * @deprecated switches 1-1 and 1-2 don't have alternative tracks. Use {@link #getTrack(int)} or {@link #getTracks()} instead
     *
     */
    @Deprecated
    public List<RailwayTrack> getAlternativeTracks() {
        // Everything but index 0 (the common leg after initialization) is returned in a copy that
        // cannot be modified.
        List<RailwayTrack> tracks = new ArrayList<>(this.tracks);
        tracks.remove(0);
        return Collections.unmodifiableList(tracks);
    }

    /**
     * Returns a list of all tracks that have been connected to this switch using {@link #setTracks}
     *
     */
    public List<RailwayTrack> getTracks() {
        return Collections.unmodifiableList(this.tracks);
    }

    /**
     * Provides track accessor.
     */
    public RailwayTrack getTrack(int i) {
        checkInitialized();
        return tracks.get(i);
    }

    /**
     * Returns the track that follows the main track in the feasible state.
     *
     * @deprecated Different states reference different tracks. Use {@link #nextTrack(RailwayTrack)} instead
     *
     */
    @Deprecated
    public RailwayTrack getSelectedTrack() {
        if (tracks.size() > 3) {
            error("Method getSelectedTrack is only applicable to 1-2 or 1-1 switches");
        }
        checkInitialized();
        return nextTrack(getMainTrack());
    }

    /**
     * Connects the main track of this switch with the given track.
     *
     * @param track track reference to set.
     *
     * @deprecated please use {@link #setNextFeasibleState(RailwayTrack)} instead
     *
     */
    @Deprecated
    public void setSelectedTrack(RailwayTrack track) {
        checkInitialized();
        if (tracks.size() > 3) {
            error("Method 'isTrailingPoint(RailwayTrack from)' is only applicable to 1-2 or 1-1 switches");
        }
        if (!tracks.contains(track) || track == getMainTrack()) {
            formatError("The track %s is not connected to the switch '%s' or it is its main track", track.getName(), getName());
        }
        connectTracks(getMainTrack(), track);
    }

    /**
     * This method returns list of tracks connected to this switch from the specified track,
     * one per switch state that allows it.
     *
     * @param from source track reference.
     * @return list of tracks connected to the switch from the {@code from} track reference.
     */
    public List<RailwayTrack> getAvailableTracks(RailwayTrack from) {
        checkInitialized();
        List<RailwayTrack> availableTracks = new ArrayList<>();
        for (SwitchState state : states) {
            // Only the first pair leaving `from` in each state is taken, so the result holds at
            // most one entry per state.
            for (Pair<RailwayTrack, RailwayTrack> switchState : state.pairs) {
                if (switchState.getFirst() == from) {
                    availableTracks.add(switchState.getSecond());
                    break;
                }
            }
        }
        return availableTracks;
    }

    /**
     * This method takes specified from-to pair of tracks and returns true
     * if track switch can connect them.
     *
     */
    public boolean stateExists(RailwayTrack from, RailwayTrack to) {
        if (findState(from, to) != null) {
            return true;
        }
        return false;
    }

    SwitchState findState(RailwayTrack fromTrack, RailwayTrack toTrack) {
        for (SwitchState state : states) {
            for (Pair<RailwayTrack, RailwayTrack> stateTracks : state.pairs) {
                if (stateTracks.getFirst() == fromTrack && stateTracks.getSecond() == toTrack) {
                    return state;
                }
            }
        }
        return null;
    }

    void setState(SwitchState newState) {
        checkInitialized();
        // Selecting the current state again changes nothing, and the toggle count is not
        // increased.
        if (currentState == newState) {
            return;
        }
        if (!states.contains(newState)) {
            formatError("Internal error during switch %s state selection", getName());
        }
        currentState = newState;
        ++toggleCount;
        // Without the rail library data source, the toggle cannot be reported, so an error is
        // thrown after the state has already changed.
        if (dataSource == null) {
            IRailLibraryDataSourceFactory.throwRailLibNotLoadedError();
        }
        dataSource.onToggle();
        // The drawn route follows currentState, so the path must be redrawn.
        addSvgFlags(DefaultStyles.CHANGE_PATH);
    }

    /**
     * Sets specified tracks as selected between.
     * Throws error {@code There is no state for %s that connects %s and %s} if track switch cannot connect them
     *
     * @param from the switches from-to pair of tracks to select as connected
     */
    public void connectTracks(RailwayTrack from, RailwayTrack to) {
        checkInitialized();
        SwitchState newState = findState(from, to);
        if (newState == null) {
            formatError("There is no state for %s that connects %s and %s", getName(), from.getName(), to.getName());
        }
        setState(newState);
    }

    /**
     * Sets another switch state for this switch if there are more than one.
     */
    public void toggle() {
        checkInitialized();
        // States are cycled in the order they were built. With one state, the switch stays as it
        // is and the count does not grow. If currentState is not in the list, index -1 leads to
        // state 0.
        int index = states.indexOf(currentState);
        setState(states.get((index + 1) % states.size()));
    }

    /**
     * The method passes next track for the item from current track.
     *
     * @param from current track
     */
    public RailwayTrack nextTrack(RailwayTrack from) {
        checkInitialized();
        // Only a state is looked up here. The switch itself is not toggled, so the returned track
        // may differ from currentStateNextTrack.
        SwitchState feasibleState = findFeasibleState(from);
        for (Pair<RailwayTrack, RailwayTrack> stateTracks : feasibleState.pairs) {
            if (stateTracks.getFirst() == from) {
                return stateTracks.getSecond();
            }
        }
        formatError("The track %s is not connected to the switch '%s'", from.getName(), getName());
        return null;
    }

    /**
     * Returns next track for the given ongoing direction according to the current switch state.
     * May return {@code null} if the state does not support this direction
     */
    public RailwayTrack currentStateNextTrack(RailwayTrack from) {
        checkInitialized();
        for (Pair<RailwayTrack, RailwayTrack> stateTracks : currentState.pairs) {
            if (stateTracks.getFirst() == from) {
                return stateTracks.getSecond();
            }
        }
        return null;
    }


    /**
     * Returns switch state, which contains the given track as the start of a from->to pair
     */
    private SwitchState findFeasibleState(RailwayTrack from) {
        //current first in hope it will match immediately
        for (Pair<RailwayTrack, RailwayTrack> stateTracks : currentState.pairs) {
            if (stateTracks.getFirst() == from) {
                return currentState;
            }
        }

        //full search
        for (SwitchState state : states) {
            for (Pair<RailwayTrack, RailwayTrack> stateTracks : state.pairs) {
                if (stateTracks.getFirst() == from) {
                    return state;
                }
            }
        }

        error("Internal error: could not find feasible state");
        return null;
    }

    /**
     * Selects a state of the switch that allows movement from the given track.
     * <p>
     * If no feasible state is found, throws error.
     */
    @MireMexInternalAPI
    public void setNextFeasibleState(RailwayTrack from) {
        checkInitialized();
        setState(findFeasibleState(from));
    }

    /**
     * This method is only applicable to 1-1 and 1-2 switches.
     * Check if the specified track is a trailing point of the switch or not.
     * Throws error {@code The track %s is not connected to the switch '%s'} if provided leg is invalid
     *
     * @param from the switch leg
     */
    public boolean isTrailingPoint(RailwayTrack from) {
        checkInitialized();
        if (!tracks.contains(from)) {
            formatError("The track %s is not connected to the switch '%s'", from.getName(), getName());
        }
        if (tracks.size() > 3) {
            error("Method 'isTrailingPoint(RailwayTrack from)' is only applicable to 1-2 or 1-1 switches");
        }
        // Every leg except the common leg at index 0 counts as trailing.
        if (from == getMainTrack()) {
            return false;
        }
        return true;
    }

    /**
     * This method can be used to identify switch legs.
     * Returns {@code true} if the {@code from} track starts at the switch, {@code false} otherwise.
     *
     */
    public boolean trackStarts(RailwayTrack from) {
        checkInitialized();
        if (!tracks.contains(from)) {
            formatError("The track %s is not connected to the switch '%s'", from.getName(), getName());
        }
        if (from.getStartSwitch() == this) {
            return true;
        }
        return false;
    }


    @Override
    public boolean contains(double xd, double yd) {
        // Only a point exactly equal to the origin counts as inside.
        if (xd == originX && yd == originY) {
            return true;
        }
        return false;
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean onClick(double xd, double yd) {
        // A click always toggles the switch and reports the click as handled.
        toggle();
        return true;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupRailwaySwitch";
    }

    @Override
    protected void collectSvgAttributes(List<String> names, List<String> values) {
        super.collectSvgAttributes(names, values);

        if (hasSvgFlags(DefaultStyles.CHANGE_SHAPE)) {
            DefaultStyles.addAttribute(names, values, "x", originX);
            DefaultStyles.addAttribute(names, values, "y", originY);
            DefaultStyles.addAttribute(names, values, "r", radius);
            DefaultStyles.addAttribute(names, values, "stroke", this.color);
            DefaultStyles.addAttribute(names, values, "stroke-line", this.selectionColor);
        }

        if (hasSvgFlags(DefaultStyles.CHANGE_PATH)) {
            StringBuilder xArgs = new StringBuilder();
            StringBuilder yArgs = new StringBuilder();

            Position p = new Position();
            // Each pair is stored in both directions, so its reverse finds its first point already
            // emitted and is skipped entirely. Example: (A,B),(B,A) emits A and B only.
            Set<Position> skip = new HashSet<>();
            for (Pair<RailwayTrack, RailwayTrack> entry : currentState.pairs) {
                p = endpointPosition(entry.getFirst(), radius);
                // A repeated first endpoint skips the whole pair, including its second endpoint.
                if (!skip.add(p)) continue;

                // The points are written as '|'-separated x and y lists, two per drawn connection.
                xArgs.append(SVGUtils.svgNumberFormat(p.x)).append('|');
                yArgs.append(SVGUtils.svgNumberFormat(p.y)).append('|');

                p = endpointPosition(entry.getSecond(), radius);
                if (!skip.add(p)) continue;

                xArgs.append(SVGUtils.svgNumberFormat(p.x)).append('|');
                yArgs.append(SVGUtils.svgNumberFormat(p.y)).append('|');
            }

            DefaultStyles.addAttribute(names, values, "x2", xArgs.toString());
            DefaultStyles.addAttribute(names, values, "y2", yArgs.toString());
        }

        if (hasSvgFlags(DefaultStyles.CHANGE_Z)) {
            //level z plus the switch z
            DefaultStyles.addAttribute(names, values, "3d-z", getOutsideLevelZ() + getZ());
        }
    }

    private Position endpointPosition(RailwayTrack track, double radius) {
        double length = track.length();
        // The offset is capped at 45% of the track length so the point stays on the track and
        // nearer the switch end. Example: length 1 and radius 2 give an offset of 0.45 from the
        // switch end.
        radius = Math.min(0.45 * length, radius);
        return track.getPositionAtOffset(
                track.getStartSwitch() == this ? radius : (length - radius),
                null
        );
    }

    /**
     * Represents one state of the switch => from-to connection between tracks
     */
    private static class SwitchState implements Serializable {
        private static final long serialVersionUID = 1L;

        @MireMexCustomSerialization
        transient List<Pair<RailwayTrack, RailwayTrack>> pairs = new ArrayList<>();

        SwitchState(Pair<RailwayTrack, RailwayTrack> pair) {
            addBothDirections(pairs, pair);
            pairs = Collections.unmodifiableList(pairs);
        }

        SwitchState(List<Pair<RailwayTrack, RailwayTrack>> pairs) {
            pairs.forEach(p -> addBothDirections(this.pairs, p));
            this.pairs = Collections.unmodifiableList(this.pairs);
        }

        private static void addBothDirections(List<Pair<RailwayTrack, RailwayTrack>> list, Pair<RailwayTrack, RailwayTrack> p) {
            list.add(p);
            list.add(new Pair<>(p.getSecond(), p.getFirst()));
        }

    }


    /**
     * Internal use only.
     *
     */
    @MireMexInternalAPI
    public interface IRailwaySwitchType {

        RailwaySwitchType getType();

        static IRailwaySwitchType createAllToAll() {
            return new BaseType(RailwaySwitchType.RAILWAY_SWITCH_ALL_TO_ALL);
        }

        static IRailwaySwitchType createSingleSlip(RailwayTrack switchingTrack) {
            return new SingleSlipType(switchingTrack);
        }

        static IRailwaySwitchType createDoubleSlip() {
            return new BaseType(RailwaySwitchType.RAILWAY_SWITCH_DOUBLE_SLIP);
        }

        class BaseType implements IRailwaySwitchType, Serializable {

            private static final long serialVersionUID = 1L;

            private final RailwaySwitchType type;

            BaseType(RailwaySwitchType type) {
                this.type = type;
            }

            @Override
            public RailwaySwitchType getType() {
                return type;
            }
        }

        class SingleSlipType extends IRailwaySwitchType.BaseType {
            private static final long serialVersionUID = 1L;
            private RailwayTrack switchingTrack;

            SingleSlipType(RailwayTrack switchingTrack) {
                super(RailwaySwitchType.RAILWAY_SWITCH_SINGLE_SLIP);
                this.switchingTrack = switchingTrack;
            }
        }
    }

}
