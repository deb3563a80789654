package com.miremex.engine.markup;

/**
 * Listener notified when the signal of a stop line changes.
 */
public interface SignalChangeListener {

	/**
	 * Called when the signal of the given stop line has changed.
	 *
	 * @param stopLine the stop line
	 */
	void onSignalChanged(StopLine<?> stopLine);
}
