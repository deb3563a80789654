/*
 * Stand-in for OpenMap's com.bbn.openmap.omGraphics.OMList (OpenMap is not served by Maven
 * Central).
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A graphic made of other graphics, generated and rendered in order.
 */
public abstract class OMList<T extends OMGraphic> extends OMGraphic implements Iterable<T> {

	protected final List<T> graphics = new ArrayList<>();

	public synchronized boolean add(T g) {
		return graphics.add(g);
	}

	public synchronized boolean remove(OMGraphic g) {
		return graphics.remove(g);
	}

	public synchronized int size() {
		return graphics.size();
	}

	public synchronized void clear() {
		graphics.clear();
	}

	/** An iterator over a snapshot of the graphics. */
	@Override
	public synchronized Iterator<T> iterator() {
		return new ArrayList<>(graphics).iterator();
	}

	@Override
	public boolean generate(Projection proj) {
		boolean any = false;
		for (T g : this) {
			any |= g.generate(proj);
		}
		return any;
	}

	@Override
	public void render(Graphics2D g) {
		if (!visible) return;
		for (T graphic : this) {
			graphic.render(g);
		}
	}
}
