package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.material_handling.IJibCraneDescriptor;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.List;
import java.util.Objects;

/**
 * A jib crane markup.
 *
 * @param <T>  type of the agent that can be loaded/unloaded by the jib crane
 */
public class JibCrane<T extends Agent> extends Crane<T> implements IJibCraneDescriptor<T>, Bounded {

    private static final long serialVersionUID = -1729594491062860045L;

    /**
     * Delegate object that contains the crane logic.
     */
    private IJibCraneDescriptor<T> descriptor;

    /**
     * Length of the jib, 2m by default.
     */
    private final LengthParameter jibLength = new LengthParameter(2, AgentConstants.METER);
    /**
     * Height of the crane, 2m by default.
     */
    private final LengthParameter craneHeight = new LengthParameter(2, AgentConstants.METER);

    /**
     * The initial jib angle, in radians.
     */
    private double initialJibAngle;

    /**
     * The initial trolley distance along the jib, 2.5m by default.
     */
    private LengthParameter initialTrolleyPosition = new LengthParameter(2.5, AgentConstants.METER);

    /**
     * The initial hook position relative to the crane height, -0.5m by default
     */
    private LengthParameter initialHookPosition = new LengthParameter(-0.5, AgentConstants.METER);

    /**
     * `true` if the blocked zone is enabled, `false` otherwise.
     */
    private boolean blockedZoneEnabled = false;

    /**
     * The start angle of the blocked zone, in radians.
     */
    private double blockedZoneStartAngle;

    /**
     * The range of angles specifying blocked zone, in radians.
     */
    private double blockedZoneAngle;

    /**
     * The color of the jib crane.
     */
    private Color color;

    /**
     * The color of the jib crane cabin.
     */
    private Color cabinColor;

    /**
     * The type of the jib crane drawing in 3D presentation
     */
    private JibCraneDrawingType type;

    private boolean obstacle;

    public boolean isObstacle() {
        return obstacle;
    }

    public void setObstacle(boolean obstacle) {
        // The obstacle flag can be changed only while checkModifiable allows it.
        checkNotInitialized();
        this.obstacle = obstacle;
    }

    public JibCrane() {
        this.descriptor = IMaterialLibraryDescriptorFactory.create(IJibCraneDescriptor.class);
        this.descriptor.setMarkup(this);
    }

    @MireMexInternalCodegenAPI
    public JibCrane(Agent owner, ShapeDrawMode drawMode, boolean visible, boolean obstacle, IJibCraneDescriptor<T> descriptor, double x, double y, double z, double jibLength, double craneHeight, double initialJibAngle, double initialTrolleyPosition, boolean blockedZoneEnabled, double blockedZoneStartAngle, double blockedZoneAngle, Color color, Color cabinColor, JibCraneDrawingType type) {
        super(owner, drawMode, visible);
        super.setXYZ(new Point(x, y, z));
        // A null descriptor is replaced by one from the factory, so the field is never null after
        // this constructor.
        if (descriptor == null) {
            descriptor = IMaterialLibraryDescriptorFactory.create(IJibCraneDescriptor.class);
        }
        this.descriptor = descriptor;
        // Gives the descriptor a back-reference to this markup, which every delegated call below
        // depends on.
        this.descriptor.setMarkup(this);
        this.jibLength.setValue(jibLength);
        this.blockedZoneEnabled = blockedZoneEnabled;
        this.blockedZoneStartAngle = blockedZoneStartAngle;
        this.blockedZoneAngle = blockedZoneAngle;
        this.initialJibAngle = initialJibAngle;
        this.initialTrolleyPosition.setValue(initialTrolleyPosition);
        // This constructor takes no hook argument, so the hook offset always starts at -0.5 m
        // below the crane height.
        this.initialHookPosition.setValue(-0.5);
        this.color = color;
        this.cabinColor = cabinColor;
        this.craneHeight.setValue(craneHeight);
        this.type = type;
        this.obstacle = obstacle;
    }

    /**
     * @deprecated use {@link #JibCrane()} instead.
     */
    @Deprecated
    public JibCrane(IJibCraneDescriptor<T> descriptor) {
        // The descriptor must be non-null here, because setMarkup is called on it directly.
        this.descriptor = descriptor;
        this.descriptor.setMarkup(this);
    }

    @Override
    void doInitialize() {
        super.doInitialize();
        // Written as a negated range test so that NaN fails too, since every comparison with NaN
        // is false. Zero is accepted; negative and infinite values are reported.
        if (!(blockedZoneAngle >= 0 && blockedZoneAngle < Double.POSITIVE_INFINITY)) {
            error("Blocked zone angle is invalid:" + blockedZoneAngle);
        }
        if (!jibLength.isPositive()) {
            error("Jib length is invalid:" + jibLength);
        }
        if (!craneHeight.isPositive()) {
            error("Crane height is invalid:" + craneHeight);
        }
        // Zero is allowed and puts the trolley at the mast, matching the check in
        // setInitialTrolleyPosition.
        if (!initialTrolleyPosition.isNonNegative()) {
            error("Initial trolley position is invalid: " + initialTrolleyPosition);
        }
        // Any finite start angle is accepted, including values outside one turn.
        if (!Double.isFinite(blockedZoneStartAngle)) {
            error("Blocked zone start angle is invalid:" + blockedZoneStartAngle);
        }
        if (!Double.isFinite(initialJibAngle)) {
            error("Initial jib angle is invalid:" + initialJibAngle);
        }
    }

    /**
     * Updates the values of dynamically changing properties, namely, hook position.
     */
    @MireMexInternalCodegenAPI
    @Override
    public void updateDynamicProperties() {
        // Called only for the notifyDirtyState side effect inside getCurrentHookPosition. The
        // returned position is discarded.
        getCurrentHookPosition();
    }

    /**
     * Returns {@code true} if the blocked zone is enabled.
     *
     * @return {@code true} if the blocked zone is enabled.
     */
    public boolean isBlockedZoneEnabled() {
        return blockedZoneEnabled;
    }

    @Override
    public boolean isFailed() {
        return descriptor.isFailed();
    }

    @Override
    public void fail() {
        descriptor.fail();
    }

    @Override
    public void repair() {
        descriptor.repair();
    }

    @Override
    public void onFailed() {
        descriptor.onFailed();
    }

    @Override
    public void onRepaired() {
        descriptor.onRepaired();
    }

    @Override
    public double trolleySpeed(T cargo, boolean goToLoadPoint, SpeedUnits units) {
        return descriptor.trolleySpeed(cargo, goToLoadPoint, units);
    }

    @Override
    public double liftingSpeed(T cargo, boolean goToLoadPoint, SpeedUnits units) {
        return descriptor.liftingSpeed(cargo, goToLoadPoint, units);
    }

    @Override
    public double rotationSpeed(T cargo, boolean goToLoadPoint, RotationSpeedUnits units) {
        return descriptor.rotationSpeed(cargo, goToLoadPoint, units);
    }

    /**
     * Returns the height of the crane.
     *
     * @param units the length units of the return value.
     * @return the height of the crane
     */
    @Override
    public double getCraneHeight(LengthUnits units) {
        return craneHeight.getValue(getSpace(), units);
    }

    /**
     * Returns the height of the crane in space units.
     *
     * @return the height of the crane in space units.
     */
    @Override
    public double getCraneHeight() {
        return craneHeight.getPixels(this);
    }

    /**
     * Returns the length of the jib in space units.
     *
     * @return the length of the jib in space units.
     */
    public double getJibLength() {
        return jibLength.getPixels(this);
    }

    /**
     * Returns the length of the jib in given {@code units}.
     *
     * @param units the length units of the return value.
     * @return the length of the jib
     */
    public double getJibLength(LengthUnits units) {
        return jibLength.getValue(getSpace(), units);
    }

    /**
     * Returns the blocked zone angle in {@code units}.
     *
     * @param units angle units of the return value
     * @return the blocked zone angle in {@code units}
     */
    public double getBlockedZoneAngle(AngleUnits units) {
        return AngleUnits.RADIAN.convertTo(blockedZoneAngle, units);
    }

    /**
     * Returns the blocked zone start angle in {@code units}.
     *
     * @param units angle units of the return value
     * @return the blocked zone start angle in {@code units}
     */
    public double getBlockedZoneStartAngle(AngleUnits units) {
        return AngleUnits.RADIAN.convertTo(blockedZoneStartAngle, units);
    }

    /**
     * Sets the height of the crane.
     *
     * @param height new height value
     * @param units height units
     */
    public void setCraneHeight(double height, LengthUnits units) {
        if (height <= 0) {
            error("Crane height is invalid: " + height);
        }
        craneHeight.setValue(height, units);
        addSvgFlags(DefaultStyles.STATIC_PROPERTIES);
    }

    /**
     * Sets the length of the jib.
     *
     * @param jibLength new jib length value
     * @param units jib length units
     */
    public void setJibLength(double jibLength, LengthUnits units) {
        if (jibLength <= 0) {
            error("Jib length is invalid: " + jibLength);
        }
        this.jibLength.setValue(jibLength, units);
        addSvgFlags(DefaultStyles.STATIC_PROPERTIES);
    }

    /**
     * Sets the blocked zone angle.
     *
     * @param blockedZoneAngle new blocked zone angle value
     * @param units units of blocked zone angle
     */
    public void setBlockedZoneAngle(double blockedZoneAngle, AngleUnits units) {
        // Stored in radians without a range check or markChanged. The range is checked in
        // doInitialize.
        this.blockedZoneAngle = units.convertTo(blockedZoneAngle, AngleUnits.RADIAN);
    }

    /**
     * Sets the blocked zone start angle.
     *
     * @param blockedZoneStartAngle new blocked zone start angle
     * @param units units of blocked zone start angle
     */
    public void setBlockedZoneStartAngle(double blockedZoneStartAngle, AngleUnits units) {
        this.blockedZoneStartAngle = units.convertTo(blockedZoneStartAngle, AngleUnits.RADIAN);
    }

    /**
     * Enables/disables blocked zone.
     *
     * @param blockedZoneEnabled flag which defines to enable or disable the blocked zone.
     */
    public void setBlockedZoneEnabled(boolean blockedZoneEnabled) {
        this.blockedZoneEnabled = blockedZoneEnabled;
    }

    /**
     * @deprecated use {@link #trolleySpeed(Agent, boolean, SpeedUnits)} instead
     */
    @Deprecated
    public double getTrolleySpeed(SpeedUnits units) {
        // No cargo is passed, and the current loaded flag is used as the goToLoadPoint argument.
        return descriptor.trolleySpeed(null, descriptor.isLoaded(), units);
    }

    /**
     * @deprecated use {@link #liftingSpeed(Agent, boolean, SpeedUnits)} instead
     */
    @Deprecated
    public double getLiftingSpeed(SpeedUnits units) {
        return descriptor.liftingSpeed(null, descriptor.isLoaded(), units);
    }

    /**
     * @deprecated use {@link #rotationSpeed(Agent, boolean, RotationSpeedUnits)} instead
     */
    @Deprecated
    public double getRotationSpeed(RotationSpeedUnits units) {
        return descriptor.rotationSpeed(null, descriptor.isLoaded(), units);
    }

    /**
     * Returns statistics start time
     *
     * @return statistics start time
     */
    @MireMexInternalAPI
    @Override
    public double getStatisticsStartTime() {
        return descriptor.getStatisticsStartTime();
    }

    /**
     * Returns utilization of the the jib crane.
     *
     * @return the utilization of the jib crane.
     */
    @Override
    public double getUtilization() {
        return descriptor.getUtilization();
    }

    /**
     * Resets utilization statistics.
     */
    @Override
    public void resetStats() {
        descriptor.resetStats();
    }

    /**
     * Returns the library descriptor which was used to initialize this jib crane.
     *
     * @return the library descriptor which was used to initialize this jib crane.
     */
    @MireMexInternalAPI
    public IJibCraneDescriptor<T> getLibraryDescriptor() {
        return descriptor;
    }

    /**
     * Returns whether the point {@code (x, y)} lies within the jib length from the crane position
     * (disregarding busyness, blocked zone and current angle of the jib).
     *
     * @param x  X value of the point
     * @param y  Y value of the point
     * @return   {@code true} if the point is within the jib length, {@code false}
     *           otherwise.
     */
    @Override
    public boolean contains(double x, double y) {
        // Both sides are in space units, and the boundary counts as inside.
        if (Utilities.getDistance(this.getX(), this.getY(), x, y) <= this.getJibLength()) {
            return true;
        }
        return false;
    }

    /**
     * Enables and sets the blocked zone.
     *
     * @param blockedZoneStartAngle the start angle of blocked zone
     * @param blockedZoneAngle      the width of blocked zone
     * @param units                 the units of the start angle and angle of blocked zone
     */
    public void setBlockedZone(double blockedZoneStartAngle, double blockedZoneAngle, AngleUnits units) {
        // Enables the zone first, then stores the width and the start angle, both converted to
        // radians.
        setBlockedZoneEnabled(true);
        setBlockedZoneAngle(blockedZoneAngle, units);
        setBlockedZoneStartAngle(blockedZoneStartAngle, units);
    }

    /**
     * Returns a copy of the current hook position relative to the crane.
     * To get an absolute hook position, use {@link #getAbsoluteHookPosition()}
     *
     * @return position of the hook
     */
    @Override
    public Position getCurrentHookPosition() {
        // Returns a new Position so callers may modify it. getAbsoluteHookPosition relies on this,
        // because it adds the crane offsets in place.
        Position position = new Position(resolveHookPosition());
        notifyDirtyState();
        return position;
    }

    /**
     * Returns the hook position offset by the crane coordinates and the z of its level.
     *
     * @return absolute hook position
     */
    @Override
    public Position getAbsoluteHookPosition() {
        Position localPosition = getCurrentHookPosition();
        localPosition.x += getX();
        localPosition.y += getY();
        // Adds the level's z only when the crane sits on a level; otherwise the level contributes
        // 0.
        localPosition.z += getZ() + ((getLevel() != null) ? getLevel().getZ() : 0);
        return localPosition;
    }

    /**
     * Returns the hook position from the descriptor, or the initial hook point if none is known yet.
     */
    private Position resolveHookPosition() {
        Position position = descriptor.getCurrentHookPosition();
        if (position == null) {
            // Until the descriptor reports a hook position, falls back to the initial hook point
            // in space units, turned to the normalized initial jib angle.
            position = new Position(getInitialHookPoint(), getInitialJibAngle(AngleUnits.RADIAN), 0);
        }
        return position;
    }

    /**
     * Returns initial jib angle in given units
     *
     * @param units angle units
     * @return initial jib angle
     */
    public double getInitialJibAngle(AngleUnits units) {
        double jibAngle = initialJibAngle;
        // Normalizes the angle into (-π, π] with atan2 of its sine and cosine. For example, 3π/2
        // becomes -π/2, and 7 rad becomes about 0.717 rad (7 - 2π). The stored value is left as
        // given.
        jibAngle = Math.atan2(Math.sin(jibAngle), Math.cos(jibAngle));
        return AngleUnits.RADIAN.convertTo(jibAngle, units);
    }

    /**
     * @param units length units
     * @return the initial location of the hook relative to the jib crane
     */
    @MireMexInternalAPI
    @Override
    public Position getInitialHookPoint(LengthUnits units) {
        double jibAngle = getInitialJibAngle(AngleUnits.RADIAN);
        double trolleyPosition = initialTrolleyPosition.getValue(this, units);
        // The hook height is the crane height plus the stored offset. With the defaults, 2 m +
        // (-0.5 m) gives 1.5 m.
        double hookPosition = getCraneHeight(units) + initialHookPosition.getValue(this, units);

        // Converts polar to Cartesian relative to the mast: trolley distance r at angle θ gives
        // (r·cosθ, r·sinθ). With r = 2.5 and θ = π/2, this is (0, 2.5). The hook rotation follows
        // the jib angle.
        return new Position(
                trolleyPosition * Math.cos(jibAngle),
                trolleyPosition * Math.sin(jibAngle),
                hookPosition,
                jibAngle,
                0);
    }

    @MireMexInternalAPI
    @Override
    public Position getInitialHookPoint() {
        // Builds the point in meters, then converts each coordinate to pixels. The rotation is an
        // angle and is passed through unchanged.
        Position init = getInitialHookPoint(AgentConstants.METER);
        double x = getSpace().toPixels(init.x, AgentConstants.METER);
        double y = getSpace().toPixels(init.y, AgentConstants.METER);
        double z = getSpace().toPixels(init.z, AgentConstants.METER);
        return new Position(x, y, z, init.rotation, 0);
    }

    /**
     * Returns {@code true} if the jib crane is ready
     *
     * @return {@code true} if the jib crane is ready
     */
    @Override
    public boolean isReady() {
        return descriptor.isReady();
    }

    /**
     * Notifies the crane that loading of the agent starts.
     *
     * @param cargo cargo agent
     */
    @Override
    public void onLoading(T cargo) {
        descriptor.onLoading(cargo);
    }

    /**
     * Notifies the crane that unloading of the agent starts.
     *
     * @param cargo cargo agent
     */
    @Override
    public void onUnloading(T cargo) {
        descriptor.onUnloading(cargo);
    }

    /**
     * Notifies the crane that the agent is seized.
     *
     * @param cargo cargo agent
     */
    @Override
    public void onSeize(T cargo) {
        descriptor.onSeize(cargo);
    }

    /**
     * Notifies the crane that the agent is released.
     *
     * @param cargo cargo agent
     */
    @Override
    public void onRelease(T cargo) {
        descriptor.onRelease(cargo);
    }

    /**
     * Sets the current movement mode to given {@code mode}.
     *
     * @param mode the movement mode
     */
    @Override
    public void setMovementMode(JibCraneMovementMode mode) {
        descriptor.setMovementMode(mode);
    }

    /**
     * Returns the jib crane movement mode
     *
     * @return jib crane movement mode
     */
    @Override
    public JibCraneMovementMode getMovementMode() {
        return descriptor.getMovementMode();
    }

    /**
     * Returns crane color.
     *
     * @return crane color
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets new crane color.
     *
     * @param color new crane color
     */
    public void setColor(Color color) {
        // Objects.equals allows null colors. An equal color skips markChanged, so static
        // parameters are not resent needlessly.
        if (Objects.equals(color, this.color)) {
            return;
        }
        this.color = color;
        addSvgFlags(DefaultStyles.STATIC_PROPERTIES);
    }

    /**
     * Returns crane cabin color.
     *
     * @return crane cabin color
     */
    public Color getCabinColor() {
        return cabinColor;
    }

    /**
     * Sets new crane cabin color.
     *
     * @param cabinColor crane cabin color
     */
    public void setCabinColor(Color cabinColor) {
        if (Objects.equals(cabinColor, this.cabinColor)) {
            return;
        }
        this.cabinColor = cabinColor;
        addSvgFlags(DefaultStyles.STATIC_PROPERTIES);
    }

    /**
     * Sets new initial jib angle.
     *
     * @param initialJibAngle new initial jib angle
     * @param units angle units, see also {@link AngleUnits}
     */
    public void setInitialJibAngle(double initialJibAngle, AngleUnits units) {
        // Stored in radians as given; normalization happens only when read through
        // getInitialJibAngle.
        this.initialJibAngle = units.convertTo(initialJibAngle, AngleUnits.RADIAN);
    }

    /**
     * Sets initial trolley position.
     *
     * @param initialTrolleyPosition new initial trolley position
     * @param units length units, see also {@link LengthUnits}
     */
    public void setInitialTrolleyPosition(double initialTrolleyPosition, LengthUnits units) {
        if (initialTrolleyPosition < 0) {
            error("Initial trolley position is invalid: " + initialTrolleyPosition);
        }
        this.initialTrolleyPosition.setValue(initialTrolleyPosition, units);
    }

    /**
     * Sets initial hook position.
     *
     * @param initialHookPosition new initial hook position
     * @param units length units, see also {@link LengthUnits}
     */
    public void setInitialHookPosition(double initialHookPosition, LengthUnits units) {
        // The argument is an absolute hook height measured from the crane base, but it is stored
        // as an offset from the crane height. For example, with a 2 m crane and an argument of 1.5
        // m, the stored offset is -0.5 m. A height above the crane height is rejected. The offset
        // is taken against the crane height at the time of the call, so a later setCraneHeight
        // moves the absolute hook height with it.
        if (craneHeight.getValue(this, units) < initialHookPosition) {
            error("Invalid hook height: " + initialHookPosition);
        }
        this.initialHookPosition.setValue(initialHookPosition - craneHeight.getValue(this, units), units);
    }

    /**
     * Gets initial trolley position.
     *
     * @param units length units
     * @return initial trolley position
     */
    public double getInitialTrolleyPosition(LengthUnits units) {
        return this.initialTrolleyPosition.getValue(this, units);
    }

    /**
     * Gets initial hook position.
     *
     * @param units length units
     * @return initial hook position
     */
    public double getInitialHookPosition(LengthUnits units) {
        // This returns the stored offset, not the absolute height given to the setter. After
        // setInitialHookPosition(1.5, METER) on a 2 m crane, it returns -0.5.
        return this.initialHookPosition.getValue(this, units);
    }

    /**
     * Returns the type of jib crane drawing in 3D animation.
     *
     * @return the type of jib crane drawing in 3D animation.
     */
    public JibCraneDrawingType getType() {
        return type;
    }

    /**
     * Sets new type of jib crane drawing in 3D animation.
     *
     * @param type new drawing type
     */
    public void setType(JibCraneDrawingType type) {
        if (this.type == type) {
            return;
        }
        this.type = type;
        addSvgFlags(DefaultStyles.STATIC_PROPERTIES);
    }

    /**
     * Returns bounding rectangle.
     *
     * @return bounding rectangle
     */
    @MireMexInternalAPI
    @Override
    public BoundingRectangle getBoundingRectangle() {
        // Sized from the jib length, the same reach that contains uses.
        return new BoundingRectangle(getXYZ().x, getXYZ().y, this.getJibLength());
    }

    /**
     * Returns {@code true} if jib crane hook is loaded. False otherwise
     *
     * @return {@code true} if jib crane hook is loaded. False otherwise
     */
    @Override
    public boolean isLoaded() {
        return descriptor.isLoaded();
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupTowerCrane";
    }

    @Override
    protected void collectSvgAttributes(List<String> keys, List<String> values) {
        super.collectSvgAttributes(keys, values);
        // Static parameters are written only after a setter has called markChanged with
        // STATIC_PROPERTIES.
        if (hasSvgFlags((DefaultStyles.STATIC_PROPERTIES))) {
            DefaultStyles.addParam(keys, values, "type", type);
            double jibLength = getJibLength();
            DefaultStyles.addParam(keys, values, "jib-length", jibLength);
            DefaultStyles.addParam(keys, values, "crane-height", getSpace().toPixels(getCraneHeight(AgentConstants.METER), AgentConstants.METER));
            // The cabin width is fixed at 1 m, converted to pixels.
            DefaultStyles.addParam(keys, values, "cabin-width", getSpace().toPixels(1, AgentConstants.METER));
            // The drawn crane width is one fifteenth of the jib length in pixels. For example, a
            // 150 px jib gives 10 px.
            DefaultStyles.addParam(keys, values, "crane-width", jibLength / 15d);
            DefaultStyles.addParam(keys, values, "crane-color", color);
            DefaultStyles.addParam(keys, values, "cabin-color", this.cabinColor);
            // The caret is drawn gray only when a crane color is set; otherwise null is sent.
            DefaultStyles.addParam(keys, values, "caret-color", color == null ? null : UtilitiesColor.gray);
            DefaultStyles.addParam(keys, values, "3d-to-pixels", getSpace().toPixels(1, LengthUnits.METER));
        }
        if (hasSvgFlags(DefaultStyles.DYNAMIC_PROPERTIES)) {
            // Uses resolveHookPosition rather than getCurrentHookPosition, so writing the
            // parameters does not call notifyDirtyState.
            Position hookPosition = resolveHookPosition();
            DefaultStyles.addParam(keys, values, "jib-angle", hookPosition.rotation);
            // The caret distance is the horizontal distance of the hook from the mast. A hook at
            // (3, 4) gives 5.
            DefaultStyles.addParam(keys, values, "caret-distance", Math.hypot(hookPosition.x, hookPosition.y));
            DefaultStyles.addParam(keys, values, "hook-z", hookPosition.z);
        }
    }
}
