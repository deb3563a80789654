package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.ShapeDrawMode;

/**
 * Abstract markup aggregator that can draw the markup in it.
 */
@MireMexInternalAPI
public abstract class AbstractDrawableMarkupAggregator extends AbstractMarkupAggregator<Agent> {
	private static final long serialVersionUID = -8365368803465127740L;

	private ShapeDrawMode drawMode = null;

	/**
	 * Full initializer.
	 * 
	 * @param owner
	 *            Agent the elements of this aggregator belong to.
	 * @param name
	 *            Name of this aggregator.
	 * @param drawMode
	 *            Draw mode of this aggregator.
	 */
	protected AbstractDrawableMarkupAggregator(Agent owner, String name, ShapeDrawMode drawMode) {
		super(owner, name);
		this.drawMode = drawMode;
	}
	
	/**
	 * Sets the draw mode for the elements of this aggregator. It can be set only once.
	 */
	public void setDrawMode(ShapeDrawMode drawMode) {
		// Null is rejected, so a draw mode can never be cleared once it is set.
		if (drawMode == null) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.NULL_ARGUMENT, "drawMode"));
		}
		// Setting the same mode again does nothing and does not count as a second assignment.
		if (drawMode == this.drawMode) {
			return;
		}
		// Only a change from null to a value is allowed. Because getDrawMode() stores the default,
		// calling it first and then setting a different mode fails here.
		if (this.drawMode != null) {
			throw new RuntimeException(SharedUtils.formatSafe(Messages.DRAW_MODE_ALREADY_SET, this.drawMode, drawMode, this.getName()));
		}
		this.drawMode = drawMode;
	}
	
	/**
	 * Returns the {@link ShapeDrawMode} of all this markup aggregator's elements. If none has been set yet,
	 * the default draw mode is assigned and returned.
	 */
	public ShapeDrawMode getDrawMode() {
		// The default is stored lazily, so reading the mode also fixes it.
		if (this.drawMode == null) {
			this.drawMode = MarkupShape.DEFAULT_DRAW_MODE;
		}
		return this.drawMode;
	}
}
