package com.miremex.engine.markup;

/**
 * An element whose signal is controlled by a {@link TrafficLight}.
 */
public interface ISignalable {

	/**
	 * Sets the signal shown by this element.
	 *
	 * @param signal the signal
	 */
	void setSignal(TrafficLightSignal signal);

	/** @return the signal shown by this element */
	TrafficLightSignal getSignal();

	/**
	 * Registers the single listener notified when the signal changes.
	 *
	 * @param listener the listener, <code>null</code> to reset it
	 */
	void registerListener(SignalChangeListener listener);
}
