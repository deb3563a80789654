/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMTextLabeler (OpenMap is not served by Maven
 * Central).
 */
package com.bbn.openmap.omGraphics;

/**
 * A text label attached to a graphic as its "Label" attribute.
 */
public class OMTextLabeler {

	private final String text;
	private final int justification;

	/** A label with the given text and justification (0 left, 1 center, 2 right). */
	public OMTextLabeler(String text, int justification) {
		this.text = text;
		this.justification = justification;
	}

	public String getText() {
		return text;
	}

	public int getJustification() {
		return justification;
	}

	@Override
	public String toString() {
		return text;
	}
}
