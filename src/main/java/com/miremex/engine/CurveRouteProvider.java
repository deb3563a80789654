package com.miremex.engine;

import com.miremex.engine.markup.AbstractCurve;
import com.miremex.engine.markup.MarkupSegment;

/**
 * To be implemented by classes that want to be used as providers of curve routes
 */
@MireMexInternalAPI
interface CurveRouteProvider extends IRouteProvider<AbstractCurve<MarkupSegment>> {
	/**
	 * Returns the length from (startX, startY, startZ) to (endX, endY, endZ)
	 */
	double getLength2(double startX, double startY, double startZ, double endX, double endY, double endZ);
	
	/**
	 * Creates a path curve to get from (startX, startY, startZ) to (endX, endY, endZ)
	 * @param startX
	 * @param startY
	 * @param startZ
	 * @param endX
	 * @param endY
	 * @param endZ
	 */
	AbstractCurve<MarkupSegment> createCurve(double startX, double startY, double startZ, double endX, double endY, double endZ);
}
