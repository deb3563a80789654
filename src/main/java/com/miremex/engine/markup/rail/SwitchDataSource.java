package com.miremex.engine.markup.rail;

/**
 * Rail library side of a railway switch.
 */
public interface SwitchDataSource {

	/** Called after the switch has changed its state. */
	void onToggle();
}
