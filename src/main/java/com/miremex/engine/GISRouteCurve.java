package com.miremex.engine;

import com.miremex.engine.gis.IGISRouteProvider;
import com.miremex.engine.markup.Curve;
import com.miremex.engine.markup.GISMarkupSegment;
import com.miremex.engine.presentation.ShapeGISMap;

/**
 * Routed movement along GIS curves supplied by a GIS route provider
 */
class GISRouteCurve extends RoutedExtension<IGISRouteProvider, Curve<GISMarkupSegment>> {
	private static final long serialVersionUID = -7456135889087197239L;
	
	GISRouteCurve(MovingExtension movingExt, IGISRouteProvider routeProvider) {
		super(movingExt, routeProvider);
	}

	GISRouteCurve(AgentMovement agentMovement, IGISRouteProvider routeProvider) {
		super(agentMovement, routeProvider);
	}
	
	// target rotation turned by a right angle, reduced by a full turn when above PI/2
	double getGISHeading() {
		// Example: rotation 0 gives PI/2 and rotation PI gives -PI/2, so an input in (-PI, PI]
		// gives a result in (-PI, PI].
		return targetPosition.rotation + 
				(targetPosition.rotation > 1.5707963267948966 ? -4.71238898038469 : 1.5707963267948966);
	}
		
	@Override
	void moveToPoint(Point point, double time) {
		// A point target is reached along a straight GIS line, not a route from the provider.
		moveAlongPath(new Position(point), time, ShapeGISMap.STRAIGHT);
	}

}
