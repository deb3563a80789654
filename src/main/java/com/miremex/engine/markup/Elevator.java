/*
 * Defines an elevator markup shape: a rectangle given by its center, width and depth in meters and
 * a rotation, with wall and platform paints, a doors configuration and a flag for drawing shafts.
 * Runtime behaviour, such as capacity, served levels, movement, calls, door control, failures and
 * statistics, is forwarded to a library descriptor that both constructors link back to this shape.
 * addToLevels runs once and creates one ElevatorShaft per distinct level the elevator touches. It
 * places each shaft in its level's presentation group and sets shaft heights from level z values.
 * doInitialize caches the rotation's sine and cosine, which contains uses for hit testing.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.pedestrian.IElevatorDescriptor;
import com.miremex.engine.markup.pedestrian.IPedestrianLibraryDescriptorFactory;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class Elevator<A extends Agent> extends AbstractLevelMarkup implements Bounded, IElevatorDescriptor<A> {

    private static final long serialVersionUID = 1L;
    /**
     * x and y are the center. contains and getBoundingRectangle compare them with toPixels
     * results, so they share those units, while width, depth and cabin height are stored in
     * meters.
     */
    private double x = 0.0, y = 0.0;
    private double width = 2.0, depth = 2.0;
    private double cabinHeight = 3.0;
    private double lineWidth = 1.0;
    /**
     * In radians, as passed to Math.cos and Math.sin.
     */
    private double rotation = 0.0;
    private Paint linePaint = UtilitiesColor.markupDefaultPedestrian;
    private Paint fillPaint = null;
    private boolean drawShaft = true;
    private ElevatorDoorsConfiguration doorsConfiguration = ElevatorDoorsConfiguration.FRONT;

    /**
     * Holds all runtime elevator logic. Each constructor calls setMarkup(this) on it so it can
     * reach this shape.
     */
    private IElevatorDescriptor<A> libraryDescriptor;
    /**
     * Set before shafts are built so that addToLevels runs only once. shafts is transient, so
     * default Java serialization skips it.
     */
    private boolean shaftsInitialized = false;
    @MireMexCustomSerialization
    private transient List<ElevatorShaft> shafts = new ArrayList<>();

    /**
     * Obtains the descriptor from the factory for the IElevatorDescriptor interface and links it
     * back; all fields keep their initializer defaults.
     */
    public Elevator() {
        libraryDescriptor = IPedestrianLibraryDescriptorFactory.create(IElevatorDescriptor.class);
        libraryDescriptor.setMarkup(this);
    }

    /**
     * Takes the descriptor ready-made instead of creating it, then links it back the same way.
     */
    @MireMexInternalCodegenAPI
    public Elevator(Agent owner, ShapeDrawMode drawMode, boolean visible, double x, double y, double width, double depth,
                    double cabinHeight, double lineWidth, double rotation,
                    Paint linePaint, Paint fillPaint, boolean drawShaft, ElevatorDoorsConfiguration doorsConfiguration,
                    IElevatorDescriptor<A> libraryDescriptor) {
        super(owner, drawMode, visible);

        this.x = x;
        this.y = y;
        this.width = width;
        this.depth = depth;
        this.cabinHeight = cabinHeight;
        this.lineWidth = lineWidth;
        this.rotation = rotation;
        this.linePaint = linePaint;
        this.fillPaint = fillPaint;
        this.drawShaft = drawShaft;
        this.libraryDescriptor = libraryDescriptor;
        this.doorsConfiguration = doorsConfiguration;
        libraryDescriptor.setMarkup(this);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        checkInitialized();
        this.x = x;
        addSvgFlags(DefaultStyles.CHANGE_POSITION);
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        checkInitialized();
        this.y = y;
        addSvgFlags(DefaultStyles.CHANGE_POSITION);
    }

    public Point getXYZ() {
        return new Point(x, y, 0d);
    }

    /**
     * z is ignored, matching getXYZ, which reports z as 0.
     */
    public void setXYZ(double x, double y, double z) {
        checkInitialized();
        this.x = x;
        this.y = y;
        addSvgFlags(DefaultStyles.CHANGE_POSITION);
    }

    @Override
    public double getCabinZ() {
        return libraryDescriptor.getCabinZ();
    }

    public double getWidth(LengthUnits units) {
        return LengthUnits.METER.convertTo(width, units);
    }

    public double getWidth() {
        return width;
    }

    /**
     * Converts to meters and delegates, so the initialization check and the size flag run once and
     * the stored width is always in meters.
     */
    public void setWidth(double width, LengthUnits units) {
        setWidth(units.convertTo(width, LengthUnits.METER));
    }

    public void setWidth(double width) {
        checkInitialized();
        this.width = width;
        addSvgFlags(DefaultStyles.CHANGE_SIZE);
    }

    public double getDepth(LengthUnits units) {
        return LengthUnits.METER.convertTo(depth, units);
    }

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth, LengthUnits units) {
        setDepth(units.convertTo(depth, LengthUnits.METER));
    }

    public void setDepth(double depth) {
        checkInitialized();
        this.depth = depth;
        addSvgFlags(DefaultStyles.CHANGE_SIZE);
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        checkInitialized();
        this.rotation = rotation;
        addSvgFlags(DefaultStyles.CHANGE_POSITION);
    }

    /**
     * Equal paints return early, compared with Objects.equals so null works. Otherwise every shaft
     * built so far gets the same color before the change flag is raised.
     */
    public void setWallColor(Paint paint) {
        if (Objects.equals(paint, this.linePaint)) {
            return;
        }
        this.linePaint = paint;
        shafts.forEach(shaft -> shaft.setLineColor(paint));
        addSvgFlags(DefaultStyles.CHANGE_LINE_COLOR);
    }

    /**
     * Returns null when the paint is a Texture, null or any other Paint; getWallTexture covers
     * textures.
     */
    public Color getWallColor() {
        return linePaint instanceof Color ? (Color) linePaint : null;
    }

    public Texture getWallTexture() {
        return linePaint instanceof Texture ? (Texture) linePaint : null;
    }

    /**
     * Same early return and shaft propagation as setWallColor, applied to the fill paint.
     */
    public void setPlatformColor(Paint paint) {
        if (Objects.equals(paint, this.fillPaint)) {
            return;
        }
        fillPaint = paint;

        shafts.forEach(shaft -> shaft.setPlatformColor(paint));

        addSvgFlags(DefaultStyles.CHANGE_FILL_COLOR);
    }

    public Color getPlatformColor() {
        return fillPaint instanceof Color ? (Color) fillPaint : null;
    }

    public Texture getPlatformTexture() {
        return fillPaint instanceof Texture ? (Texture) fillPaint : null;
    }

    @MireMexInternalAPI
    public Paint getLinePaint() {
        return linePaint;
    }

    @MireMexInternalAPI
    public Paint getFillPaint() {
        return fillPaint;
    }

    @Override
    public int getCapacity() {
        return libraryDescriptor.getCapacity();
    }

    @Override
    public Level[] accessibleLevels() {
        return libraryDescriptor.accessibleLevels();
    }

    public ElevatorDoorsConfiguration getDoorsConfiguration() {
        return doorsConfiguration;
    }

    /**
     * Only updates the descriptor. Because addToLevels builds shafts once, levels added after it
     * has run get no shaft.
     */
    @Override
    public void addAccessibleLevels(Level... accessibleLevels) {
        checkInitialized();
        libraryDescriptor.addAccessibleLevels(accessibleLevels);
    }

    @MireMexInternalAPI
    public IElevatorDescriptor<A> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    /**
     * Builds the shafts once. The own level is added to the accessible ones, duplicates are
     * removed and the list is sorted by level z, so shafts are created bottom to top.
     */
    public void addToLevels() {
        if (shaftsInitialized) {
            return;
        }
        shaftsInitialized = true;
        Level[] levels = accessibleLevels();
        // Copied into a growable list because the own level is appended and the Arrays.asList view
        // has fixed size.
        List<Level> allLevels = new ArrayList<>(Arrays.asList(levels));
        allLevels.add(getLevel());

        List<Level> allLevelsSorted = allLevels.stream()
                .distinct()
                .sorted(Comparator.comparingDouble(l -> l.getZ()))
                .collect(Collectors.toList());

        for (Level level : allLevelsSorted) {
            ElevatorShaft shaft = new ElevatorShaft(this, level);
            // Each shaft goes into the presentation group of the agent that owns its level.
            ShapeTopLevelPresentationGroup container = level.getOwner().getPresentationShape();
            // For another level, the scan continues only if the container's first element is on
            // that level. From there it stops at the first element on a higher level or the first
            // embedded shape, and inserts the shaft at that index. If the scan breaks early or
            // finds neither, the shaft goes in at size - 1. With elements on levels L, L and then
            // a higher level, the shaft for L goes in at index 2.
            if (level != getLevel()) {
                int ind = container.size() - 1;
                boolean belowThisLevel = false;
                for (int i = 0; i < container.size(); i++) {
                    Level levelAt = EngineUtilities.getLevelOf(container.get(i));
                    if (levelAt != null && levelAt.getZ() > level.getZ()) {
                        ind = i;
                        break;
                    }
                    belowThisLevel = belowThisLevel ||
                            (levelAt == level);
                    if (!belowThisLevel) {
                        break;
                    }
                    if (EngineUtilities.isEmbeddedShape(container.get(i))) {
                        ind = i;
                        break;
                    }
                }
                container.insert(ind, shaft);
            } else {
                // On the elevator's own level the shaft goes in at the elevator's current index,
                // just ahead of the elevator shape.
                container.insert(container.indexOf(this), shaft);
            }
            shafts.add(shaft);
            level.addElevatorShaft(shaft);
        }

        // Each shaft except the topmost spans up to the next shaft's level: levels at z 0, 3.5 and
        // 7 give heights 3.5 and 3.5, and the top shaft's height is not set here. This relies on
        // the loop above filling shafts in sorted order.
        for (int i = 0; i < shafts.size() - 1; i++) {
            shafts.get(i).setZHeight(shafts.get(i + 1).getLevel().getZ() - shafts.get(i).getLevel().getZ());
        }
    }

    @MireMexInternalAPI
    public List<ElevatorShaft> getShafts() {
        // A read-only view of the live list, so shafts added later by addToLevels show through.
        return Collections.unmodifiableList(shafts);
    }

    /**
     * This class fills the descriptor role only by delegation. The markup link is held by
     * libraryDescriptor, so setting or reading it here is refused with
     * UnsupportedOperationException.
     */
    @MireMexInternalAPI
    @Override
    public void setMarkup(Elevator<A> elevator) {
        throw new UnsupportedOperationException("setMarkup");
    }

    @MireMexInternalAPI
    public Elevator<A> getMarkup() {
        throw new UnsupportedOperationException("getMarkup");
    }

    /**
     * Cached by doInitialize, so contains reads them instead of calling Math.cos and Math.sin on
     * every hit test.
     */
    double cosRotation, sinRotation;

    @Override
    void doInitialize() {
        super.doInitialize();
        // An exact zero rotation uses the identity values directly, which lets contains skip the
        // rotation step.
        if (rotation != 0.0) {
            cosRotation = Math.cos(rotation);
            sinRotation = Math.sin(rotation);
        } else {
            cosRotation = 1.0;
            sinRotation = 0.0;
        }
        // The descriptor receives the owner only after the base initialization has run.
        libraryDescriptor.setOwner(owner);
    }


    /**
     * Moves the point into the elevator's own frame by subtracting the center and rotating by
     * minus the rotation. It then tests the point against a centered rectangle of the
     * pixel-converted width and depth. With rotation π/2 (cos 0, sin 1), an offset of dx 0, dy 5
     * becomes dx 5, dy 0, so it is tested against the width.
     */
    @Override
    public boolean contains(double xx, double yy) {
        checkInitialized();

        double dx = xx - x;
        double dy = yy - y;
        if (cosRotation != 1.0) // rotate vector
        {
            double tmp = dx * cosRotation + dy * sinRotation;
            dy = dy * cosRotation - dx * sinRotation;
            dx = tmp;
        }
        return DefaultStyles.isInsideCenteredRectangle(dx, dy, owner.toPixels(width, AgentConstants.METER),
                owner.toPixels(depth, AgentConstants.METER));
    }

    /**
     * Builds the four corners of the unrotated rectangle, half the pixel width and depth around
     * the center, then rotates them about the center by rotation.
     */
    @MireMexInternalAPI
    @Override
    public BoundingRectangle getBoundingRectangle() {

        Point[] points = new Point[4];

        double w = owner.toPixels(width, AgentConstants.METER) * 0.5;
        double h = owner.toPixels(depth, AgentConstants.METER) * 0.5;

        double top = y - h;
        double left = x - w;
        double right = x + w;
        double bottom = y + h;

        points[0] = new Point(left, top);
        points[1] = new Point(right, top);
        points[2] = new Point(right, bottom);
        points[3] = new Point(left, bottom);

        EngineUtilities.rotatePoints(x, y, points, rotation);

        return new BoundingRectangle(points);
    }

    protected String getTitle() {
        return null;
    }

    protected void fillInfo(List<String> properties, List<String> values) {

    }

    @Override
    public ElevatorMovementMode getMovementMode() {
        return libraryDescriptor.getMovementMode();
    }

    @Override
    public double getSpeed() {
        return libraryDescriptor.getSpeed();
    }

    /**
     * The descriptor works in meters per second for speed and in seconds for time per level and
     * minimum stay; the overloads that take a unit convert from those.
     */
    public double getSpeed(SpeedUnits units) {
        return SpeedUnits.MPS.convertTo(libraryDescriptor.getSpeed(), units);
    }

    @Override
    public double getTimePerLevel() {
        return libraryDescriptor.getTimePerLevel();
    }

    public double getTimePerLevel(TimeUnits units) {
        return TimeUnits.SECOND.convertTo(libraryDescriptor.getTimePerLevel(), units);
    }

    public double getCabinHeight(LengthUnits units) {
        return LengthUnits.METER.convertTo(cabinHeight, units);
    }

    /**
     * Stored in meters whatever the input unit.
     */
    public void setCabinHeight(double cabinHeight, LengthUnits units) {
        checkInitialized();
        this.cabinHeight = units.convertTo(cabinHeight, LengthUnits.METER);
        addSvgFlags(DefaultStyles.CHANGE_SIZE);
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth) {
        checkInitialized();
        this.lineWidth = lineWidth;
    }

    public void setDoorsConfiguration(ElevatorDoorsConfiguration doorsConfiguration) {
        checkInitialized();
        this.doorsConfiguration = doorsConfiguration;
    }

    @Override
    public double minStayTime() {
        return libraryDescriptor.minStayTime();
    }

    public double minStayTime(TimeUnits units) {
        return TimeUnits.SECOND.convertTo(libraryDescriptor.minStayTime(), units);
    }

    @Override
    public boolean isAllLevels() {
        return libraryDescriptor.isAllLevels();
    }

    /**
     * Configuration setters forwarded to the descriptor call checkInitialized first. The runtime
     * controls further down, such as door control, failures and moveTo, do not.
     */
    @Override
    public void setCapacity(int capacity) {
        checkInitialized();
        libraryDescriptor.setCapacity(capacity);
    }

    @Override
    public void setMovementMode(ElevatorMovementMode movementMode) {
        checkInitialized();
        libraryDescriptor.setMovementMode(movementMode);
    }

    @Override
    public void setSpeed(double speed) {
        checkInitialized();
        libraryDescriptor.setSpeed(speed);
    }

    public void setSpeed(double speed, SpeedUnits units) {
        checkInitialized();
        libraryDescriptor.setSpeed(units.convertTo(speed, SpeedUnits.MPS));
    }

    @Override
    public void setTimePerLevel(double timePerLevel) {
        checkInitialized();
        libraryDescriptor.setTimePerLevel(timePerLevel);
    }

    public void setTimePerLevel(double timePerLevel, TimeUnits units) {
        checkInitialized();
        libraryDescriptor.setTimePerLevel(units.convertTo(timePerLevel, TimeUnits.SECOND));
    }

    @Override
    public void setAllLevels(boolean allLevels) {
        checkInitialized();
        libraryDescriptor.setAllLevels(allLevels);
    }

    public boolean isDrawShaft() {
        return drawShaft;
    }

    public void setDrawShaft(boolean drawShaft) {
        checkInitialized();
        this.drawShaft = drawShaft;
    }

    /**
     * From here on, state, queues, door control, failure handling, callbacks and statistics are
     * forwarded unchanged to the descriptor; this class has no fields for them.
     */
    @Override
    public ElevatorState getState() {
        return libraryDescriptor.getState();
    }

    @Override
    public Set<A> getPeds() {
        return libraryDescriptor.getPeds();
    }

    @Override
    public ElevatorDirection getCurrentDirection() {
        return libraryDescriptor.getCurrentDirection();
    }

    @Override
    public Level getCurrentLevel() {
        return libraryDescriptor.getCurrentLevel();
    }

    @Override
    public List<? extends Call<A>> getCalls() {
        return libraryDescriptor.getCalls();
    }

    @Override
    public List<Level> getRoute() {
        return libraryDescriptor.getRoute();
    }

    @Override
    public Set<A> getWaitingPeds(Level level) {
        return libraryDescriptor.getWaitingPeds(level);
    }

    @Override
    public Set<A> getWaitingPeds() {
        return libraryDescriptor.getWaitingPeds();
    }

    @Override
    public void disableDoor(Level level, ElevatorDoor door) {
        libraryDescriptor.disableDoor(level, door);
    }

    @Override
    public void enableDoor(Level level, ElevatorDoor door) {
        libraryDescriptor.enableDoor(level, door);
    }

    @Override
    public boolean isDoorEnabled(Level level, ElevatorDoor door) {
        return libraryDescriptor.isDoorEnabled(level, door);
    }

    @Override
    public void fail() {
        libraryDescriptor.fail();
    }

    @Override
    public void repair() {
        libraryDescriptor.repair();
    }

    @Override
    public boolean isFailed() {
        return libraryDescriptor.isFailed();
    }

    @Override
    public void onArrival(Level level, List<A> boardingPeds) {
        libraryDescriptor.onArrival(level, boardingPeds);
    }

    @Override
    public void onDeparture(Level level) {
        libraryDescriptor.onDeparture(level);
    }

    @Override
    public void onFailed() {
        libraryDescriptor.onFailed();
    }

    @Override
    public void onRepaired() {
        libraryDescriptor.onRepaired();
    }

    @Override
    public void resetStats() {
        libraryDescriptor.resetStats();
    }

    @Override
    public double timeInState(ElevatorState elevatorState, TimeUnits timeUnits) {
        return libraryDescriptor.timeInState(elevatorState, timeUnits);
    }

    @Override
    public double timeInState(ElevatorState elevatorState) {
        return libraryDescriptor.timeInState(elevatorState);
    }

    @Override
    public double utilization() {
        return libraryDescriptor.utilization();
    }

    @Override
    public double totalTravelTime(TimeUnits timeUnits) {
        return libraryDescriptor.totalTravelTime(timeUnits);
    }

    @Override
    public double totalTravelTime() {
        return libraryDescriptor.totalTravelTime();
    }

    @Override
    public double meanWaitingTime(TimeUnits timeUnits) {
        return libraryDescriptor.meanWaitingTime(timeUnits);
    }

    @Override
    public double meanWaitingTime() {
        return libraryDescriptor.meanWaitingTime();
    }

    @Override
    public double meanWaitingTime(Level level, TimeUnits timeUnits) {
        return libraryDescriptor.meanWaitingTime(level, timeUnits);
    }

    @Override
    public double meanWaitingTime(Level level) {
        return libraryDescriptor.meanWaitingTime(level);
    }

    @Override
    public int nPickedUpPeds(Level level) {
        return libraryDescriptor.nPickedUpPeds(level);
    }

    @Override
    public int nDroppedOffPeds(Level level) {
        return libraryDescriptor.nDroppedOffPeds(level);
    }

    @Override
    public int nTransportedPeds() {
        return libraryDescriptor.nTransportedPeds();
    }

    @Override
    public void setManualMode(boolean manualMode) {
        libraryDescriptor.setManualMode(manualMode);
    }

    @Override
    public boolean isManualMode() {
        return libraryDescriptor.isManualMode();
    }

    @Override
    public void moveTo(Level targetLevel, boolean simulateTimeRequirement) {
        libraryDescriptor.moveTo(targetLevel, simulateTimeRequirement);
    }

    /**
     * Shorthand that always simulates the travel time.
     */
    public void moveTo(Level targetLevel) {
        libraryDescriptor.moveTo(targetLevel, true);
    }

    @Override
    public void pickUpPeds(Collection<? extends Agent> peds) {
        libraryDescriptor.pickUpPeds(peds);
    }

    @Override
    public void dropOffPeds(Collection<? extends Agent> peds) {
        libraryDescriptor.dropOffPeds(peds);
    }

    @Override
    public Level getTargetLevel() {
        return libraryDescriptor.getTargetLevel();
    }

    @Override
    public void deleteCallsOnLevel(Level level) {
        libraryDescriptor.deleteCallsOnLevel(level);
    }

    @Override
    public void onStateChanged(ElevatorState newState) {
        libraryDescriptor.onStateChanged(newState);
    }

    @Override
    public Level getPedTargetLevel(Agent ped) {
        return libraryDescriptor.getPedTargetLevel(ped);
    }

    @Override
    public Level getNearestLevel() {
        return libraryDescriptor.getNearestLevel();
    }

    /**
     * Reports whether addToLevels has already built the shafts.
     */
    @MireMexInternalAPI
    public boolean isShaftsInitialized_xjal() {
        return shaftsInitialized;
    }

    /**
     * One entry of getCalls: a level, a direction and the agents waiting with it.
     */
    public interface Call<T extends Agent> {

        Level getLevel();

        ElevatorDirection getDirection();

        List<T> getWaitingPeds();
    }
}
