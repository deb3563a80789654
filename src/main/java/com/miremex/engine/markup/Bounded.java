/*
 * Declares a bounding rectangle accessor for markup shapes.
 */
package com.miremex.engine.markup;

import com.miremex.engine.MireMexInternalAPI;

interface Bounded {

	@MireMexInternalAPI
	BoundingRectangle getBoundingRectangle();

}
