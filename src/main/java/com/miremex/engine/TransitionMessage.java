package com.miremex.engine;

/** 
 * Part of working implementation of Statechart
 *  Internal use 
 *  */
public class TransitionMessage extends Transition  {

	private static final long serialVersionUID = -3268846626063793546L;

	public TransitionMessage(Agent agent) {
		super(agent);
	}

	/**
	 * This method is used by the engine.
	 */
	@Override
	public String getName() {
		return (getAgent().getNameOf(this));
	}

	/**
	 * This method is used by the library.
	 */
	@MireMexInternalCodegenAPI
	public void start(){
		getAgent().getStatechartOf(this).activateTransition(this);
	}

	/**
	 * Cancels the transition and discards the pending message.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void cancel()
	{
		unschedule();
		getAgent().getStatechartOf(this).deactivateTransition(this);
		
		pendingMessage = null;
	}

	private Object pendingMessage;
	private int messageIndex;
	
	boolean acceptMessage(Object message)
	{
		// Only an unscheduled transition accepts a message. The first accepted message is held
		// until the transition fires or is cancelled. True means this transition took the message.
		if (!isActive() )
			if(getAgent().testMessageOf(this, message))
			{
				schedule(0);
				pendingMessage = message;
				return true;
			}
		return false;
	}
	
	@Override
	@MireMexInternalAPI
	void execute() {
		super.execute();
		if (!getAgent().testGuardOf(this)) {
			getAgent().nothingChanged();
			return;
		}
		getAgent().getStatechartOf(this).deactivateTransition(this);
		if (pendingMessage != null) {
			Object message = pendingMessage;
			// Cleared before the action runs, so the same message is never delivered twice.
			pendingMessage = null;
			getAgent().executeActionOf(this, message);
		}
		else
			getAgent().executeActionOf(this, messageIndex);
	}	
	
}
