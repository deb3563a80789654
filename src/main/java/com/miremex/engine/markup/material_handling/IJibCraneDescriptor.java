package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.JibCrane;
import com.miremex.engine.markup.JibCraneMovementMode;

/**
 * Library side of a jib crane: the library that moves the agents hands in an implementation through
 * {@link IMaterialLibraryDescriptorFactory}; the markup element delegates these calls to it.
 * <p>The methods answer the calls of the same names on {@link com.miremex.engine.markup.JibCrane},
 * which documents them.
 */
public interface IJibCraneDescriptor<T extends Agent> {

	/**
	 * Links this descriptor to the markup element it serves. Implemented by the library's descriptor;
	 * the markup element itself does not support it.
	 *
	 * @param markup the markup element
	 */
	default void setMarkup(JibCrane<T> markup) {
		throw new UnsupportedOperationException("setMarkup");
	}

	boolean isFailed();
	void fail();
	void repair();
	void onFailed();
	void onRepaired();
	double trolleySpeed(T cargo, boolean goToLoadPoint, SpeedUnits units);
	double liftingSpeed(T cargo, boolean goToLoadPoint, SpeedUnits units);
	double rotationSpeed(T cargo, boolean goToLoadPoint, RotationSpeedUnits units);
	double getStatisticsStartTime();
	double getUtilization();
	void resetStats();
	boolean isReady();
	void onLoading(T cargo);
	void onUnloading(T cargo);
	void onSeize(T cargo);
	void onRelease(T cargo);
	void setMovementMode(JibCraneMovementMode mode);
	JibCraneMovementMode getMovementMode();
	boolean isLoaded();
	Position getCurrentHookPosition();
}
