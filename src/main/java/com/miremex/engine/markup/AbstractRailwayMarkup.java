/*
 * Ties railway markup to an optional rail network, which limits its draw mode and supplies its
 * level, its aggregator and extra height. getOutsideLevelZ adds the level's Z and the network's Z,
 * each only when present, and addOutsideLevelZ raises a point's z by that sum. setRailYard must
 * run before initialization, and it adopts the network's owner as this markup's owner.
 */
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Point;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.presentation.ShapeDrawMode;

public abstract class AbstractRailwayMarkup extends MarkupShape implements RailMarkup {
	private static final long serialVersionUID = 7767208399228329384L;

	@MireMexCustomSerialization
	private transient RailwayNetwork railYard;

	public AbstractRailwayMarkup() {
	}

	public AbstractRailwayMarkup(Agent owner, ShapeDrawMode drawMode, boolean visible) {
		super(owner, drawMode, visible);
	}

	@Override
	public ShapeDrawMode getDrawMode() {
		var drawMode = super.getDrawMode();
		// The network's draw mode narrows this element's own mode; with no network the own mode is
		// used unchanged.
		return railYard == null ? drawMode : railYard.getDrawMode().limitBy(drawMode);
	}

	@Override
	public Level getLevel() {
		return this.railYard == null ? null : railYard.getLevel();
	}

	
	@Override
	@MireMexInternalAPI
	public double getOutsideLevelZ() {
		// For example, level Z 2 and network Z 3 give 5; with no network the level is null as
		// well, so the result is 0.
		double outsideLevelZ = 0.;
		if (getLevel() != null) {
			outsideLevelZ += getLevel().getZ();
		}
		if (getRailYard() != null) {
			outsideLevelZ += getRailYard().getZ();
		}
		return outsideLevelZ;
	}

	
	@Override
	public RailwayNetwork getRailYard() {
		return railYard;
	}


	@Override
	protected AbstractMarkupAggregator<?> getAggregator() {
		return railYard;
	}

	void setRailYard(RailwayNetwork railYard) {
		checkNotInitialized();
		
		if (railYard == null) {
			formatError(Messages.NULL_ARGUMENT, "railYard");
		}
		if (this.railYard != null) {
			formatError("This space markup element is already contained in some rail yard: %s", railYard.getName());
		}
		this.railYard = railYard;
		
		// The network is stored before setOwner runs, so the owner always comes from the network
		// just set.
		setOwner(railYard.getOwner());
	}

	void addOutsideLevelZ(Point point) {
		// A null point is skipped rather than treated as an error.
		if (point != null) {
			point.z += getOutsideLevelZ();
		}
	}

}
