package com.miremex.engine.markup;

/**
 * Lets a curve tell its owner that its path has changed, been reset or been updated.
 */
interface CurveCallbacks {
	void onPathChanged();

	void onPathReset();

	void onPathUpdated();
}
