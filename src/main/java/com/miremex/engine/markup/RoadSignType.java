package com.miremex.engine.markup;

import com.miremex.engine.SpeedUnits;

import java.io.Serializable;

/**
 * A road sign placed at a stop line.
 */
public interface RoadSignType extends Serializable {

	/**
	 * Creates a speed limit sign.
	 *
	 * @param speed the speed limit
	 * @param units the units of the speed
	 * @return the sign
	 */
	static RoadSignType newSpeedLimit(double speed, SpeedUnits units) {
		return new RoadSignTypeClasses.SpeedLimitSign(units.convertTo(speed, SpeedUnits.MPS));
	}

	/**
	 * Returns the yield sign.
	 *
	 * @return the sign
	 */
	static RoadSignType newYield() {
		return RoadSignTypeClasses.PlainRoadSignType.INSTANCE;
	}

	/**
	 * Returns the end of speed limit sign.
	 *
	 * @return the sign
	 */
	static RoadSignType newEndOfSpeedLimit() {
		return RoadSignTypeClasses.DefaultRoadSignType.INSTANCE;
	}
}
