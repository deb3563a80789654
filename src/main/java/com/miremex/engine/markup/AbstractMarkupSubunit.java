package com.miremex.engine.markup;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;

/**
 * Base class for markup subunits that reside inside an owner markup shape.
 */
public abstract class AbstractMarkupSubunit<OWNER extends MarkupShape> implements Serializable {
	private static final long serialVersionUID = 493686584729043501L;

	/** Markup shape this subunit belongs to */
	@MireMexCustomSerialization
	transient OWNER owner;

	void setOwner(OWNER owner) {
		// The owner is set once and must not be null; a second assignment is rejected.
		if (owner == null) {
			throw EngineUtilities.formatRuntimeError(Messages.NULL_ARGUMENT, "owner");
		}
		
		if (this.owner != null) {
			throw EngineUtilities.formatRuntimeError("This space markup element is already contained in some area/node: %s", owner.getName());
		}
		this.owner = owner;
	}

	public OWNER getOwner() {
		return owner;
	}
	
	/**
	 * Name of this markup element.
	 */
	public String getName() {
		return EngineUtilities.getSubunitName(this);
	}
	
	void onInitialized() {
		
	}
}
