package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.ShapeDrawMode;

/**
 * Base abstract class for markup elements that depend on, and possibly move with some {@link Level}.
 */
public abstract class AbstractLevelMarkup extends MarkupShape implements LevelMarkup {
	private static final long serialVersionUID = -5910188374672335371L;

	/** Level this markup belongs to */
	@MireMexCustomSerialization
	private transient Level level;

	public AbstractLevelMarkup() {
	}

	public AbstractLevelMarkup(Agent owner, ShapeDrawMode drawMode, boolean visible) {
		super(owner, drawMode, visible);
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	protected AbstractMarkupAggregator<?> getAggregator() {
		return level;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>Takes into account the actual draw mode of the level.
	 */
	@Override
	public ShapeDrawMode getDrawMode() {
		var drawMode = super.getDrawMode();
		// Without a level, the element's own mode applies; otherwise the level's mode limits it.
		return level == null ? drawMode : level.getDrawMode().limitBy(drawMode);
	}

	@Override
	@MireMexInternalAPI
	public void setLevel(Level level) {
		// The level can only be assigned before this element is initialized.
		checkNotInitialized();

		if (level == null) {
			formatError(Messages.NULL_ARGUMENT, "level");
		}
		if (this.level != null) {
			formatError("This space markup element is already contained in some level: %s", this.level.getName());
		}
		this.level = level;

		// The element takes its owner from the level, so both belong to the same agent.
		setOwner(level.getOwner());
	}

}
