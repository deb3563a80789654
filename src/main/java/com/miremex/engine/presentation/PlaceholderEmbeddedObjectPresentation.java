package com.miremex.engine.presentation;

import com.miremex.engine.MireMexInternalAPI;

/**
 * An owner given to the presentation of an agent only to hold its place; it never becomes the
 * original owner of the presentation (see {@link ShapeTopLevelPresentationGroup#setOwner_xjal}).
 */
@MireMexInternalAPI
public class PlaceholderEmbeddedObjectPresentation extends ShapeEmbeddedObjectPresentation {

	private static final long serialVersionUID = -2071874066383217262L;

	/**
	 * @param presentable the agent that holds the placeholder
	 */
	public PlaceholderEmbeddedObjectPresentation(com.miremex.engine.Agent presentable) {
		super(presentable, ShapeDrawMode.SHAPE_DRAW_2D3D, false, 0, 0, 0, 0, false, false, null);
	}
}
