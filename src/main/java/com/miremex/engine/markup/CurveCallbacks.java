package com.miremex.engine.markup;

/**
 * Lets a density map tell its animator that its colors have changed, or that it has been shown or hidden.
 */
interface CurveCallbacks {
	void onColorsChanged();

	void onShown();

	void onHidden();
}
