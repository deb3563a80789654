/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMGraphicList (OpenMap is not served by
 * Maven Central).
 */
package com.bbn.openmap.omGraphics;

/**
 * A list of graphics.
 */
public class OMGraphicList extends OMList<OMGraphic> {

	public OMGraphicList() {
	}

	/** The graphic at index i. */
	public synchronized OMGraphic getOMGraphicAt(int i) {
		return graphics.get(i);
	}
}
