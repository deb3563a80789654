package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.presentation.ShapeDrawMode;

/**
 * Base class for {@link PositionOnConveyor}, {@link ConveyorSpur}, and {@link ConveyorStation} classes.
 *
 * @param <T>
 * 		type of agent, belonging to the conveyor along with this element
 * @see ConveyorPath ConveyorPath, which holds such elements
 */
public abstract class ConveyorPathPart<T extends Agent> extends ConveyorMarkupElement<T> {
	private static final long serialVersionUID = -5890459693050866058L;

	@MireMexCustomSerialization
	protected transient ConveyorPath<? extends T> conveyor;
	protected double offset;

	/**
	 * The owner must not be null, because its owner agent is read before any check. The offset is
	 * left at 0.
	 */
	protected ConveyorPathPart(ConveyorPath<? extends T> owner) {
		setOwner(owner.owner);
		conveyor = owner;
	}

	/** Creates a part of the given conveyor at the given offset in pixels. */
	protected ConveyorPathPart(ConveyorPath<? extends T> owner, ShapeDrawMode drawMode, boolean visible,
							   double offset) {
		super(owner.owner, drawMode, visible);
		conveyor = owner;
		this.offset = offset;
	}

	/**
	 * These checks run at initialization, not at construction. Only the lower bound of the offset
	 * is checked here; no upper bound against the path length is checked.
	 */
	private void checkParameters() {
		if (conveyor == null) {
			error("Error while creating conveyor part: Conveyor cannot be null.");
		}
		if (offset < 0) {
			error("Error while creating conveyor part: Offset cannot be negative.");
		}
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		checkParameters();
	}

	/**
	 * @return conveyor to which this element belongs
	 */
	public ConveyorPath<? extends T> getConveyor() {
		return conveyor;
	}

	/**
	 * Sets the conveyor, to which this element belongs.
	 *
	 * @param conveyor
	 * 		the conveyor to set
	 */
	public void setConveyor(ConveyorPath<? extends T> conveyor) {
		checkNotInitialized();
		this.conveyor = conveyor;
		// A null conveyor leaves the owner unchanged.
		if (conveyor != null) {
			this.owner = conveyor.owner;
		}
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.PIXEL)
	public double getOffset() {
		return offset;
	}

	public double getOffset(LengthUnits units) {
		// Conversion uses the owner, which follows the conveyor set through setConveyor.
		return owner.toLengthUnits(getOffset(), units);
	}

	/**
	 * Sets offset from beginning of the conveyor to given pixel value
	 *
	 * @param offset
	 * 		offset value before length checking
	 */
	public void setOffset(double offset) {
		// No range check is done here. A negative value is rejected only when the part is
		// initialized.
		checkNotInitialized();
		this.offset = offset;
	}

	/**
	 * Sets offset from beginning of the conveyor to given value
	 *
	 * @param offset
	 * 		offset value before length checking
	 * @param units
	 * 		- units for given value
	 */
	public void setOffset(double offset, LengthUnits units) {
		setOffset(owner.toPixels(offset, units));
	}
}
