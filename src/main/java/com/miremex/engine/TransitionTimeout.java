package com.miremex.engine;

/** 
 * Part of working implementation of Statechart
 *  Internal use 
 *  */
public class TransitionTimeout extends Transition {

	private static final long serialVersionUID = -2672373213490006699L;

	/**
	 * This method is used by the engine.
	 */
	@Override
	public String getName() {
		return (getAgent().getNameOf(this));
	}

	public TransitionTimeout(Agent agent) {
		super(agent);
	}


	/**
	 * This method is used by the library.
	 */
	@MireMexInternalCodegenAPI
	public void start(){
		// The timeout is scheduled before the transition is marked active in its statechart.
		schedule(getAgent().evaluateTimeoutOf(this));
		getAgent().getStatechartOf(this).activateTransition(this);
	}

	
	@Override
	@MireMexInternalCodegenAPI
	public void cancel()
	{
		unschedule();
		getAgent().getStatechartOf(this).deactivateTransition(this);
		
	}
	@Override
	@MireMexInternalAPI
	void execute(){
		super.execute();
		if (!getAgent().testGuardOf(this)) {
			getAgent().nothingChanged();
			return;
		}
		getAgent().getStatechartOf(this).deactivateTransition(this);
		getAgent().executeActionOf(this);
	}

}
