package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.Utilities;
import com.miremex.engine.gui.SVGCommand;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.DefaultStyles;
import com.miremex.engine.markup.rack_system.IRackSystemDescriptorFactory;
import com.miremex.engine.markup.rack_system.IStorageDescriptor;
import com.miremex.engine.markup.rack_system.IStorageSystem;
import com.miremex.engine.presentation.SVGElement;
import com.miremex.engine.presentation.SVGUtils;
import com.miremex.engine.presentation.ShapeCanvas;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Rack storage markup: a number of racks, each divided into bays, shelves and cells.
 * Storage operations are delegated to the library descriptor.
 */
public class Storage extends AbstractLevelMarkup implements
        RackUnitAggregator, Bounded {

    private static final long serialVersionUID = 3829618540494774542L;

    /**
     * Storage type. Equal to {@link RackType#RACK_TYPE_SELECTIVE} by default.
     */
    private RackType rackType = RackType.RACK_TYPE_SELECTIVE;
    /**
     * The default back-to-back placement uses 4 racks, an even count as doInitialize requires.
     */
    private RackPlacement rackPlacement = RackPlacement.RACK_PLACEMENT_BACK_TO_BACK;
    private int numberOfRacks = 4;
    private int numberOfBays = 5;
    private int numberOfCellsPerSlot = 1;

    private LengthParameter storageWidth = new LengthParameter(10.0, LengthUnits.METER);
    private LengthParameter storageLength = new LengthParameter(30.0, LengthUnits.METER);
    private LengthParameter rackDepth = new LengthParameter(5.0, LengthUnits.METER);
    private LengthParameter aisleWidth = new LengthParameter(3.0, LengthUnits.METER);
    private LengthParameter cellWidth = new LengthParameter(1.0, LengthUnits.METER);
    private LengthParameter rightPassage = new LengthParameter(0.0, LengthUnits.METER);
    private LengthParameter accessZone = new LengthParameter(3.0, LengthUnits.METER);
    private LengthParameter bottomPassage = new LengthParameter(0.0, LengthUnits.METER);
    private LengthParameter topPassage = new LengthParameter(0.0, LengthUnits.METER);
    /**
     * Storage location in pixels on the presentation layer.
     */
    private double xPosition;
    /**
     * Storage location in pixels on the presentation layer.
     */
    private double yPosition;
    /**
     * Vertical position.
     */
    private double zPosition;
    /**
     * Rack rotation in radians.
     */
    private double rotation;
    /**
     * Tilt angle in radians.
     */
    private double shelvesTiltAngle;
    /**
     * Indicates whether the storage acts as an obstacle for all other agents.
     */
    private boolean obstacle;
    /**
     * Whether the loading direction is reversed.
     */
    private boolean loadingDirectionReversed;
    /**
     * Whether to give precedence to the first unit (side) or slot (cell) when performing retrieval
     */
    private boolean singleUnitFirst = true;
    private Color shelvesColor = UtilitiesColor.lavender;
    private Color frameColor = UtilitiesColor.dodgerBlue;

    /**
     * Equals to {@code true} by default.
     */
    private boolean useFullAnimation = true;
    private int baysBetweenLegs = 2;
    /**
     * Whether the simplified animation of FIFO/LIFO flow racks is used.
     */
    private boolean simplifiedAgentAnimation = true;
    /**
     * Set through setStorageSystem. When non-null, the system decides whether simplified animation
     * is used.
     */
    private RackUnitAggregator storageSystem = null;

    /**
     * Library facade.
     */
    private IStorageDescriptor libraryDescriptor;

    /**
     * Set while agents are driven into the racks of a drive-in storage.
     */
    private boolean driveInActive;

    private ShapeCanvas shapeCanvas;
    /**
     * Colors last sent, keyed by cell id as computed in updateColorMap.
     */
    private HashMap<Integer, Color> cellColors;
    /**
     * Changes queued since the last SVG update; a null value means the cell's color is cleared.
     */
    private HashMap<Integer, Color> pendingCellColors;
    /**
     * Strings written as the "rack-configuration" attribute by getRackConfiguration.
     */
    private final static String rackConfigBackToBack = "RACK_CONFIGURATION_BACK_TO_BACK";
    private final static String rackConfigSingleBay = "RACK_CONFIGURATION_SINGLE_BAY";
    /**
     * Shift per slot index (see slotIndex). Zero entries mark slots whose reset has still to be
     * written.
     */
    private Map<Integer, Double> slotShifts = new HashMap<>();

    public Storage() {
        // The descriptor is linked to this markup immediately, because shelf-related queries such
        // as getNumberOfShelves go through it.
        libraryDescriptor = IRackSystemDescriptorFactory.create(IStorageDescriptor.class);
        libraryDescriptor.setMarkup(this);
    }

    /**
     * Constructor used in the codegen.
     */
    @MireMexInternalCodegenAPI
    public Storage(
            Agent agent,
            ShapeDrawMode drawMode,
            boolean visible,
            boolean obstacle,
            IStorageDescriptor libraryDescriptor,
            double x, double y,
            double z,
            RackType rackType, boolean loadingDirectionReversed, RackPlacement rackPlacement,
            int nRacks, int nBays, int nCellsPerBay,
            double rightPassage, double accessZone,
            double storageWidth, double storageLength,
            double aisleWidth, double rackDepth, double cellWidth,
            double rotationAngle,
            double shelvesTiltAngle,
            boolean singleUnitFirst,
            Color shelvesColor, Color frameColor,
            boolean useFullAnimation, int baysBetweenLegs, boolean simplifiedAgentAnimation
    ) {
        super(agent, drawMode, visible);

        this.obstacle = obstacle;
        // A null descriptor is replaced by a new one from the factory. In both cases the
        // descriptor is linked back to this storage before it is stored.
        if(libraryDescriptor == null) {
            libraryDescriptor = IRackSystemDescriptorFactory.create(IStorageDescriptor.class);
        }
        libraryDescriptor.setMarkup(this);
        this.libraryDescriptor = libraryDescriptor;

        this.xPosition = x;
        this.yPosition = y;
        this.zPosition = z;
        this.rackType = rackType;
        this.rackPlacement = rackPlacement;
        this.numberOfBays = nBays;
        this.numberOfRacks = nRacks;
        this.numberOfCellsPerSlot = nCellsPerBay;
        this.accessZone.setMeters(accessZone);
        this.rightPassage.setMeters(rightPassage);
        // The top and bottom passages are fixed at 0, since no constructor parameter sets them.
        this.bottomPassage.setMeters(0.0);
        this.topPassage.setMeters(0.0);

        this.storageWidth.setMeters(storageWidth);
        this.storageLength.setMeters(storageLength);
        this.aisleWidth.setMeters(aisleWidth);
        this.rackDepth.setMeters(rackDepth);
        this.cellWidth.setMeters(cellWidth);
        this.rotation = rotationAngle;

        this.shelvesTiltAngle = shelvesTiltAngle;
        this.shelvesColor = shelvesColor;
        this.frameColor = frameColor;

        this.singleUnitFirst = singleUnitFirst;
        this.useFullAnimation = useFullAnimation;
        this.baysBetweenLegs = baysBetweenLegs;
        this.simplifiedAgentAnimation = simplifiedAgentAnimation;
        this.loadingDirectionReversed = loadingDirectionReversed;
    }

    /**
     * Records {@code storageSystem} in storage.
     * @param storageSystem the storage system this storage belongs to
     */
    @MireMexInternalLibraryAPI
    public void setStorageSystem(RackUnitAggregator storageSystem) {
        // A storage can belong to only one rack system, and a second registration is reported with
        // both system names.
        if(this.storageSystem != null) {
            formatError("Trying to add rack storage %s to two rack systems: %s and %s",
                    getName(), this.storageSystem.getName(), storageSystem.getName());
        }
        this.storageSystem = storageSystem;
    }

    public RackUnitAggregator getStorageSystem() {
        return storageSystem;
    }

    /**
     * Gets whether the storage is an obstacle for all other agents.
     */
    public boolean isObstacle() {
        return obstacle;
    }

    /**
     * Sets whether the storage is an obstacle for all other agents.
     */
    public void setObstacle(boolean value) {
        this.obstacle = value;
    }

    /**
     * Returns whether animation for FIFO/LIFO racks is simplified.
     */
    public boolean isSimplifiedAgentAnimation() {
        return simplifiedAgentAnimation;
    }

    /**
     * Sets whether animation for FIFO/LIFO racks is simplified.
     */
    public void setSimplifiedAgentAnimation(boolean simplifiedAgentAnimation) {
        checkNotInitialized();
        this.simplifiedAgentAnimation = simplifiedAgentAnimation;
    }

    /**
     * Gets shelves color.
     */
    public Color getShelvesColor() {
        // For drive-in racks, reading the shelves color while driveInActive is set is an error.
        if (rackType == RackType.RACK_TYPE_DRIVE_IN && driveInActive) {
            error(Messages.shelvesColorUnavailable);
        }
        return shelvesColor;
    }

    public Color getFrameColor() {
        return frameColor;
    }

    public void setShelvesColor(Color shelvesColor) {
        // Equal colors, including both being null, change nothing and mark no style.
        if (Objects.equals(this.shelvesColor, shelvesColor)) {
            return;
        }
        this.shelvesColor = shelvesColor;
        // Drive-in racks draw no fill, so a new shelves color does not require a fill update.
        if (rackType != RackType.RACK_TYPE_DRIVE_IN) {
            addSvgFlags(DefaultStyles.FILL_COLOR);
        }
    }

    public void setFrameColor(Color frameColor) {
        if (Objects.equals(this.frameColor, frameColor)) {
            return;
        }
        this.frameColor = frameColor;
        addSvgFlags(DefaultStyles.STROKE_COLOR);
    }

    /**
     * Returns the library descriptor of this storage. Internal library method.
     */
    @MireMexInternalAPI
    public IStorageDescriptor getLibraryDescriptor() {
        return libraryDescriptor;
    }

    @Override
    void doInitialize() {
        // Setters validate only single values, so combinations are checked here. FIFO flow and
        // reversed loading require stand-alone placement, and a shelf tilt applies only to flow
        // racks.
        super.doInitialize();
        if (rackType == RackType.RACK_TYPE_FIFO_FLOW && rackPlacement != RackPlacement.RACK_PLACEMENT_STAND_ALONE) {
            error("FIFO flow supported only with stand-alone rack placement");
        }
        // With an odd count, the last back-to-back rack has no partner and getNumberOfAisles
        // rounds down.
        if (rackPlacement == RackPlacement.RACK_PLACEMENT_BACK_TO_BACK && numberOfRacks % 2 != 0) {
            formatError("Number of racks should be even for back-to-back storage. Current value is %s", numberOfRacks);
        }
        if(loadingDirectionReversed && rackPlacement != RackPlacement.RACK_PLACEMENT_STAND_ALONE) {
            error("Only stand alone storage supports reversed loading direction");
        }
        if (shelvesTiltAngle != 0.0 && !isFifoOrLifoFlow()) {
            error("Shelf tilt angle supported only for FIFO/LIFO flow racks");
        }
        if(loadingDirectionReversed && rackPlacement != RackPlacement.RACK_PLACEMENT_STAND_ALONE) {
            error("Loading direction may be reversed only for storage with stand-alone rack placement");
        }
    }

    /**
     * Return a boolean value defining whether the unit is accessible from left side. Internal library method.
     *
     * @param unit unit number
     */
    @MireMexInternalLibraryAPI
    public boolean isUnitAccessibleFromLeftAdd(int unit) {
        return libraryDescriptor.isUnitAccessibleFromLeftAdd(unit);
    }

    /**
     * Return a boolean value defining whether the unit is accessible from right side. Internal library method.
     *
     * @param unit unit number.
     */
    @MireMexInternalLibraryAPI
    public boolean isUnitAccessibleFromRightAdd(int unit) {
        return libraryDescriptor.isUnitAccessibleFromRightAdd(unit);
    }

    /**
     * Return a boolean value defining whether the unit is accessible from left side. Internal library method.
     *
     * @param unit unit number
     */
    @MireMexInternalLibraryAPI
    public boolean isUnitAccessibleFromLeftRemove(int unit) {
        return libraryDescriptor.isUnitAccessibleFromLeftRemove(unit);
    }

    /**
     * Return a boolean value defining whether the unit is accessible from right side. Internal library method.
     * @param unit unit number.
     */
    @MireMexInternalLibraryAPI
    public boolean isUnitAccessibleFromRightRemove(int unit) {
        return libraryDescriptor.isUnitAccessibleFromRightRemove(unit);
    }

    /**
     * Gets number of racks.
     *
     * @return number of racks
     */
    public int getNumberOfRacks() {
        return numberOfRacks;
    }

    /**
     * Sets number of racks.
     *
     * @param n number of racks
     */
    public void setNumberOfRacks(int n) {
        // The value is validated first, and the storage is checked to be editable, before the new
        // value is stored.
        if(n <= 0) {
            error("Number of racks should be more than 0");
        }
        checkNotInitialized();
        this.numberOfRacks = n;
    }

    /**
     * Gets X-coordinate in pixels on the presentation layer.
     *
     * @return X-coordinate
     */
    public double getX() {
        return xPosition;
    }

    /**
     * Sets X-coordinate in pixels on the presentation layer.
     *
     * @param x X-coordinate
     */
    public void setX(double x) {
        checkNotInitialized();
        this.xPosition = x;
    }

    /**
     * Gets Y-coordinate in pixels on the presentation layer.
     *
     * @return Y-coordinate
     */
    public double getY() {
        return yPosition;
    }

    /**
     * Sets Y-coordinate in pixels on the presentation layer.
     *
     * @param y Y-coordinate
     */
    public void setY(double y) {
        checkNotInitialized();
        this.yPosition = y;
    }

    /**
     * Returns the z-coordinate.
     * @return z-coordinate
     */
    public double getZ() {
        return zPosition;
    }

    /**
     * Sets the z-coordinate.
     *
     * @param z z-coordinate
     */
    public void setZ(double z) {
        checkNotInitialized();
        this.zPosition = z;
    }


    /**
     * Gets number of bays.
     *
     * @return number of bays
     */
    public int getNumberOfBays() {
        return numberOfBays;
    }

    /**
     * Sets number of bays.
     *
     * @param n number of bays
     */
    public void setNumberOfBays(int n) {
        if(n <= 0) {
            error("Number of bays should be more than 0");
        }
        checkNotInitialized();
        this.numberOfBays = n;
    }

    /**
     * Gets number of cells per slot.
     *
     * @return number of cells per slot
     */
    public int getNumberOfCellsPerSlot() {
        return numberOfCellsPerSlot;
    }

    /**
     * Sets number of cells per slot.
     *
     * @param n number of cells per slot
     */
    public void setNumberOfCellsPerSlot(int n) {
        if(n <= 0) {
            error("Number of cells should be more than 0");
        }
        checkNotInitialized();
        this.numberOfCellsPerSlot = n;
    }

    /**
     * Slot depth in pixels.
     *
     * @return slot depth in pixels
     */
    @MireMexInternalLibraryAPI
    public double getSlotDepth() {
        return rackDepth.getPixels(getSpace());
    }

    /**
     * Returns the rack depth.
     *
     * @param units returned length units
     *
     * @return the rack depth in specified {@code units}.
     * @see #setRackDepth(double, LengthUnits)
     */
    public double getRackDepth(LengthUnits units) {
        return rackDepth.getValue(getSpace(), units);
    }

    /**
     * Sets the rack depth.
     *
     * @param rackDepth rack depth in {@code units}
     * @param units input length units
     */
    public void setRackDepth(double rackDepth, LengthUnits units) {
        // NaN fails the <= 0 comparison, so the isFinite test is what rejects it.
        if (rackDepth <= 0 || !Double.isFinite(rackDepth)) {
            error("Rack depth should be more than 0");
        }
        checkNotInitialized();
        this.rackDepth.setValue(rackDepth, units);
    }

    /**
     * Gets number of shelves.
     *
     * @return number of shelves
     */
    public int getNumberOfShelves() {
        return libraryDescriptor.getNumberOfShelves();
    }

    /**
     * Sets number of shelves. The value must be more than 0.
     *
     * @param n number of shelves
     */
    public void setNumberOfShelves(int n) {
        if(n <= 0) {
            error("Number of shelves should be finite and more than 0");
        }
        checkNotInitialized();
        libraryDescriptor.setNumberOfShelves(n);
    }

    /**
     * Gets whether inslot speed is specified.
     *
     * @return {@code true} if Inslot speed is specified; otherwise returns {@code false}.
     */
    public boolean isSpecifiedInslotSpeed() {
        return libraryDescriptor.isSpecifiedInslotSpeed();
    }


    /**
     * Sets whether inslot speed is specified.
     *
     * @param specifiedInslotSpeed whether inslot speed is specified
     */
    public void setSpecifiedInslotSpeed(boolean specifiedInslotSpeed) {
        libraryDescriptor.setSpecifiedInslotSpeed(specifiedInslotSpeed);
    }

    /**
     * Returns the inslot speed.
     *
     * @param units speed units
     */
    public double getInslotSpeed(SpeedUnits units) {
        return libraryDescriptor.getInslotSpeed(units);
    }

    /**
     * Sets the inslot speed.
     *
     * @param inslotSpeed new inslot speed
     * @param units specified {@code inslotSpeed} units
     */
    public void setInslotSpeed(double inslotSpeed, SpeedUnits units) {
        libraryDescriptor.setInslotSpeed(inslotSpeed, units);
    }

    /**
     * Cell height in pixels.
     *
     * @return cell height in pixels.
     */
    @MireMexInternalLibraryAPI
    public double getCellHeight() {
        // The shelf height is read in meters and then converted, so it follows the current pixel
        // scale.
        return getSpace().toPixels(libraryDescriptor.getShelfHeight(LengthUnits.METER), LengthUnits.METER);
    }

    /**
     * Gets shelf height.
     *
     * @param units length units
     * @return shelf height
     */
    public double getShelfHeight(LengthUnits units) {
        return libraryDescriptor.getShelfHeight(units);
    }

    /**
     * Sets shelf height.
     * @param value new value
     * @param units specified {@code value} units
     */
    public void setShelfHeight(double value, LengthUnits units) {
        if(!Double.isFinite(value) || value <= 0) {
            error("Shelf height should be finite and more than 0");
        }
        checkNotInitialized();
        libraryDescriptor.setShelfHeight(value, units);
    }


    /**
     * Gets aisle width.
     * @return aisle width in pixels.
     */
    @MireMexInternalLibraryAPI
    public double getAisleWidth() {
        return aisleWidth.getPixels(getSpace());
    }

    /**
     * Gets aisle width.
     * @return aisle width
     */
    public double getAisleWidth(LengthUnits units) {
        return aisleWidth.getValue(getSpace(), units);
    }

    /**
     * Sets aisle width.
     * @param value new aisle width value
     * @param units specified {@code value} units
     */
    public void setAisleWidth(double value, LengthUnits units) {
        if(!Double.isFinite(value) || value <= 0) {
            error("Aisle width should be finite and more than 0");
        }
        checkNotInitialized();
        aisleWidth.setValue(value, units);
    }

    @MireMexInternalLibraryAPI
    public double getCellDepth() {
        return getSpace().toPixels(getCellDepth(LengthUnits.METER), LengthUnits.METER);
    }

    /**
     * Returns a cell depth.
     *
     * @param units length units
     * @return a cell depth
     */
    @MireMexInternalAPI
    public double getCellDepth(LengthUnits units) {
        // The rack depth is split evenly between cells: 5 m with 2 cells per slot gives 2.5 m.
        // setNumberOfCellsPerSlot rejects 0.
        return rackDepth.getValue(getSpace(), units) / numberOfCellsPerSlot;
    }

    /**
     * Unit length in pixels: cell width multiplied by the number of bays.
     */
    @MireMexInternalAPI
    public double getUnitLength() {
        // With the defaults, 1 m × 5 bays = 5 m.
        return this.getCellWidth() * this.getNumberOfBays();
    }

    /**
     * Full slot height in pixels.
     */
    @MireMexInternalAPI
    public double getUnitHeight() {
        return getNumberOfShelves() * getCellHeight();
    }

    /**
     * Returns the Access zone width.
     *
     * @param units length units
     */
    public double getAccessZone(LengthUnits units) {
        return accessZone.getValue(this, units);
    }

    /**
     * Sets the Access zone width.
     *
     * @param value new value
     * @param units specified {@code value} units
     */
    public void setAccessZone(double value, LengthUnits units) {
        if(!Double.isFinite(value) || value <= 0) {
            error("Access zone width should be finite and more than 0");
        }
        checkNotInitialized();
        accessZone.setValue(value, units);
    }

    @MireMexInternalLibraryAPI
    public double getLeftPassage() {
        // The left passage is the access zone.
        return accessZone.getPixels(getSpace());
    }

    @MireMexInternalLibraryAPI
    public double getRightPassage() {
        return rightPassage.getPixels(getSpace());
    }

    @MireMexInternalLibraryAPI
    public double getCellWidth() {
        return cellWidth.getPixels(getSpace());
    }

    /**
     * Gets cell width.
     * @param units length units
     * @return cell width
     * @see #setCellWidth(double, LengthUnits)
     */
    public double getCellWidth(LengthUnits units) {
        return cellWidth.getValue(getSpace(), units);
    }

    /**
     * Sets cell width.
     * @param value new cell width value
     * @param units specified {@code value} units
     */
    public void setCellWidth(double value, LengthUnits units) {
        if(!Double.isFinite(value) || value <= 0) {
            error("Cell width should be finite and more than 0");
        }
        checkNotInitialized();
        cellWidth.setValue(value, units);
    }

    /**
     * Return a boolean value defining whether the unit has available cells. Internal library method.
     *
     * @param unit unit index
     * @param agent agent
     * @return a boolean value
     */
    @MireMexInternalLibraryAPI
    public boolean unitHasAvailableCells(int unit, Agent agent) {
        return libraryDescriptor.unitHasAvailableCells(unit, agent);
    }

    /**
     * Gets orientation angle about the Z-axis.
     *
     * @return orientation angle in radians
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Sets orientation angle about the Z-axis.
     *
     * @param rotation rotation angle in radians
     */
    public void setRotation(double rotation) {
        if(!Double.isFinite(rotation)) {
            error("Rotation should be finite");
        }
        checkNotInitialized();
        this.rotation = rotation;
    }

    public double getShelvesTiltAngle() {
        return shelvesTiltAngle;
    }

    /**
     * Set shelves tilt angle.
     *
     * @param shelvesTiltAngle tilt angle in radians
     */
    public void setShelvesTiltAngle(double shelvesTiltAngle) {
        if(!Double.isFinite(shelvesTiltAngle)) {
            error("Tilt angle should be finite");
        }
        // The angle must lie in [0, π/2); a right angle or more is rejected.
        if(shelvesTiltAngle < 0 || shelvesTiltAngle >= Math.PI / 2) {
            error("Invalid tilt angle");
        }
        checkNotInitialized();
        this.shelvesTiltAngle = shelvesTiltAngle;
    }

    /**
     * Gets whether the loading direction is reversed.
     */
    public boolean isLoadingDirectionReversed() {
        return loadingDirectionReversed;
    }

    /**
     * Sets whether it is necessary to reverse the loading direction.
     *
     * @param loadingDirectionReversed whether it is necessary to reverse the loading direction
     */
    public void setReverseLoadingDirection(boolean loadingDirectionReversed) {
        checkNotInitialized();
        this.loadingDirectionReversed = loadingDirectionReversed;
    }

    /**
     * Gets the type of the rack for the storage. One of {@link RackType} values.
     *
     * @return rack type
     */
    public RackType getRackType() {
        return rackType;
    }

    /**
     * Sets the type of the rack. Cannot be null.
     *
     * @param rackType rack type
     */
    public void setRackType(RackType rackType) {
        if(rackType == null) {
            error("Rack type cannot be null");
        }
        checkNotInitialized();
        this.rackType = rackType;
    }

    /**
     * Gets the configuration of rack placement.
     *
     * @return storage configuration
     */
    public RackPlacement getRackPlacement() {
        return rackPlacement;
    }

    /**
     * Sets storage configuration. Cannot be null.
     *
     * @param rackPlacement storage configuration
     */
    public void setRackPlacement(RackPlacement rackPlacement) {
        if(rackPlacement == null) {
            error("Rack placement cannot be null");
        }
        checkNotInitialized();
        this.rackPlacement = rackPlacement;
    }

    /**
     * Returns whether {@code (x, y)} point lies in this storage.
     * @param x model space coordinate.
     * @param y model space coordinate.
     */
    @Override
    public boolean contains(double x, double y) {
        // The point is moved into the storage frame: translated by (x, y) and rotated by
        // -rotation. It is then tested against the unrotated box that getCorners uses, shifted
        // left by the access zone and down by the bottom passage, edges included.
        double xLocal = x - getX();
        double yLocal = y - getY();
        Point p = new Point(xLocal, yLocal);
        EngineUtilities.rotatePoint(0, 0, p, Math.sin(- rotation), Math.cos(- rotation));
        double left = accessZone.getPixels(getSpace());
        double bottom = bottomPassage.getPixels(getSpace());
        return  p.x >= -left && p.x <= getFullWidth() - left &&
                p.y >= -bottom && p.y <= getFullHeight() - bottom;
    }

    @Override
    public BoundingRectangle getBoundingRectangle() {
        return new BoundingRectangle(getCorners());
    }

    @MireMexInternalAPI
    public Point[] getCorners() {
        // The box starts left of (x, y) by the access zone and below it by the bottom passage. Its
        // corners are then rotated about (x, y) itself, not about the box corner.
        double localX = getX() - accessZone.getPixels(getSpace());
        double localY = getY() - bottomPassage.getPixels(getSpace());
        double w = getFullWidth();
        double h = getFullHeight();
        Point[] shape = new Point[4];
        shape[0] = new Point(localX, localY);
        shape[1] = new Point(localX + w, localY);
        shape[2] = new Point(localX + w, localY + h);
        shape[3] = new Point(localX, localY + h);
        EngineUtilities.rotatePoints(getX(), getY(), shape, rotation);
        return shape;
    }

    /**
     * Returns the number of aisles between racks.
     *
     * @see #getRackPlacement()
     * @see #getNumberOfRacks()
     */
    @MireMexInternalAPI
    public double getNumberOfAisles() {
        // Back-to-back racks share one aisle per pair, so 4 racks give 1 aisle, while 4
        // stand-alone racks give 3. Integer division rounds down for an odd rack count, which
        // doInitialize reports. Any other placement has no aisles.
        switch(getRackPlacement()) {
            case RACK_PLACEMENT_STAND_ALONE:
                return getNumberOfRacks() - 1;
            case RACK_PLACEMENT_BACK_TO_BACK:
                return getNumberOfRacks()/2 - 1;
            default: return 0;
        }
    }

    /**
     * Utility method. The width in pixels of the whole computed storage.
     */
    @MireMexInternalAPI
    public double getFullWidth() {
        // With the defaults (back-to-back, 4 racks of 5 m, aisle 3 m, right passage 0, access zone
        // 3 m), this gives 20 + 3 + 0 + 3 = 26 m, converted to pixels.
        return
            getNumberOfRacks() * rackDepth.getPixels(getSpace()) +
            getNumberOfAisles() * aisleWidth.getPixels(getSpace()) +
            rightPassage.getPixels(getSpace()) +
            accessZone.getPixels(getSpace());
    }

    /**
     * Height in pixels.
     */
    @MireMexInternalAPI
    public double getFullHeight() {
        // With the defaults, 5 bays of 1 m give a unit length of 5 m. No method here sets the top
        // or bottom passage to anything other than 0.
        return
            getUnitLength() +
            topPassage.getPixels(getSpace()) +
            bottomPassage.getPixels(getSpace());
    }

    /**
     * Returns total storage capacity.
     *
     * @return total number of agents this storage can contain
     */
    public int capacity() {
        checkInitialized();
        return libraryDescriptor.capacity();
    }

    /**
     * Returns the total number of agents that were put into this storage.
     *
     * @return number of agents put by this storage
     */
    public int nStored() {
        return libraryDescriptor.nStored();
    }

    /**
     * Returns the total number of agents that were pulled from this storage.
     *
     * @return number of agents pulled from this storage
     */
    public int nRetrieved() {
        return libraryDescriptor.nRetrieved();
    }

    /**
     * Returns the storage utilization.
     *
     * @return utilization
     */
    public double utilization() {
        return libraryDescriptor.utilization();
    }

    /**
     * Resets the statistics of this storage.
     */
    public void resetStats() {
        libraryDescriptor.resetStats();
    }

    /**
     * Reserves space for the passed {@code agent} in the given slot.
     *
     * @param agent any agent
     * @param unit  unit index (e.g. 0...nRacks-1)
     * @param level second slot index
     * @param slot  third slot index
     */
    public void setReservation(Agent agent, int unit, int level, int slot) {
        checkInitialized();
        if (agent == null) {
            error("Agent cannot be null");
        }
        libraryDescriptor.reserve(unit, level, slot, agent);
    }

    /**
     * Reserves space for the agent in the slot.
     *
     * @param agent agent
     * @param slot storage slot
     */
    public void setReservation(Agent agent, StorageSlot slot){
        // The slot's rack, bay and shelf are passed as the unit, level and slot arguments, in that
        // order.
        setReservation(agent, slot.getRack(), slot.getBay(), slot.getShelf());
    }

    /**
     * Reserves space for the passed {@code agent} in the given bay.
     *
     * @param agent any agent
     * @param unit  unit index (e.g. 0...nRacks-1)
     * @param bay   bay index
     */
    public void setReservation(Agent agent, int unit, int bay) {
        checkInitialized();
        if (agent == null) {
            error("Agent cannot be null");
        }
        libraryDescriptor.reserve(unit, bay, agent);
    }

    /**
     * Cancels the reservation.
     *
     * @param agent previously reserved agent
     */
    public void cancelReservation(Agent agent) {
        checkInitialized();
        libraryDescriptor.unreserve(agent);
    }

    /**
     * Removes an {@code agent} from the storage.
     *
     * @param agent agent
     * @return retrieved agent
     */
    public Agent retrieve(Agent agent) {
        checkInitialized();
        return libraryDescriptor.retrieveAgent(agent);
    }

    /**
     * Removes and returns the agent from the specified location.
     *
     * @param unit  storage unit index, starting from 0
     * @param level shelf index, starting from 0
     * @param cell  unit cell index, starting from 0
     * @return agent or null
     * @see #retrieve(int)
     * @see #retrieve(int, int)
     */
    public Agent retrieve(int unit, int level, int cell) {
        checkInitialized();
        return libraryDescriptor.retrieve(unit, level, cell);
    }

    /**
     * Removes and returns the agent from the specified location.
     *
     * @param unit unit index, starting from 0
     * @param cell unit cell index, starting from 0
     * @return agent or null
     * @see #retrieve(int, int, int)
     * @see #retrieve(int)
     */
    public Agent retrieve(int unit, int cell) {
        checkInitialized();
        return libraryDescriptor.retrieve(unit, cell);
    }

    /**
     * Removes and returns the agent from the specified unit.
     *
     * @param unit unit index, starting from 0
     *
     * @see #retrieve(int, int, int)
     * @see #retrieve(int, int)
     * @return agent or null
     */
    public Agent retrieve(int unit) {
        checkInitialized();
        return libraryDescriptor.retrieve(unit);
    }

    /**
     * Disables all the cells in the unit.
     *
     * @param unit unit's index
     * @see #deactivateCells(int, int)
     */
    public void deactivateCells(int unit) {
        checkInitialized();
        libraryDescriptor.deactivateCells(unit);
    }

    /**
     * Disables all the cells in the {@code bay} of the unit.
     *
     * @param unit unit's index
     * @param bay  bay index
     * @see #deactivateCells(int)
     */
    public void deactivateCells(int unit, int bay) {
        checkInitialized();
        libraryDescriptor.deactivateCells(unit, bay);
    }

    /**
     * Disables all the cells in the slot.
     *
     * @param unit unit's index
     * @param level second slot index
     * @param slot third slot index
     * @see #deactivateCells(int)
     */
    public void deactivateCells(int unit, int level, int slot) {
        checkInitialized();
        libraryDescriptor.deactivateCells(unit, level, slot);
    }

    /**
     * Returns a total number of reserved cells.
     *
     * @return a total number of reserved cells
     * @see #setReservation(Agent, int, int, int)
     * @see #setReservation(Agent, int, int)
     */
    public int nReservedCells() {
        checkInitialized();
        return libraryDescriptor.nReserved();
    }

    /**
     * Returns whether the slot has space.
     *
     * @param unit unit's index
     * @param level second slot index
     * @param slot  third slot index
     * @return whether the slot has space
     */
    public boolean hasSpace(int unit, int level, int slot) {
        checkInitialized();
        return libraryDescriptor.hasSpace(unit, level, slot);
    }

    /**
     * Returns whether storage has free cells.
     */
    public boolean hasSpace() {
        checkInitialized();
        return libraryDescriptor.hasSpace();
    }

    /**
     * Returns a list of reserved cells in the slot.
     *
     * @param unit unit's index
     * @param level second slot index
     * @param slot third slot index
     * @see #setReservation(Agent, int, int, int)
     */
    public List<StorageCell> reservedCells(int unit, int level, int slot) {
        checkInitialized();
        return libraryDescriptor.reservedCells(unit, level, slot);
    }

    /**
     * Returns a list of reserved cells in the bay.
     *
     * @param unit unit's index
     * @param slot bay
     * @see #setReservation(Agent, int, int)
     */
    public List<StorageCell> reservedCells(int unit, int slot) {
        checkInitialized();
        return libraryDescriptor.reservedCells(unit, slot);
    }

    /**
     * Store the <code>agent</code> to any available location.
     *
     * @param agent agent to store.
     */
    public void store(Agent agent) {
        checkInitialized();
        if(agent == null) {
            formatError(Messages.argumentIsNull, "agent");
        }
        libraryDescriptor.store(agent);
    }

    /**
     * Stores the {@code agent} in the unit.
     *
     * @param agent agent to store
     * @param unit unit index, starting from 0
     */
    public void store(Agent agent, int unit) {
        checkInitialized();
        if(agent == null) {
            formatError(Messages.argumentIsNull, "agent");
        }
        libraryDescriptor.store(agent, unit);
    }

    /**
     * Stores the {@code agent} in the slot.
     *
     * @param agent agent to store
     * @param unit unit index, starting from 0
     * @param slotIndex slot index, starting from 0
     */
    public void store(Agent agent, int unit, int slotIndex) {
        checkInitialized();
        if(agent == null) {
            formatError(Messages.argumentIsNull, "agent");
        }
        libraryDescriptor.store(agent, unit, slotIndex);
    }

    /**
     * Stores the {@code agent} in the given location.
     *
     * @param agent agent to store
     * @param unit unit index, starting from 0
     * @param shelf second location index, starting from 0
     * @param cell third location index, starting from 0
     * @see #store(Agent, StorageSlot)
     */
    public void store(Agent agent, int unit, int shelf, int cell) {
        checkInitialized();
        if(agent == null) {
            formatError(Messages.argumentIsNull, "agent");
        }
        libraryDescriptor.store(agent, unit, shelf, cell);
    }

    /**
     * Stores the {@code agent} in the {@code slot}.
     *
     * @param agent agent to store
     * @param slot  storage slot
     * @see #store(Agent, int, int, int)
     */
    public void store(Agent agent, StorageSlot slot){
        // The slot's rack, bay and shelf are passed as the unit, shelf and cell arguments, in that
        // order.
        store(agent, slot.getRack(), slot.getBay(), slot.getShelf());
    }

    private List<Agent> listAgentsInCell(int unit, int shelf, int slot, int cell) {
        checkInitialized();
        return libraryDescriptor.getAgentsInCell(unit, shelf, slot, cell);
    }

    /**
     * Returns the first agent in the given cell, or {@code null} if the cell is empty.
     *
     * @param level first cell index
     * @param bay   second cell index
     * @param rack  third cell index
     * @param cell  cell index, 0..nCells-1
     * @return agent in the cell or null
     */
    public Agent getAgentInCell(int level, int bay, int rack, int cell) {
        List<Agent> agents = listAgentsInCell(level, bay, rack, cell);
        // When a cell holds several agents, only the first is returned.
        return agents.isEmpty()? null : agents.get(0);
    }

    /**
     * Lists agents that are currently in storage.
     *
     * @return list of agents
     */
    public List<Agent> getAgents() {
        checkInitialized();
        return libraryDescriptor.getAgents();
    }

    /**
     * Gets a cell that contains the {@code agent}.
     *
     * @param agent Agent
     *
     * @return StorageCell cell with the agent
     */
    public StorageCell getCell(Agent agent) {
        checkInitialized();
        if(agent == null) {
            error("Agent cannot be null");
        }
        return libraryDescriptor.getCell(agent);
    }

    /**
     * Returns a cell for the specified parameters.
     *
     * @param unit unit's index
     * @param level second cell index
     * @param slot third cell index
     * @param cell  cell index
     */
    public StorageCell getCell(int unit, int level, int slot, int cell) {
        checkInitialized();
        return libraryDescriptor.getCell(unit, level, slot, cell);
    }

    /**
     * Returns storage slot.
     */
    public StorageSlot getSlot(int unit, int level, int slot){
        checkInitialized();
        return libraryDescriptor.getSlotPointer(unit, level, slot);
    }

    /**
     * Lists all cells in storage.
     *
     * @return all cells
     */
    public List<StorageCell> getCells() {
        checkInitialized();
        return libraryDescriptor.getCells();
    }

    /**
     * Randomly selects an agent in the storage using the engine's default random generator.
     *
     * @return random agent or null if storage is empty
     */
    public Agent getRandomAgent() {
        checkInitialized();
        // An empty storage returns null without drawing a random number. Otherwise the pick uses
        // the engine's default random generator.
        Collection<Agent> agents = libraryDescriptor.getAgents();
        if(agents.isEmpty()) {
            return null;
        }
        return Utilities.getRandom(agents, getSpace().getEngine().getDefaultRandomGenerator());
    }

    /**
     * Returns whether an {@code agent} is in this storage.
     *
     * @param agent Agent
     *
     * @return whether an agent is in this storage
     */
    public boolean contains(Agent agent) {
        checkInitialized();
        return libraryDescriptor.contains(agent);
    }

    /**
     * Returns the number of agents in this storage.
     *
     * @return the storage's occupancy
     */
    public int size() {
        checkInitialized();
        return libraryDescriptor.size();
    }

    /**
     * Returns a random slot that has a free cell.
     *
     * @see #getSlot(int, int, int)
     * @see #getRandomFreeCell()
     * @return storage slot pointer or null.
     */
    public StorageSlot getRandomAvailableSlot(){
        checkInitialized();
        return libraryDescriptor.getRandomAvailableSlot();
    }

    /**
     * Returns a free cell.
     *
     * @see #freeCells(int, int, int)
     * @return free cell or null.
     */
    public StorageCell getRandomFreeCell(){
        checkInitialized();
        return libraryDescriptor.getRandomFreeCell();
    }

    /**
     * Returns a list of free cells in the unit.
     *
     * @param unit the unit index
     * @return list of cells
     */
    public List<StorageCell> freeCells(int unit) {
        checkInitialized();
        return libraryDescriptor.freeCellsInUnit(unit);
    }

    /**
     * Returns a list of free cells in the bay.
     *
     * @param unit unit index
     * @param slot bay index
     * @return list of cells
     */
    public List<StorageCell> freeCells(int unit, int slot) {
        checkInitialized();
        return libraryDescriptor.freeCellsInBay(unit, slot);
    }

    /**
     * Returns a list of free cells in the slot.
     *
     * @param unit unit index
     * @param level second slot index
     * @param slot third slot index
     * @return list of cells
     */
    public List<StorageCell> freeCells(int unit, int level, int slot) {
        checkInitialized();
        return libraryDescriptor.freeCellsInSlot(unit, level, slot);
    }

    /**
     * Returns whether the cell is free.
     *
     * @param unit internal rack index (0...nRacks-1)
     * @param level second cell index
     * @param slot third cell index
     * @param cell cell index (0...nCellsPerBay-1)
     * @return whether the cell is free
     *
     */
    @MireMexInternalAPI
    public boolean isFree(int unit, int level, int slot, int cell){
        checkInitialized();
        return libraryDescriptor.isFree(unit, level, slot, cell);
    }

    /**
     * Returns a number of free cells
     *
     * @return number of free cells
     */
    public int nFreeCells() {
        checkInitialized();
        return libraryDescriptor.nFreeCells();
    }

    /**
     * Returns a number of free cells
     *
     * @param unit the unit index
     *
     * @return number of free cells in unit.
     */
    public int nFreeCells(int unit) {
        checkInitialized();
        return libraryDescriptor.nFreeCells(unit);
    }

    /**
     * Returns a number of free cells
     *
     * @param unit unit index
     * @param slot slot index
     *
     * @return number of free cells in bay
     */
    public int nFreeCells(int unit, int slot) {
        checkInitialized();
        return libraryDescriptor.nFreeCells(unit, slot);
    }

    /**
     * Returns a number of free cells
     *
     * @param unit unit index
     * @param level level index
     * @param slot slot index
     *
     * @return number of free cells in slot
     */
    public int nFreeCells(int unit, int level, int slot) {
        checkInitialized();
        return libraryDescriptor.nFreeCells(unit, level, slot);
    }

    @MireMexInternalAPI
    public void enableDebugAnimator(final ShapeDrawMode debugDrawMode) {
        checkInitialized();
        libraryDescriptor.enableDebugAnimator(debugDrawMode);
    }

    @MireMexInternalAPI
    public void enableGeometryAnimator() {
        checkInitialized();
        libraryDescriptor.enableGeometryAnimator();
    }

    @MireMexInternalAPI
    public void setIgnoreCellAccessibility(boolean ignore) {
        libraryDescriptor.setIgnoreCellAccessibility(ignore);
    }

    @MireMexInternalAPI
    public boolean isIgnoreCellAccessibility() {
        return libraryDescriptor.isIgnoreCellAccessibility();
    }

    @MireMexInternalAPI
    public boolean isSingleUnitFirst() {
        return singleUnitFirst;
    }

    public void onAgentStorage(Agent agent, StorageCell cell) {
        libraryDescriptor.onAgentStorage(agent, cell);
    }

    public void onAgentRetrieval(Agent agent, StorageCell cell) {
        libraryDescriptor.onAgentRetrieval(agent, cell);
    }

    private Color getFillColor() {
        // Drive-in racks are drawn without fill.
        return rackType == RackType.RACK_TYPE_DRIVE_IN ? null : shelvesColor;
    }

    @Override
    protected String getSvgTagName() {
        return "MarkupRackStorage";
    }

    @Override
    @MireMexInternalAPI
    public SVGElement updateSVGProperties(List<SVGCommand> commands, ShapeDrawMode parentDrawMode, boolean isRun, SVGElement parentGroup, SVGElement previousSibling) {
        if (super.updateSVGProperties(commands, parentDrawMode, isRun, parentGroup, previousSibling) == null){
            return null;
        }
        if (shapeCanvas != null) {
            // While the canvas has SVG id 0, COLOR_MAP is marked so that "use-color-map" is
            // emitted.
            if (shapeCanvas.getSVGId() == 0) {
                addSvgFlags(DefaultStyles.COLOR_MAP);
            }
            // The canvas is updated as a child of this storage and uses only the draw modes that
            // the storage and its parent share.
            shapeCanvas.updateSVGProperties(commands, getDrawMode().intersection(parentDrawMode), isRun, this, null);
        }
        return parentGroup;
    }

    @Override
    @MireMexInternalAPI
    public void resetSVGState() {
        super.resetSVGState();
        if (shapeCanvas != null) {
            shapeCanvas.resetSVGState();
        }
    }

    @Override
    @MireMexInternalAPI
    public SVGElement findSVGElement(long svgId) {
        // The storage's own element is searched first, then the canvas.
        SVGElement elem = super.findSVGElement(svgId);
        if (elem != null) {
            return elem;
        }
        if (shapeCanvas != null) {
            return shapeCanvas.findSVGElement(svgId);
        } else {
            return null;
        }
    }

    @Deprecated
    private String getRackConfiguration() {
        // Translates the placement into the string written as "rack-configuration"; any other
        // placement is reported as unsupported.
        switch (rackPlacement) {

            case RACK_PLACEMENT_STAND_ALONE:
                return rackConfigSingleBay;

            case RACK_PLACEMENT_BACK_TO_BACK:
                return rackConfigBackToBack;

            default:
                error("Unsupported rack placement");
                return null;
        }
    }

    @Override
    protected void collectSvgAttributes(List<String> attributeNames, List<String> attributeValues) {
        super.collectSvgAttributes(attributeNames, attributeValues);
        if (hasSvgFlags(DefaultStyles.POSITION)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, getX(), getY(), getRotation());
        }
        if (hasSvgFlags(DefaultStyles.STROKE_COLOR)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "stroke", frameColor);
        }
        if (hasSvgFlags(DefaultStyles.FILL_COLOR)) {
            // Drive-in racks have no fill, because getFillColor returns null for them.
            DefaultStyles.addAttribute(attributeNames, attributeValues, "fill", getFillColor());
        }
        if (hasSvgFlags(DefaultStyles.RACK_DATA)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "single-unit-first", Boolean.valueOf(singleUnitFirst));
            DefaultStyles.addAttribute(attributeNames, attributeValues, "rack-type", rackType);
            DefaultStyles.addAttribute(attributeNames, attributeValues, "rack-configuration", getRackConfiguration());
            DefaultStyles.addAttribute(attributeNames, attributeValues, "rack-flipped", Boolean.valueOf(loadingDirectionReversed));
            // "rack-data" holds six space-separated values in fixed order: racks, bays and cells
            // per slot, then rack depth, cell width and aisle width in pixels.
            StringJoiner rackData = new StringJoiner(" ");
            rackData.add(String.valueOf(numberOfRacks));
            rackData.add(String.valueOf(numberOfBays));
            rackData.add(String.valueOf(getNumberOfCellsPerSlot()));
            rackData.add(SVGUtils.svgNumberFormat(rackDepth.getPixels(this)));
            rackData.add(SVGUtils.svgNumberFormat(cellWidth.getPixels(this)));
            rackData.add(SVGUtils.svgNumberFormat(aisleWidth.getPixels(this)));
            DefaultStyles.addAttribute(attributeNames, attributeValues, "rack-data", rackData);
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-n-levels", getNumberOfShelves());
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-level-height", SVGUtils.svgNumberFormat(getCellHeight()));
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-bays-between-legs", SVGUtils.svgNumberFormat(baysBetweenLegs));
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-tilt-angle", SVGUtils.svgNumberFormat(shelvesTiltAngle));
        }
        // Every recorded shift is written, including zeros that mark slots which have stopped
        // shifting. The zero entries are then dropped, so each reset is sent once and the map does
        // not keep growing.
        if(hasSvgFlags(DefaultStyles.SLOT_SHIFT) && !slotShifts.isEmpty() ) {
            slotShifts.entrySet().stream().forEach(entry -> DefaultStyles.addAttribute(
                    attributeNames, attributeValues, "3d-slot-shift", entry.getKey() + ":" + entry.getValue())
            );
            slotShifts.entrySet().removeIf(entry -> entry.getValue() == 0.0);
        }
        if (hasSvgFlags(DefaultStyles.COLOR_MAP)) {
            DefaultStyles.addAttribute(attributeNames, attributeValues, "use-color-map");
        }
        if (hasSvgFlags(DefaultStyles.Z_POSITION)) {
            // The z written is the storage's own z plus the z of the level it sits on.
            DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-z", getZ() + getOutsideLevelZ());
        }
        // Nothing is sent for cell colors until updateColorMap has run at least once.
        if (pendingCellColors != null) {
            HashMap<Color, List<Integer>> colorMap = null;
            // When rack data is re-sent, every color already sent is emitted again, grouped by
            // color, before the pending changes are added.
            if (hasSvgFlags(DefaultStyles.RACK_DATA)) {
                if (!cellColors.isEmpty()) {
                    colorMap = new HashMap<>();
                }
                for (Integer id : cellColors.keySet()) {
                    addCellToColorMap(colorMap, id, cellColors.get(id));
                }
            }
            for (Integer id : pendingCellColors.keySet()) {
                Color color = pendingCellColors.get(id);
                // Only cells whose color actually changed are added to the output. Every pending
                // entry is then committed, and a null color removes the cell from the sent set.
                if (!Objects.equals(cellColors.get(id), color)) {
                    if (colorMap == null) {
                        colorMap = new HashMap<>();
                    }
                    addCellToColorMap(colorMap, id, color);
                }
                if (color == null) {
                    cellColors.remove(id);
                } else {
                    cellColors.put(id, color);
                }
            }
            // The queue is cleared after committing, so each change is sent once.
            pendingCellColors.clear();
            if (colorMap != null) {
                // One "3d-cells" attribute is written per color, with the value
                // "color:id1,id2,...". Colors with an empty id list write nothing.
                colorMap.forEach((color, ids) -> {
                    if (ids.size() > 0) {
                        StringJoiner value = new StringJoiner(",");
                        ids.forEach(id -> value.add(id.toString()));
                        DefaultStyles.addAttribute(attributeNames, attributeValues, "3d-cells", SVGUtils.svgColor(color) + ":" + value);
                    }
                });
            }
        }
    }


    /**
     * Groups cell ids by color so that each color is written once. A null color is a valid HashMap
     * key and collects the cells being cleared.
     */
    private void addCellToColorMap(HashMap<Color, List<Integer>> colorMap, Integer id, Color color) {
        if (colorMap.containsKey(color)) {
            colorMap.get(color).add(id);
        } else {
            List<Integer> values = new ArrayList<>();
            values.add(id);
            colorMap.put(color, values);
        }
    }

    /**
     * Whether the cells of the rack are indexed in the opposite direction.
     */
    @MireMexInternalAPI
    public boolean isInvertedRack(int rack) {
        // Stand-alone racks all follow the reversed-loading flag. Back-to-back racks alternate:
        // odd racks, the second of each pair, are inverted.
        switch(rackPlacement) {

            case RACK_PLACEMENT_STAND_ALONE:
                return loadingDirectionReversed;
            case RACK_PLACEMENT_BACK_TO_BACK:
                if((rack % 2 != 0)) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    private boolean isFifoOrLifoFlow() {
        return rackType == RackType.RACK_TYPE_FIFO_FLOW || rackType == RackType.RACK_TYPE_LIFO_FLOW;
    }

    @MireMexInternalAPI
    public void updateColorMap(int unit, int bay, int level, int cell, Color color) {
        double rackDepth = this.rackDepth.getPixels(this);
        double aisleWidth = this.aisleWidth.getPixels(this);
        double cellWidth = this.cellWidth.getPixels(this);
        // With the defaults (5 m depth, 1 cell per slot), the cell depth equals the rack depth.
        double cellDepth = rackDepth / getNumberOfCellsPerSlot();
        // Back-to-back racks are laid out in pairs, with one aisle per pair.
        boolean isOppositeAccess = getRackPlacement() == RackPlacement.RACK_PLACEMENT_BACK_TO_BACK;

        // The canvas is created on the first call and sized from the geometry at that moment;
        // later geometry changes do not resize it. Its width is getFullWidth without the passages:
        // 4 back-to-back racks of 5 with aisle 3 give 4 × 5 + 1 × 3 = 23.
        if (shapeCanvas == null) {
            double width = isOppositeAccess ?
                    numberOfRacks * rackDepth + (numberOfRacks / 2 - 1) * aisleWidth :
                    numberOfRacks * rackDepth + (numberOfRacks - 1) * aisleWidth;
            double height = numberOfBays * cellWidth;

            shapeCanvas = new ShapeCanvas(true, 0.0, 0.0, 0.0, width, height) {

                private static final long serialVersionUID = -4557318317116740375L;

                @Override
                public Presentable getPresentable() {
                    return Storage.this.getSpace();
                }
            };
        }
        // Reversed loading mirrors the rack order: with 4 racks, unit 0 is drawn as rack 3. The
        // mapped index is then used for the inversion test, the position and the id; the agent
        // lookup uses the caller's index.
        int lookupUnit = unit;
        if(loadingDirectionReversed) {
            unit = numberOfRacks - 1 - unit;
        }
        // Inverted racks count cells from the other end. With 3 cells per slot, cell 0 is drawn at
        // position 2, and with 1 cell per slot the index is always 0.
        int cellIndex = isInvertedRack(unit)? numberOfCellsPerSlot - 1 - cell : cell;
        // For back-to-back racks the integer division unit / 2 adds one aisle per completed pair,
        // so racks 0 and 1 touch and rack 2 starts after the first aisle. With rack depth 5, aisle
        // 3 and unit 3 this gives 15 + 3 = 18. For stand-alone racks every rack is followed by an
        // aisle, so unit 3 gives 3 × (5 + 3) = 24.
        double x = isOppositeAccess ?
                unit * rackDepth + (unit / 2) * aisleWidth + cellIndex * (cellDepth):
                unit * (rackDepth + aisleWidth) + cellIndex * (cellDepth);
        double y = bay * cellWidth;
        // The cell is cleared first, so a cell that has become empty shows no color left over from
        // an earlier agent.
        shapeCanvas.clearRectangle(x, y, cellDepth, cellWidth);

        // the topmost occupied shelf defines the cell color
        for (int levelIndex = getNumberOfShelves() - 1; levelIndex >= 0; --levelIndex) {
            Agent depositedAgent = getAgentInCell(lookupUnit, bay, levelIndex, cell);
            if (depositedAgent != null) {
                Color agentColor = depositedAgent.getColor();
                // The fill is inset by 1 pixel on each side, so a gap stays visible between
                // neighbouring cells.
                shapeCanvas.fillRectangle(x + 1, y + 1, cellDepth - 2, cellWidth - 2, agentColor);
                break;
            }
        }

        // Both maps are created together here. pendingCellColors being non-null therefore implies
        // cellColors is non-null, which appendSVGProperties relies on.
        if (cellColors == null) {
            cellColors = new HashMap<>();
            pendingCellColors = new HashMap<>();
        }
        int cellsPerBay = getNumberOfCellsPerSlot();
        int bays = getNumberOfBays();
        // Flat cell id: the cell index varies fastest, then bay, rack and shelf level. With 1 cell
        // per slot, 5 bays and 4 racks, cellIndex 0, bay 2, unit 3 and level 1 give 0 + 2 + 15 +
        // 20 = 37. The id is built from the remapped unit and the inverted cell index, so it
        // follows drawing order rather than the caller's indices.
        int id = cellIndex + bay * cellsPerBay + unit * cellsPerBay * bays + level * cellsPerBay * bays * getNumberOfRacks();
        // A color is queued when it differs from the last one sent, or when the id is already
        // queued. In the second case a later update overwrites the earlier one, even if it returns
        // to the color already sent.
        if(pendingCellColors.containsKey(id) || !Objects.equals(cellColors.get(id), color)) {
            pendingCellColors.put(id, color);
        }
    }

    @Override
    public void updateDynamicProperties() {

        // Slot shifting applies only to FIFO and LIFO flow racks.
        if(!isFifoOrLifoFlow()) {
            return;
        }
        // Inside a rack system, the system decides whether simplified animation is used. The
        // storage's own flag is consulted only when it stands alone.
        if(storageSystem != null && !((IStorageSystem)storageSystem).isSimplifiedAnimation(this)) {
            return;
        }
        if(storageSystem == null && !simplifiedAgentAnimation) {
            return;
        }
        // Previous shifts are set to zero rather than removed. A slot no longer reported keeps a 0
        // entry, so the next SVG update sends its reset. Current shifts then overwrite entries by
        // slot index.
        slotShifts.entrySet().stream()
                .filter(entry -> entry.getValue() != 0.0)
                .forEach(entry -> entry.setValue(0.0));
        libraryDescriptor.getShiftingSlotsInfo().entrySet().forEach(
                entry -> slotShifts.put(slotIndex(entry.getKey()), entry.getValue().getAsDouble())
        );
        // The style is marked whenever the map is non-empty, which also covers pending zero
        // resets.
        if(!slotShifts.isEmpty()) {
            addSvgFlags(DefaultStyles.SLOT_SHIFT);
        }
    }

    /**
     * Slot index: the shelf varies fastest, then the bay, then the rack. With 4 shelves and 5 bays
     * (slotWidth 20), rack 1, bay 2 and shelf 3 give 20 + 8 + 3 = 31. With reversed loading and 4
     * racks, rack 1 maps to 2 and the index becomes 51. Geometry is read from the slot's own
     * storage.
     */
    private static int slotIndex(StorageSlot slot) {
        Storage storage = slot.getStorage();
        int numberOfShelves = storage.getNumberOfShelves();
        int slotWidth = numberOfShelves * storage.getNumberOfBays();
        int uStart = slot.getRack();
        // This is the same rack mirroring as in updateColorMap, so shift indices follow drawing
        // order.
        if(storage.isLoadingDirectionReversed()) {
            uStart = storage.getNumberOfRacks() - 1 - uStart;
        }
        return uStart * slotWidth + slot.getBay() * numberOfShelves + slot.getShelf();
    }
}
