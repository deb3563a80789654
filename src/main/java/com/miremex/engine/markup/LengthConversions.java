package com.miremex.engine.markup;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Scale;
import com.miremex.engine.internal.EngineUtilities;

/**
 * Length conversions and messages of markup elements that have no owner scale at hand: lengths are converted
 * with the default scale.
 */
@MireMexInternalAPI
public final class LengthConversions {

	private LengthConversions() {
	}

	/**
	 * Converts the given length in the given units into pixels, using the default scale.
	 */
	public static double toPixels(double length, LengthUnits units) {
		return Scale.DEFAULT_SCALE.toPixels(length, units);
	}

	/**
	 * Converts the given length in pixels into the given units, using the default scale.
	 */
	public static double toLengthUnits(double pixels, LengthUnits units) {
		return Scale.DEFAULT_SCALE.toLengthUnits(pixels, units);
	}

	/**
	 * Prints a formatted warning.
	 */
	public static void warning(String format, Object... args) {
		EngineUtilities.formattedWarning(format, args);
	}

	/**
	 * Throws a runtime error with the given message.
	 */
	public static RuntimeException error(String message) {
		return EngineUtilities.throwRuntimeError(message);
	}
}
