package com.miremex.engine;

import com.miremex.engine.internal.Cancellable;

/** 
 * Part of working implementation of Statechart 
 * Internal use
 *  */
public abstract class Transition extends EventOriginator implements Cancellable {

	protected Transition(Agent agent) {
		super(agent);
	}
	
	private static final long serialVersionUID = 7359322031370285332L;

	@Deprecated
	@MireMexInternalCodegenAPI
	@Override
	public void restoreOwner(Object owner) {
		if(owner instanceof Agent)
			restoreAgent((Agent)owner);
	}
	

	/**
	 * This method is used by the library.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public abstract void cancel();

	/**
	 * This method is used by the library.
	 */
	@Override
	public boolean isLoggingToDB() {
		return false;
	}
	
}
