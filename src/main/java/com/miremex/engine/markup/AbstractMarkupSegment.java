package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;

public abstract class AbstractMarkupSegment implements IMarkupSegment, Serializable {
	private static final long serialVersionUID = -3215358195203654275L;
	

	/**
	 * Cached length of the shape. If -1 then isn't calculated yet.
	 */
	protected double cachedLength = -1;

	/**
	 * Asserts that {@linkplain #initialize()} has been called on this segment. Throws an error otherwise.
	 */
	final void checkInitialized() {
		if (cachedLength == -1) {
			throw EngineUtilities.throwRuntimeError(Messages.NOT_INITIALIZED);
		}
	}
	
	/**
	 * Asserts that this segment isn't initialized. Throws an error otherwise.
	 */
	final void checkNotInitialized() {
		if (cachedLength != -1) {
			throw EngineUtilities.throwRuntimeError(Messages.SEGMENT_ALREADY_INITIALIZED);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// IMPLEMENTATION OF SEGMENT STRUCTURE
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Calculates all necessary properties of this segment that otherwise aren't modifiable.
	 */
	abstract void initialize();

	@Override
	public double length() {
		// The length is available only after initialize(); before that, this raises the
		// not-initialized error.
		checkInitialized();
		return cachedLength;
	}

	abstract void fillPositionAtOffset(double offset, Position p);

	abstract void fillPointAtOffset(double offset, Point p);

	public abstract Position getEnd(Position p);

	public abstract Position getStart(Position p);

}
