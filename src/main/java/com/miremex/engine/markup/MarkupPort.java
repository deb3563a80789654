package com.miremex.engine.markup;

import com.miremex.engine.Point;

/**
 * A place where a markup element can be joined with a port of another element (for example, of another level).
 * Ports are paired both ways.
 */
public interface MarkupPort {

	/**
	 * Returns the full name of this port, with the name of its owner.
	 */
	String getFullName();

	/**
	 * Pairs this port with the given one (null unpairs it); the given port is paired back.
	 */
	void setPairedPort(MarkupPort pairedPort);

	/**
	 * Returns the port this one is paired with, or null.
	 */
	MarkupPort getPairedPort();

	/**
	 * Returns the location of this port.
	 */
	Point getXYZ();
}
