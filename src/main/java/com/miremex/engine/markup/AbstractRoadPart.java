package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.presentation.ShapeDrawMode;

/**
 * Abstract class for the markup elements which are initially parameterized by road and offset (in pixels)
 * from the beginning of the road along the forward segment.
 *
 */
@MireMexInternalAPI
public abstract class AbstractRoadPart extends AbstractRoadMarkup {

	private static final long serialVersionUID = 5519429797973084932L;

	/**
	 * Road the markup element belongs to.
	 */
	@MireMexCustomSerialization
	protected transient Road road;

	/**
	 * Offset from the start of the road.
	 */
	protected double offset;

	/**
	 * The setters do no range checks, so a null road or negative offset set earlier is reported
	 * only here, during initialization.
	 */
	private void validate() {
		if (road == null) {
			error("Error while creating road part: Road cannot be null.");
		}
		if (offset < 0) {
			error("Error while creating road part: Offset cannot be negative.");
		}
	}

	public AbstractRoadPart() {
	}

	public AbstractRoadPart(Road road, ShapeDrawMode drawMode, boolean layoutVisible, double offset) {
		// The road must be non-null, because its owner is read here before validate can run.
		super(road.owner, drawMode, layoutVisible);
		this.road = road;
		this.offset = offset;
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		// Validation runs after the superclass initialization, so it sees the final field values.
		validate();
	}

	public Road getRoad() {
		return road;
	}

	/**
	 * Assigns road markup belongs to.
	 *
	 * @param road given road.
	 */
	public void setRoad(Road road) {
		checkInitialized();
		this.road = road;
		if (road != null) {
			// The owner follows the road. A null road keeps the previous owner.
			this.owner = road.owner;
		}
	}

	/**
	 * Returns offset from the road start to the markup part start in pixels.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	public double getOffset() {
		return offset;
	}

	/**
	 * Returns offset measured in given units.
	 *
	 * @param units given units.
	 */
	public double getOffset(LengthUnits units) {
		// This needs the owner taken from the road, so a road must have been set.
		return owner.toLengthUnits(offset, units);
	}

	/**
	 * Sets offset from the start of the road, measured in pixels.
	 *
	 * @param offset given offset.
	 */
	public void setOffset(double offset) {
		checkInitialized();
		this.offset = offset;
	}

	/**
	 * Sets offset from the start of the road, measured in given units.
	 *
	 * @param offset given offset.
	 */
	public void setOffset(double offset, LengthUnits units) {
		// Units are converted to pixels, then stored through the pixel setter so the same
		// initialization guard applies.
		setOffset(owner.toPixels(offset, units));
	}

}
