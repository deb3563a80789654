/*
 * Base for road markup placed on one side of a road, chosen by a side flag, with the road and
 * offset held by the parent. At initialization the parent's checks run first. This class then
 * repeats the road and offset checks and also requires the chosen side to have at least one lane.
 * The side flag also selects which lane markup segments are returned, and whether the element is
 * modifiable depends on the road as well.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;

@MireMexInternalAPI
public abstract class AbstractRoadSidePart extends AbstractRoadPart {

	private static final long serialVersionUID = -2894423674984517573L;

	/**
	 * What side of the road it is: from the forward side or from the backward side.
	 */
	protected boolean onForwardSide;

	private void validate() {
		if (road == null) {
			error("Error while creating road part: Road cannot be null.");
		}
		if (offset < 0) {
			error("Error while creating road part: Offset cannot be negative.");
		}
		// The chosen side of the road must have at least one lane.
		if (onForwardSide && road.getForwardLanesCount() < 1) {
			error("No lanes on forward side of road");
		}
		if (!onForwardSide && road.getBackwardLanesCount() < 1) {
			error("No lanes on backward side of road");
		}
	}

	public AbstractRoadSidePart() {
	}

	public AbstractRoadSidePart(Road road, ShapeDrawMode drawMode, boolean layoutVisible, boolean onForwardSide,
			double offset) {
		super(road, drawMode, layoutVisible, offset);
		this.onForwardSide = onForwardSide;
	}

	@Override
	void doInitialize() {
		super.doInitialize();
		validate();
	}

	public boolean isOnForwardSide() {
		return onForwardSide;
	}

	public void setOnForwardSide(boolean onForwardSide) {
		checkInitialized();
		this.onForwardSide = onForwardSide;
	}

	/**
	 * Always uses lane index 0 on the chosen side, and needs the road to be set.
	 */
	protected List<MarkupSegment> getLaneMarkupSegments() {
		return onForwardSide ? road.getForwardLaneMarkupSegments(0) : road.getBackwardLaneMarkupSegments(0);
	}

	@MireMexInternalLibraryAPI
	public abstract double getLength();

	@Override
	protected boolean isModifiable() {
		// Needs a road. The element counts as modifiable only when both the road and this element
		// are.
		return road.isModifiable() && super.isModifiable();
	}
}
