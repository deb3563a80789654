package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.List;

/**
 * A road network element that other elements connect to by their connection points: a road or an
 * intersection.
 */
@MireMexInternalAPI
public abstract class AbstractRoadConnectableElement extends AbstractRoadMarkup {
	private static final long serialVersionUID = -4172389207754093187L;

	public AbstractRoadConnectableElement() {
	}

	public AbstractRoadConnectableElement(Agent owner, ShapeDrawMode drawMode, boolean layoutVisible) {
		super(owner, drawMode, layoutVisible);
	}

	/**
	 * Returns the points where the lanes of this element connect to other elements.
	 */
	public abstract List<RoadConnectionPoint> getConnectionPoints();
}
