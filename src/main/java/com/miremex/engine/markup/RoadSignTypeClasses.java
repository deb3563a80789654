/*
 * Groups the road sign kinds: two stateless singleton kinds and a speed limit sign carrying one
 * speed value. Static Class constants expose each kind's class.
 */
package com.miremex.engine.markup;

import com.miremex.engine.SpeedUnits;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

class RoadSignTypeClasses {
	static final Class<SpeedLimitSign> speedLimitSignClass = SpeedLimitSign.class;
	static final Class<PlainRoadSignType> plainSignClass = PlainRoadSignType.class;
	static final Class<DefaultRoadSignType> defaultSignClass = DefaultRoadSignType.class;

	/**
	 * Stateless kind; the private constructor leaves INSTANCE as the only object built here.
	 */
	static final class PlainRoadSignType implements RoadSignType {
		private static final long serialVersionUID = -506614798598781518L;

		private PlainRoadSignType() {
		}

		static final PlainRoadSignType INSTANCE = new PlainRoadSignType();
	}

	static final class DefaultRoadSignType implements RoadSignType {
		private static final long serialVersionUID = -506614798598781518L;

		private DefaultRoadSignType() {
		}

		static final DefaultRoadSignType INSTANCE = new DefaultRoadSignType();
	}

	static final class SpeedLimitSign implements RoadSignType {
		private static final long serialVersionUID = 4796852886688315L;
		private double speed;

		/**
		 * Only finite, non-negative speeds pass: 0 is accepted, while -1 and positive infinity
		 * throw an out-of-range error.
		 */
		SpeedLimitSign(double speed) {
			// also rejects NaN
			if (!(speed >= 0 && speed < Double.POSITIVE_INFINITY)) {
				throw EngineUtilities.formatRuntimeError(Messages.ARGUMENT_OUT_OF_RANGE, "speed", speed);
			}
			this.speed = speed;
		}

		public double getSpeed() {
			return speed;
		}

		/**
		 * The stored speed is taken as meters per second and converted into the requested units.
		 */
		public double getSpeed(SpeedUnits u) {
			return SpeedUnits.MPS.convertTo(speed, u);
		}
	}
}
