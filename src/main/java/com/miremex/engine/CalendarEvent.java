package com.miremex.engine;

import java.io.Serializable;

/**
 * Represents an event placed in the calendar queue.
 */
class CalendarEvent implements Serializable { 
	private static final long serialVersionUID = 5088971888460551712L;
	/**
	 * Scheduled time of the event.
	 */
	double time;
	/**
	 * The EventOriginator that owns the event.
	 */
	EventOriginator originator;
	
	/**
	 * Queue links are transient; deserialization restores only time and originator.
	 */
	transient CalendarEvent treeParent, leftChild;
	transient CalendarEvent rightChild, left, right;
	transient boolean black;
	
	CalendarEvent(EventOriginator originator, double time) {
		this.originator = originator;
		this.time = time;
	}

	/**
	 * For diagnostic purposes.
	 */
	@Override
	public String toString() {
		// A null originator prints as [null].
		String name = originator == null ? "[null]" : originator.getFullName();
		return time + ":  " + name; //$NON-NLS-1$
	}
	
	
}
