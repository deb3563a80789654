package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Presentable;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.ShapeDrawMode;

/**
 * Base class of the space markup elements owned by an agent: holds the owner agent and the draw mode,
 * reports errors through the owner and declares the hooks the markup classes override.
 */
public abstract class MarkupShape extends AbstractMarkup {
	private static final long serialVersionUID = -3541373850414718215L;

	/**
	 * Draw mode of markup elements which don't define their own one.
	 */
	public static final ShapeDrawMode DEFAULT_DRAW_MODE = ShapeDrawMode.SHAPE_DRAW_2D3D;

	/**
	 * The agent this markup element belongs to.
	 */
	protected transient Agent owner;

	private ShapeDrawMode drawMode;

	public MarkupShape() {
	}

	public MarkupShape(Agent owner, ShapeDrawMode drawMode, boolean visible) {
		this.owner = owner;
		this.drawMode = drawMode;
		this.visible = visible;
	}

	@Override
	public Agent getSpace() {
		return owner;
	}

	/**
	 * Returns the agent this markup element belongs to.
	 */
	public Agent getOwner() {
		return owner;
	}

	/**
	 * Returns the agent this markup element belongs to, as a presentable.
	 */
	@MireMexInternalAPI
	public Presentable getPresentable() {
		return owner;
	}

	/**
	 * Sets the agent this markup element belongs to.
	 */
	@MireMexInternalAPI
	public void setOwner(Agent owner) {
		this.owner = owner;
	}

	/**
	 * Ensures that this element has an owner agent.
	 */
	void validateOwner() {
		if (owner == null) {
			throw EngineUtilities.throwRuntimeError(Messages.NO_OWNER);
		}
	}

	@Override
	public ShapeDrawMode getDrawMode() {
		return drawMode == null ? super.getDrawMode() : drawMode;
	}

	/**
	 * Returns the level this element belongs to, or null.
	 */
	public abstract Level getLevel();

	/**
	 * Returns z of the level (and of the other containers) this element is placed on.
	 */
	public double getOutsideLevelZ() {
		Level level = getLevel();
		return level == null ? 0 : level.getZ();
	}

	/**
	 * Returns true if the given point is inside this markup element.
	 */
	public abstract boolean contains(double x, double y);

	/**
	 * Returns the name of this element with the name of its owner agent.
	 */
	public String getFullName() {
		return owner == null ? getName() : owner + "." + getName();
	}

	/**
	 * Called when the user clicks this element at the given point; returns whether the click was handled.
	 * Markup elements without click actions ignore clicks.
	 */
	@MireMexInternalAPI
	public boolean onClick(double x, double y) {
		return false;
	}

	@Override
	public void remove() {
		getSpace().getPresentationShape().remove(this);
	}

	/**
	 * Paints this element in the colour that shows it is wrongly placed. Elements without colours do nothing.
	 */
	void resetColorsToRed() {
	}

	// ---------------------------------------------------------------------
	// Errors and warnings

	@Override
	public RuntimeException error(String message) {
		if (owner != null) {
			return owner.error(getName() + " : " + message);
		}
		return EngineUtilities.throwRuntimeError(message);
	}

	/**
	 * {@link #error(String)} with a message format, like in {@link String#format(String, Object...)}.
	 */
	public RuntimeException formatError(String format, Object... args) {
		return error(SharedUtils.formatSafe(format, args));
	}

	/**
	 * Reports a warning about this element.
	 */
	void warn(String format, Object... args) {
		if (owner != null) {
			owner.warning(getName() + " : " + SharedUtils.formatSafe(format, args));
		} else {
			EngineUtilities.formattedWarning(format, args);
		}
	}
}
