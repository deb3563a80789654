package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Escalator group markup: a set of escalators connecting a lower and an upper level.
 */
public class EscalatorGroup extends AbstractLevelMarkup implements Bounded {
    private static final long serialVersionUID = 2949350402663575966L;
    private Level upperLevel;
    private double x, y, z;
    /**
     * angle is in radians, and the default of PI/6 is 30 degrees. stepWidth is in meters; the
     * other sizes are reported as pixels.
     */
    private double width = 20, length = 120, stepWidth = 5, angle = Math.PI/6;
    private double rotation;
    private double lowerLandingLength = 15, upperLandingLength = 15;

    private double leftBalustradeWidth = 15, rightBalustradeWidth = 15, internalBalustradeWidth = 10;

    private boolean solidBalustrade = true;

    private Color balustradeColor = UtilitiesColor.peru;

    private EscalatorPedestrianBehavior pedestrianBehaviorUp = EscalatorPedestrianBehavior.ESCALATOR_STAY_ALL;
    private EscalatorPedestrianBehavior pedestrianBehaviorDown = EscalatorPedestrianBehavior.ESCALATOR_STAY_ALL;

    /**
     * A mutable list until doInitialize() wraps it as unmodifiable.
     */
    private List<Escalator> escalators;

    /**
     * When given, applied to every escalator in postInitialize(), replacing each escalator's own speed.
     * NaN means no group speed was given.
     */
    private double speedSetting = Double.NaN;

    public EscalatorGroup() {
        this.escalators = new ArrayList<>();
    }

    /**
     * Creates escalator group markup with specified parameters.
     */
    @Deprecated
    public EscalatorGroup(Agent owner, ShapeDrawMode drawMode, boolean visible, Level level, double x, double y, double z, double width, double length,
            double speedSetting, double stepWidth, double angle, double rotation, double lowerLandingWidth, double upperLandingWidth,
            double rightBalustradeWidth, double leftBalustradeWidth, double internalBalustradeWidth, Color balustradeColor, boolean solidBalustrade,
            EscalatorPedestrianBehavior pedestrianBehaviorUp, EscalatorPedestrianBehavior pedestrianBehaviorDown, Escalator... escalators) {
        super(owner, drawMode, visible);
        // Besides storing the level, this registers the group with the upper level. The lower
        // level is the one set through setLevel().
        upperLevel = level;
        level.addEscalatorGroup(this);
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.length = length;
        this.stepWidth = stepWidth;
        this.angle = angle;
        this.rotation = rotation;
        // The lowerLandingWidth and upperLandingWidth parameters are stored as landing lengths.
        this.lowerLandingLength = lowerLandingWidth;
        this.upperLandingLength = upperLandingWidth;
        this.rightBalustradeWidth = rightBalustradeWidth;
        this.leftBalustradeWidth = leftBalustradeWidth;
        this.internalBalustradeWidth = internalBalustradeWidth;
        this.balustradeColor = balustradeColor;
        this.solidBalustrade = solidBalustrade;
        this.pedestrianBehaviorUp = pedestrianBehaviorUp;
        this.pedestrianBehaviorDown = pedestrianBehaviorDown;
        this.escalators = EngineUtilities.listOf(escalators);
        this.speedSetting = speedSetting;
    }

    /**
     * Returns level where this EscalatorGroup was added and where the lower part of escalator is located.
     */
    public Level getLowerLevel() {
        return getLevel();
    }

    /**
     * Sets level where this EscalatorGroup was added.
     */
    public void setLowerLevel(Level level) {
        setLevel(level);
    }

    /**
     * Level where the upper part of this EscalatorGroup is located.
     */
    public Level getUpperLevel() {
        return upperLevel;
    }

    /**
     * Sets level where the upper part of this EscalatorGroup is located.
     */
    public void setUpperLevel(Level level) {
        checkInitialized();
        if (level == null)
            throw formatError(Messages.NULL_ARGUMENT, new Object[]{"level"});
        upperLevel = level;
        // The upper level is told about this group, so the group is known at both of its levels.
        level.addEscalatorGroup(this);
    }

    /**
     * X coordinate of the start of escalator group.
     */
    public double getX() {
        return x;
    }

    /**
     * Sets X coordinate of the start of escalator group.
     */
    public void setX(double x) {
        checkInitialized();
        this.x = x;
        addSvgFlags(DefaultStyles.POSITION);
    }

    /**
     * Y coordinate of the start of escalator group.
     */
    public double getY() {
        return y;
    }

    /**
     * Sets Y coordinate of the start of escalator group.
     */
    public void setY(double y) {
        checkInitialized();
        this.y = y;
        addSvgFlags(DefaultStyles.POSITION);
    }

    /**
     * Z coordinate of the start of escalator group.
     */
    public double getZ() {
        return z;
    }

    /**
     * Sets Z coordinate of the start of escalator group.
     */
    public void setZ(double z) {
        checkInitialized();
        this.z = z;
        addSvgFlags(DefaultStyles.Z_POSITION);
    }

    /**
     * Returns length of pedestrian path for this EscalatorGroup.
     * This length doesn't include lengths of lower and upper landing.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getLength() {
        // The landings are not included here. getBoundingRectangle() adds both landing lengths to
        // this value.
        return length;
    }

    /**
     * Sets length of pedestrian path for this EscalatorGroup.
     * This length doesn't include lengths of lower and upper landing.
     */
    public void setLength(double length) {
        checkInitialized();
        this.length = length;
    }

    /**
     * Returns width of this EscalatorGroup.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getWidth() {
        return width;
    }

    /**
     * Sets width of this EscalatorGroup.
     */
    public void setWidth(double width) {
        checkInitialized();
        this.width = width;
    }

    /**
     * Returns angle of this EscalatorGroup ramp to the horizontal plane, in radians.
     */
    public double getAngle() {
        return angle;
    }

    /**
     * Sets angle of this escalator ramp to the horizontal plane, in radians.
     */
    public void setAngle(double angle) {
        checkInitialized();
        this.angle = angle;
        addSvgFlags(DefaultStyles.DIMENSIONS);
    }

    /**
     * Returns step width in meters.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
    public double getStepWidth() {
        return stepWidth;
    }

    /**
     * stepWidth stays in meters and is converted to pixels only when the SVG properties are
     * written.
     */
    public double getStepWidth(LengthUnits units) {
        return LengthUnits.METER.convertTo(stepWidth, units);
    }

    /**
     * Sets step width in meters.
     */
    public void setStepWidth(double val) {
        checkInitialized();
        stepWidth = val;
    }

    public void setStepWidth(double value, LengthUnits units) {
        setStepWidth(units.convertTo(value, LengthUnits.METER));
    }

    /**
     * Returns length of the lower landing.
     */
    public double getLowerLandingLength() {
        return lowerLandingLength;
    }

    /**
     * Sets length of the lower landing.
     */
    public void setLowerLandingLength(double lowerLandingLength) {
        checkInitialized();
        this.lowerLandingLength = lowerLandingLength;
    }

    /**
     * Returns length of the upper landing.
     */
    public double getUpperLandingLength() {
        return upperLandingLength;
    }

    /**
     * Sets length of the upper landing.
     */
    public void setUpperNewelLength(double upperLandingLength) {
        checkInitialized();
        this.upperLandingLength = upperLandingLength;
    }

    /**
     * Returns width of the right balustrade.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getRightBalustradeWidth() {
        return rightBalustradeWidth;
    }

    /**
     * Sets width of the right balustrade.
     */
    public void setRightBalustradeLength(double rightBalustradeWidth) {
        checkInitialized();
        this.rightBalustradeWidth = rightBalustradeWidth;
    }

    /**
     * Returns width of the left balustrade.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getLeftBalustradeWidth() {
        return leftBalustradeWidth;
    }

    /**
     * Sets width of the left balustrade.
     */
    public void setLeftBalustradeWidth(double leftBalustradeWidth) {
        checkInitialized();
        this.leftBalustradeWidth = leftBalustradeWidth;
    }

    /**
     * Returns width of the internal balustrades between escalators.
     */
    @MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
    public double getInternalBalustradeWidth() {
        return internalBalustradeWidth;
    }

    /**
     * Sets width of the internal balustrades between escalators.
     */
    public void setInternalBalustradeLength(double internalBalustradeWidth) {
        checkInitialized();
        this.internalBalustradeWidth = internalBalustradeWidth;
    }

    /**
     * Returns rotation of this Markup element in radians.
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Sets rotation of this Markup element in radians.
     */
    public void setRotation(double rotation) {
        checkInitialized();
        this.rotation = rotation;
        addSvgFlags(DefaultStyles.POSITION);
    }

    @Override
    void doInitialize() {
        super.doInitialize();
        // From here on the escalator list is read-only. Each escalator gets this group as owner,
        // and one animation offset is allocated per escalator.
        this.escalators = Collections.unmodifiableList(escalators);
        for (Escalator escalator : escalators) {
            escalator.setOwner(this);
        }
        // offsets stays null before initialization, and both the dynamic update and the offsets
        // attribute are skipped while it is null.
        offsets = new double[escalators.size()];
    }

    @Override
    public void postInitialize() {
        super.postInitialize();
        // Runs after the escalators have their owner, because setSpeed() calls validateOwner().
        // When a group speed was given, any speed set on a single escalator before this is replaced.
        if (!Double.isNaN(speedSetting))
            setSpeed(speedSetting);
    }

    public void addEscalator(Escalator escalator) {
        checkInitialized();
        escalators.add(escalator);
    }

    public List<Escalator> getEscalators() {
        validateOwner();
        return escalators;
    }

    @Override
    public boolean contains(double xp, double yp) {
        // Always false, so a point test never hits this group.
        return false;
    }

    public void turnOff() {
        validateOwner();
        escalators.forEach(e -> e.turnOff());
    }

    /**
     * Indexes follow the order of the escalator list. An index out of range fails inside
     * List.get().
     */
    public void turnOff(int index) {
        validateOwner();
        escalators.get(index).turnOff();
    }

    public void turnOn() {
        validateOwner();
        escalators.forEach(e -> e.turnOn());
    }

    public void turnOn(int index) {
        validateOwner();
        escalators.get(index).turnOn();
    }

    public boolean isRunning(int index) {
        validateOwner();
        return escalators.get(index).isRunning();
    }

    public void block() {
        validateOwner();
        escalators.forEach(Escalator::block);
    }

    public void block(int index) {
        validateOwner();
        escalators.get(index).block();
    }

    public void unblock() {
        validateOwner();
        escalators.forEach(Escalator::unblock);
    }

    public void unblock(int index) {
        validateOwner();
        escalators.get(index).unblock();
    }

    public boolean isBlocked(int index) {
        validateOwner();
        return escalators.get(index).isBlocked();
    }

    /**
     * With no escalators this does nothing.
     */
    public void setSpeed(double speed) {
        validateOwner();
        escalators.forEach(escalator -> escalator.setSpeed(speed));
    }

    public void setSpeed(int index, double speed) {
        validateOwner();
        escalators.get(index).setSpeed(speed);
    }

    public void setSpeed(double speed, SpeedUnits units) {
        validateOwner();
        escalators.forEach(escalator -> escalator.setSpeed(speed, units));
    }

    public void setSpeed(int index, double speed, SpeedUnits units) {
        validateOwner();
        escalators.get(index).setSpeed(speed, units);
    }

    @MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
    public double getSpeed(int index) {
        validateOwner();
        return escalators.get(index).getSpeed();
    }

    public double getSpeed(int index, SpeedUnits units) {
        validateOwner();
        return escalators.get(index).getSpeed(units);
    }

    public void setMovementDirection(EscalatorMovementDirection movementDirection) {
        validateOwner();
        escalators.forEach(escalator -> escalator.setMovementDirection(movementDirection));
    }

    public void setMovementDirection(int index, EscalatorMovementDirection movementDirection) {
        validateOwner();
        escalators.get(index).setMovementDirection(movementDirection);
    }

    public EscalatorMovementDirection getMovementDirection(int index) {
        validateOwner();
        return escalators.get(index).getMovementDirection();
    }

    public EscalatorPedestrianBehavior getPedestrianBehaviorUp() {
        return pedestrianBehaviorUp;
    }

    public void setPedestrianBehaviorUp(EscalatorPedestrianBehavior pedestrianBehaviorUp) {
        this.pedestrianBehaviorUp = pedestrianBehaviorUp;
    }

    /**
     * Returns 0.5 whatever pedestrianBehaviorUp is set to. walkingPercentageDown() does the same.
     */
    public double walkingPercentageUp() {
        return 0.5;
    }

    public EscalatorPedestrianBehavior getPedestrianBehaviorDown() {
        return pedestrianBehaviorDown;
    }

    public void setPedestrianBehaviorDown(EscalatorPedestrianBehavior pedestrianBehaviorDown) {
        this.pedestrianBehaviorDown = pedestrianBehaviorDown;
    }

    public double walkingPercentageDown() {
        return 0.5;
    }

    /**
     * Returns bounding rectangle of this markup object. Bounding rectangle includes lower/upper landings, all escalators and balustrades.
     *
     * @return object of type BoundingRectangle which represents bounding rectangle of this object in current coordinates of the animation.
     */
    @Override
    public @MireMexInternalAPI BoundingRectangle getBoundingRectangle() {
        // The box starts at the group origin and runs along the path through both landings.
        // Across, it spans the escalators, the internal balustrades between them and both outer
        // balustrades. Example: length 120 with landings of 15 each gives 150 along x. Two
        // escalators of width 20, internal 10 and right 15 give 65; with left 15 the y range is
        // y-15..y+65. With no escalators the across span is rightBalustradeWidth minus
        // internalBalustradeWidth. The corners are rotated about (x, y).
        Point[] pts = new Point[4];
        double length = getLength() + getLowerLandingLength() + getUpperLandingLength();
        double width = escalators.size() * getWidth() + (escalators.size() - 1) *
                getInternalBalustradeWidth() + getRightBalustradeWidth();
        double y1 = y - getLeftBalustradeWidth(), y2 = y + width;
        double x1 = x, x2 = x1 + length;
        pts[0] = new Point(x1, y1);
        pts[1] = new Point(x2, y1);
        pts[2] = new Point(x2, y2);
        pts[3] = new Point(x1, y2);
        EngineUtilities.rotatePoints(x, y, pts, rotation);
        return new BoundingRectangle(pts);
    }

    private double[] offsets;

    @Override
    protected String getSvgTagName() {
        return "MarkupEscalatorGroup";
    }

    @Override
    protected void collectSvgAttributes(List<String> keys, List<String> values) {
        super.collectSvgAttributes(keys, values);
        if (hasSvgFlags(DefaultStyles.POSITION)) {
            DefaultStyles.addAttribute(keys, values, getX(), getY(), getRotation());
        }
        if (hasSvgFlags(DefaultStyles.Z_POSITION)) {
            // The z written is getOutsideLevelZ() plus this group's own z.
            DefaultStyles.addAttribute(keys, values, "3d-z", getOutsideLevelZ() + getZ());
        }
        if (hasSvgFlags(DefaultStyles.DIMENSIONS)) {
            DefaultStyles.addAttribute(keys, values, "number-of-escalators", escalators.size());
            DefaultStyles.addAttribute(keys, values, "length", length);
            DefaultStyles.addAttribute(keys, values, "width", width);
            DefaultStyles.addAttribute(keys, values, "left-balustrade-width", leftBalustradeWidth);
            DefaultStyles.addAttribute(keys, values, "right-balustrade-width", rightBalustradeWidth);
            DefaultStyles.addAttribute(keys, values, "internal-balustrade-width", internalBalustradeWidth);
            DefaultStyles.addAttribute(keys, values, "lower-landing-length", lowerLandingLength);
            DefaultStyles.addAttribute(keys, values, "upper-landing-length", upperLandingLength);
            DefaultStyles.addAttribute(keys, values, "balustrade-color", balustradeColor);
            DefaultStyles.addAttribute(keys, values, "solid-balustrade", solidBalustrade);
            // Step width goes out in pixels. "3d-to-pixels" gives pixels per meter, so the 3D view
            // can scale meter-based values.
            DefaultStyles.addAttribute(keys, values, "step-width", getSpace().toPixels(stepWidth, LengthUnits.METER));
            DefaultStyles.addAttribute(keys, values, "dimensions-completed");
            DefaultStyles.addAttribute(keys, values, "3d-angle", getAngle());
            DefaultStyles.addAttribute(keys, values, "3d-to-pixels", SVGUtils.svgNumberFormat(getSpace().toPixels(1, LengthUnits.METER)));
        }
        if (hasSvgFlags(DefaultStyles.OFFSETS) && offsets != null) {
            // Offsets are joined as space-separated numbers with a trailing space; for example,
            // {0, 12.5} becomes "0 12.5 ".
            StringBuilder offsetsAttr = new StringBuilder("");
            for (int i = 0; i < offsets.length; i++) {
                offsetsAttr.append(SVGUtils.svgNumberFormat(offsets[i]) + " ");
            }
            DefaultStyles.addAttribute(keys, values, "offsets", offsetsAttr.toString());
        }
    }

    private int dynamicHash = 0;
    private double lastTime;

    @MireMexInternalCodegenAPI
    @Override
    public void updateDynamicProperties() {
        // Each frame, every offset is advanced by the time elapsed since the previous update. The
        // hash of all offsets marks OFFSETS dirty only when some value changed, so stopped
        // escalators do not resend the attribute.
        if (offsets != null) {
            int n = escalators.size();
            double t = getSpace().time(TimeUnits.SECOND);
            Object[] o = new Object[n];
            for (int i = 0; i < n; ++i) {
                offsets[i] = interpolateOffset(t, i);
                o[i] = offsets[i];
            }
            // Must come after the loop, because interpolateOffset() measures every escalator
            // against the previous lastTime. On the first update lastTime is 0, so the first
            // advance covers all time since 0.
            lastTime = t;
            int hash = Objects.hash(o);
            if (dynamicHash != hash) {
                dynamicHash = hash;
                addSvgFlags(DefaultStyles.OFFSETS);
            }
        }
        super.updateDynamicProperties();
    }

    /**
     * A stopped or blocked escalator keeps its previous offset; offsets are never wrapped. Worked
     * example: 0.5 m/s at 10 px/m with angle PI/6 (cos about 0.866) gives about 4.33 px/s. Over
     * 0.2 s moving UP that adds about +0.87 px; DOWN subtracts the same.
     */
    private double interpolateOffset(double t, int i) {
        double offset = offsets[i];
        if (isRunning(i) && !isBlocked(i)) {
            double direction = getMovementDirection(i) == EscalatorMovementDirection.UP ? +1 : -1;
            double speed = getSpeed(i, SpeedUnits.MPS);
            double speedCoortinate = getSpace().toPixels(speed, LengthUnits.METER);
            // Only the horizontal projection of the ramp speed moves the steps in plan view. The
            // abs keeps the sign set by the direction alone.
            speedCoortinate *= direction * Math.abs(Math.cos(angle));
            offset = offsets[i] + speedCoortinate * (t - lastTime);
        }
        return offset;
    }
}
