/*
 * Models one landing of a lift as a rotated rectangle at (x, y, z) with four side ports. During
 * doInitialize each landing caches the cosine and sine of its rotation, registers with its main
 * landing and then initializes its ports. Registration re-sorts the shared landing list and gives
 * each landing its vertical gap to the next landing above. Shared settings and failure state are
 * read and written through the main landing's library descriptor, while queue access and
 * pickup/drop-off events use the landing's own descriptor. Setters mark SVG flag groups so that
 * collectSvgAttributes writes only the flagged groups.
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
import com.miremex.engine.markup.material_handling.ILiftDescriptor;
import com.miremex.engine.markup.material_handling.IMaterialLibraryDescriptorFactory;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.Texture;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Lift markup. Each instance is a landing of a lift on one level. Landings of the same
 * physical lift are linked through their main landing, which holds the shared lift settings
 * (lifting speed, selection mode, failure state) and the list of all landings sorted by floor elevation.
 */
public class Lift<A extends Agent> extends AbstractLevelMarkup implements ILiftDescriptor<A>, Bounded {

	private static final long serialVersionUID = -5984306163329987392L;

	/**
	 * X-coordinate of the element.
	 */
	private double x;

	/**
	 * Y-coordinate of the element.
	 */
	private double y;

	/**
	 * Z-coordinate of the element.
	 */
	private double z;

	/**
	 * Width of the visual part of the element on xy-axis.
	 */
	private double width = 80;

	/**
	 * Height of the visual part of the element on xy-axis.
	 */
	private double depth = 40;

	/**
	 * Rotation angle of the element on xy-axis.
	 */
	private double rotation;

	/**
	 * Value of cos(angle) rotation. Initialized at initialization stage.
	 */
	private double cos;

	/**
	 * Value of sin(angle) rotation. Initialized at initialization stage.
	 */
	private double sin;

	/**
	 * Color used for the line of the element.
	 */
	private Paint lineColor = UtilitiesColor.markupDefaultLiftLineColor;

	/**
	 * Color used to fill the element.
	 */
	private Paint fillColor = UtilitiesColor.markupDefaultLiftFillColor;

	/**
	 * Type of the lift platform drawing for the 3d graphics.
	 */
	private LiftPlatformDrawingType platformType = LiftPlatformDrawingType.LIFT_PLATFORM_FLAT;
	
	/**
	 * Holds per-landing data and, on the main landing, the shared lift settings; always bound back
	 * to this markup through setMarkup.
	 */
	private ILiftDescriptor<A> libraryDescriptor;
	
	/**
	 * This property is only valid for the main landing and contains list of landings for each floor.
	 */
	@MireMexCustomSerialization
	private transient List<Lift<?>> landings = new ArrayList<>();
	
	/**
	 * Identifies which side of the rectangle a LiftPortImpl belongs to.
	 */
	enum PortSide { NORTH_PORT, SOUTH_PORT, WEST_PORT, EAST_PORT };

	public final MarkupPort northPort = new LiftPortImpl(this, PortSide.NORTH_PORT);

	public final MarkupPort southPort = new LiftPortImpl(this, PortSide.SOUTH_PORT);

	public final MarkupPort westPort = new LiftPortImpl(this, PortSide.WEST_PORT);

	public final MarkupPort eastPort = new LiftPortImpl(this, PortSide.EAST_PORT);

	/**
	 * Fixed order north, south, west, east; used for port initialization and for collecting paired
	 * ports.
	 */
	private final List<MarkupPort> ports = Collections.unmodifiableList(Arrays.asList(northPort, southPort, westPort, eastPort));
	
	/**
	 * Vertical gap in meters to the next landing above, set by the main landing during
	 * registration; 0 for the topmost landing.
	 */
	private double zHeight;
	
	private boolean obstacle;

	public boolean isObstacle() {
		return obstacle;
	}

	/**
	 * Specifies whether lift landing is considered as an obstacle for the agents.
	 */
	public void setObstacle(boolean obstacle) {
		checkNotInitialized();
		this.obstacle = obstacle;
	}

	/**
	 * Creates new instance of the Lift class.
	 */
	public Lift() {
		// Binds the factory-made descriptor to this landing so delegated calls reach this markup.
		libraryDescriptor = IMaterialLibraryDescriptorFactory.create(ILiftDescriptor.class);
		libraryDescriptor.setMarkup(this);
	}

	@MireMexInternalCodegenAPI
	public Lift(Agent agent, ShapeDrawMode drawMode, boolean visible, boolean isObstacle, double x, double y, double z, double width, double depth, double rotation,
			Paint fillColor, Paint lineColor, LiftPlatformDrawingType platformType, ILiftDescriptor<A> libraryDescriptor) {
		super(agent, drawMode, visible);
		this.x = x;
		this.y = y;
		this.z = z;
		this.width = width;
		this.depth = depth;

		this.rotation = rotation;

		this.fillColor = fillColor;
		this.lineColor = lineColor;
		this.platformType = platformType;
		
		// The passed descriptor must be non-null because it is bound immediately.
		this.libraryDescriptor = libraryDescriptor;
		this.libraryDescriptor.setMarkup(this);
		
		this.obstacle = isObstacle;
	}

	public List<MarkupPort> ports() {
		return ports;
	}

	@MireMexInternalAPI
	public ILiftDescriptor<A> getLibraryDescriptor() {
		return libraryDescriptor;
	}

	/**
	 * Returns list of lift landings associated with this physical Lift on different floors of the building.
	 */
	public List<Lift<?>> getLiftLandings() {
		// The main landing answers with its read-only list; a landing without a main landing sees
		// only itself; others forward to the main landing.
		if (getMainLanding() == this)
			return Collections.unmodifiableList(landings);
		else
			if(getMainLanding() == null)
				return Collections.singletonList(this);
			else
				return getMainLanding().getLiftLandings();
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		checkNotInitialized();
		this.x = x;
		// Marks the position group so the next SVG export includes the new coordinates.
		addSvgFlags(DefaultStyles.POSITION);
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		checkNotInitialized();
		this.y = y;
		addSvgFlags(DefaultStyles.POSITION);
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		checkNotInitialized();
		this.z = z;
		addSvgFlags(DefaultStyles.Z_COORDINATE);
	}

	public Point getXYZ() {
		return new Point(x, y, z);
	}

	public void setXYZ(double x, double y, double z) {
		checkNotInitialized();
		this.x = x;
		this.y = y;
		this.z = z;
		addSvgFlags(DefaultStyles.POSITION);
		addSvgFlags(DefaultStyles.Z_COORDINATE);
	}

	public double getWidth(LengthUnits units) {
		return LengthUnits.METER.convertTo(width, units);
	}

	public void setWidth(double width, LengthUnits units) {
		checkNotInitialized();
		// Width is stored in meters whatever units are passed, and converted back on read.
		this.width = units.convertTo(width, LengthUnits.METER);
		addSvgFlags(DefaultStyles.GEOMETRY);
	}

	public double getDepth(LengthUnits units) {
		return LengthUnits.METER.convertTo(depth, units);
	}

	public void setDepth(double depth, LengthUnits units) {
		checkNotInitialized();
		this.depth = units.convertTo(depth, LengthUnits.METER);
		addSvgFlags(DefaultStyles.GEOMETRY);
	}

	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		checkNotInitialized();
		this.rotation = rotation;
		// Rotation is exported with the position, hence the position flag rather than geometry.
		addSvgFlags(DefaultStyles.POSITION);
	}

	/**
	 * Specifies color used for the line of this Lift.
	 */
	public void setLineColor(Color lineColor) {
		setLineColor((Paint) lineColor);
	}

	/**
     * Specifies a paint used to draw the line of this Lift.
     */
	public void setLineColor(Paint lineColor) {
		// Equal paint leaves the line-color flag unset, so an unchanged color is not exported
		// again.
		if (Objects.equals(lineColor, this.lineColor))
			return;
		this.lineColor = lineColor;
		addSvgFlags(DefaultStyles.LINE_COLOR);
	}

	public Color getLineColor() {
		// Returns null when the line paint is a Texture; getLineTexture covers that case.
		return lineColor instanceof Color ? (Color) lineColor : null;
	}

	public Texture getLineTexture() {
		return lineColor instanceof Texture ? (Texture) lineColor : null;
	}

	public void setFillColor(Color fillColor) {
		setFillColor((Paint) fillColor);
	}

	public void setFillColor(Paint fillColor) {
		if (Objects.equals(fillColor, this.fillColor)) {
			return;
		}
		this.fillColor = fillColor;
		addSvgFlags(DefaultStyles.FILL_COLOR);
	}

	public Color getFillColor() {
		return fillColor instanceof Color ? (Color) fillColor : null;
	}

	public Texture getFillTexture() {
		return fillColor instanceof Texture ? (Texture) fillColor : null;
	}

	public LiftPlatformDrawingType getPlatformType() {
		return platformType;
	}

	/**
	 * Specifies the type of the lift platform drawing for the 3d graphics.
	 */
	public void setPlatformType(LiftPlatformDrawingType platformType) {
		// Unlike the geometry setters this is not guarded by checkNotInitialized.
		this.platformType = platformType;
		addSvgFlags(DefaultStyles.GEOMETRY);
	}

	@Override
	void doInitialize() {
		super.doInitialize();

		// A zero rotation stores exactly 1 and 0 so contains can skip the rotation by testing cos
		// against 1.0.
		if (rotation != 0) {
			cos = Math.cos(rotation);
			sin = Math.sin(rotation);
		} else {
			cos = 1;
			sin = 0;
		}

		// Registration runs after the rotation cache and before the ports are initialized.
		initializeLiftLandings();
		
		// Every port is a LiftPortImpl, so the cast holds for all four.
		ports().forEach(p -> ((LiftPortImpl) p).initializeInternal());
	}
	
	/**
	 * Registers this landing at its main landing.
	 */
	@MireMexInternalAPI
	public void initializeLiftLandings() {
		// A landing with no main landing is not registered anywhere and keeps a zHeight of 0.
		if(getMainLanding() != null)
			getMainLanding().registerLanding(this);
	}
	
	@Override
	public void postInitialize() {
		super.postInitialize();
		
		ports().forEach(p -> ((LiftPortImpl) p).postInitialize());
	}
	
	@Override
	@MireMexInternalAPI
	public double getPlatformZ() {
		// Platform position and floor come from the main landing's descriptor; without a main
		// landing they are 0 and null.
		return getMainLanding() == null ? 0.0 :getMainLanding().libraryDescriptor.getPlatformZ();
	}
	
	@Override
	@MireMexInternalAPI
	public Lift<?> getPlatformFloor() {
		return getMainLanding() == null ? null :getMainLanding().libraryDescriptor.getPlatformFloor();
	}
		
	private void registerLanding(Lift<?> landing) {
		// Duplicate registration is ignored, so landing heights are not recomputed for a repeat.
		if(landings.contains(landing))
			return;
		
		landings.add(landing);
		
		// sort in ascending order of floor elevation
		Collections.sort(landings, (l1,l2) -> Double.compare(l1.getFloorElevation(AgentConstants.METER), l2.getFloorElevation(AgentConstants.METER)));
		
		// update lift landing z-height
		for(int i=1; i<landings.size(); i++) {
			// Example: elevations 0, 4 and 9 m give the lower landings zHeights of 4 and 5 m.
			Lift<?> lower = landings.get(i-1);
			lower.setZHeightInternal(landings.get(i).getFloorElevation(AgentConstants.METER) - lower.getFloorElevation(AgentConstants.METER), AgentConstants.METER);
		}
		
		// The highest landing has nothing above it, so its height is reset to 0 after each
		// re-sort.
		landings.get(landings.size()-1).setZHeightInternal(0,  AgentConstants.METER);
	}
	
	@MireMexInternalAPI
	public double getZHeight(LengthUnits units) {
		return AgentConstants.METER.convertTo(zHeight, units);
	}
	
	private void setZHeightInternal(double zHeight, LengthUnits units) {
		// Converted to meters and flagged as geometry so the new height reaches the SVG output.
		this.zHeight = units.convertTo(zHeight, AgentConstants.METER);
		addSvgFlags(DefaultStyles.GEOMETRY);
	}

	@Override
	public boolean contains(double x0, double y0) {
		checkInitialized();

		// Moves the point into the landing's local frame with the origin at (x, y) and rotates it
		// by minus the rotation angle.
		double lx = x0 - x;
		double ly = y0 - y;

		// Example: with rotation pi/2 (cos near 0, sin 1) an offset of (0, 5) becomes (5, 0) in
		// local coordinates.
		if (cos != 1.0) {
			double ltx = lx * cos + ly * sin;
			ly = ly * cos - lx * sin;
			lx = ltx;
		}

		// Width and depth are stored in meters, so they are converted to pixels to match the pixel
		// point.
		return DefaultStyles.isInsideRectangle(lx, ly, LengthConversions.toPixels(width, AgentConstants.METER), LengthConversions.toPixels(depth, AgentConstants.METER));
	}
	
	@Override
	public boolean isMainLanding() { return libraryDescriptor.isMainLanding(); }

	@Override
	public void setMainLanding(boolean state) {
		checkNotInitialized();
		libraryDescriptor.setMainLanding(state);
	}
	
	/**
	 * The main landing returns itself; any other landing returns whatever its descriptor points
	 * to, which may be null.
	 */
	@Override
	public Lift<?> getMainLanding() { return isMainLanding() ? this : libraryDescriptor.getMainLanding(); }

	@Override
	public void setMainLanding(Lift<?> mainLanding) {
		checkNotInitialized();
		libraryDescriptor.setMainLanding(mainLanding);
	}
	
	@Override
	public boolean isFailed() {
		// Failure state lives only on the main landing; other landings read and change it through
		// that landing.
		return isMainLanding() ? libraryDescriptor.isFailed() : getMainLanding().isFailed();
	}

	@Override
	public void fail() {
		if(isMainLanding())
			libraryDescriptor.fail();
		else
			getMainLanding().fail();
	}

	@Override
	public void repair() {
		if(isMainLanding())
			libraryDescriptor.repair();
		else
			getMainLanding().repair();
	}
	
	@Override
	public double getFloorElevation(LengthUnits units) {
		// Elevation is per landing, unlike speed and mode, so it is not forwarded to the main
		// landing.
		return libraryDescriptor.getFloorElevation(units);
	}

	@Override
	public void setFloorElevation(double elevation, LengthUnits units) {
		checkNotInitialized();
		libraryDescriptor.setFloorElevation(elevation, units);
	}

	@Override
	public double getLiftingSpeed(SpeedUnits units) {
		// Speed, selection mode, timing and priority rules are all read from and written to the
		// main landing's descriptor.
		return isMainLanding() ? libraryDescriptor.getLiftingSpeed(units) : getMainLanding().getLiftingSpeed(units);
	}

	@Override
	public void setLiftingSpeed(double liftingSpeed, SpeedUnits units) {
		if(isMainLanding())
			libraryDescriptor.setLiftingSpeed(liftingSpeed, units);
		else
			getMainLanding().setLiftingSpeed(liftingSpeed, units);
	}
	
	@Override
	public double pickingUpTime(A agent, TimeUnits timeUnits) {
		return isMainLanding() ? libraryDescriptor.pickingUpTime(agent, timeUnits) : ((Lift<A>) getMainLanding()).pickingUpTime(agent, timeUnits);
	}

	@Override
	public double droppingOffTime(A agent, TimeUnits timeUnits) {
		return isMainLanding() ? libraryDescriptor.droppingOffTime(agent, timeUnits) : ((Lift<A>) getMainLanding()).droppingOffTime(agent, timeUnits);
	}

	@Override
	public LiftSelectionMode getSelectionMode() {
		return isMainLanding() ? libraryDescriptor.getSelectionMode() : getMainLanding().getSelectionMode();
	}

	@Override
	public void setSelectionMode(LiftSelectionMode selectionMode) {
		if(isMainLanding())
			libraryDescriptor.setSelectionMode(selectionMode);
		else
			getMainLanding().setSelectionMode(selectionMode);
	}

	@Override
	public double priority(A agent) {
		return isMainLanding() ? libraryDescriptor.priority(agent) : ((Lift<A>) getMainLanding()).priority(agent);
	}

	@Override
	public boolean comparison(A thisAgent, A otherAgent) {
		return isMainLanding() ? libraryDescriptor.comparison(thisAgent, otherAgent) : ((Lift<A>) getMainLanding()).comparison(thisAgent, otherAgent);
	}

	/**
	 * Each landing keeps its own queue, so size and indexed access use this landing's descriptor.
	 */
	@Override
	public int queueSize() { return libraryDescriptor.queueSize(); }

	@Override
	public Agent getAgentFromQueue(int index){ return libraryDescriptor.getAgentFromQueue(index); }

	@Override
	public void onFailed(){
		// Notifies the descriptor of every landing of the same lift, not just this one.
		getLiftLandings().forEach(l -> l.libraryDescriptor.onFailed());
	}

	@Override
	public void onRepaired(){
		getLiftLandings().forEach(l -> l.libraryDescriptor.onRepaired());
	}
	
	@Override
	public void onPickupStarted(A agent) {
		// Pickup and drop-off events stay on this landing's own descriptor.
		libraryDescriptor.onPickupStarted(agent);
	}

	@Override
	public void onDropoffFinished(A agent) {
		libraryDescriptor.onDropoffFinished(agent);
	}
	
	@MireMexInternalAPI
	public List<MarkupPort> collectAllPairedPorts(Predicate<MarkupPort> predicate) {
		// Gathers the partners of all four ports on every landing of this lift into one list.
		List<MarkupPort> list = new ArrayList<>();
		getLiftLandings().forEach(lift -> list.addAll(collectPairedPorts(lift, predicate)));
		return list;
	}

	@Override
	@MireMexInternalAPI
	public BoundingRectangle getBoundingRectangle() {
		Point[] points = new Point[4];
		
		// The unrotated rectangle is centred on (x, y) with width along x and depth along y, in
		// pixels.
		final double halfWidth = LengthConversions.toPixels(width, AgentConstants.METER)*0.5;
		final double halfDepth = LengthConversions.toPixels(depth, AgentConstants.METER)*0.5;
		
		final double minY = y - halfDepth;
		final double minX = x - halfWidth;
		final double maxX = x + halfWidth;
		final double maxY = y + halfDepth;
		
		points[0] = new Point(minX, minY); 
		points[1] = new Point(maxX, minY);
		points[2] = new Point(maxX, maxY);
		points[3] = new Point(minX, maxY);
		
		// The corners are rotated about (x, y) so the bounding rectangle encloses the rotated
		// landing.
		EngineUtilities.rotatePoints(x, y, points, rotation);
				
		return new BoundingRectangle(points);
	}
	
    private static List<MarkupPort> collectPairedPorts(Lift<?> lift, Predicate<MarkupPort> predicate) {
		// A null predicate accepts every paired port; unpaired ports are always dropped.
		return lift.ports().stream().map(MarkupPort::getPairedPort)
			.filter(p -> p != null && (predicate == null || predicate.test(p)))
			.collect(Collectors.toList());
	}
    
	@Override
	protected String getSvgTagName() {
		return "MarkupLift";
	}

	@Override
	protected void collectSvgAttributes(List<String> attrNames, List<String> attrValues) {
		super.collectSvgAttributes(attrNames, attrValues);

		// Each attribute group is written only when its flag is set, except the platform
		// attributes below.
		if (hasSvgFlags(DefaultStyles.POSITION)) {
			DefaultStyles.addPosition(attrNames, attrValues, getX(), getY(), getRotation());
		}

		if (hasSvgFlags(DefaultStyles.GEOMETRY)) {

			DefaultStyles.addAttribute(attrNames, attrValues, "width", LengthConversions.toPixels(getWidth(AgentConstants.METER), AgentConstants.METER));
			DefaultStyles.addAttribute(attrNames, attrValues, "height", LengthConversions.toPixels(getDepth(AgentConstants.METER), AgentConstants.METER));

			// Platform drawing type comes from the main landing so all landings draw the same
			// platform.
			DefaultStyles.addAttribute(attrNames, attrValues, "3d-type", getMainLanding() == null ? AgentConstants.LIFT_PLATFORM_FLAT : getMainLanding().getPlatformType());
			// The height is exported in pixels, for example a 4 m gap is converted by
			// LengthConversions.toPixels.
			DefaultStyles.addAttribute(attrNames, attrValues, "3d-z-height", LengthConversions.toPixels(getZHeight(AgentConstants.METER), AgentConstants.METER));
		}
		
		if (hasSvgFlags(DefaultStyles.LINE_COLOR)) {
			DefaultStyles.addAttribute(attrNames, attrValues, "stroke", lineColor);
		}

		if (hasSvgFlags(DefaultStyles.FILL_COLOR)) {
			DefaultStyles.addAttribute(attrNames, attrValues, "fill", fillColor);
		}
		
		if (hasSvgFlags(DefaultStyles.Z_COORDINATE))
		{
			// z of the outside level plus the markup's own z
			DefaultStyles.addAttribute(attrNames, attrValues, "3d-z", getOutsideLevelZ() + getZ());
		}
		
		// only potentially display lift platform for floor of lift
		if(getPlatformFloor() == this) {
			// These platform attributes are written on every export, whatever flags are set,
			// because the platform floor can change during a run.
			DefaultStyles.addAttribute(attrNames, attrValues, "3d-platform-visible", Boolean.valueOf(true));
			
			// platform z relative to this landing
			DefaultStyles.addAttribute(attrNames, attrValues, "3d-platform-z", getPlatformZ() - getOutsideLevelZ() - getZ());
		}
		else {
			DefaultStyles.addAttribute(attrNames, attrValues, "3d-platform-visible", Boolean.valueOf(false));
		}
	}
}
