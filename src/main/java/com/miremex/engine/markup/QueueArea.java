package com.miremex.engine.markup;

import com.miremex.engine.Agent;

/**
 * The queue of a {@link ServiceWArea}: the rectangular area where pedestrians wait to be served.
 */
public class QueueArea extends RectangularNode<Agent> implements QueueUnit {
	private static final long serialVersionUID = 3019584312769470563L;

	private ServiceWArea service;

	/**
	 * Creates a queue area.
	 */
	public QueueArea() {
	}

	/**
	 * Makes the given service the owner of this area: the area belongs to the service's agent.
	 */
	void setOwner(ServiceWArea service) {
		this.service = service;
		setOwner(service.getOwner());
	}

	/** @return the service this area belongs to */
	public ServiceWArea getService() {
		return service;
	}
}
