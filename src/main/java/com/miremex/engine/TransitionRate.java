/*
 * Fires a statechart transition after an exponentially distributed delay whose rate the agent
 * evaluates. start activates the transition, registers it with the engine and arms the delay only
 * for a positive rate. execute checks the guard, then deactivates, unregisters and runs the
 * action. cancel unschedules and unregisters.
 */
package com.miremex.engine;

/** 
 * Part of working implementation of Statechart
 *  Internal use */
public class TransitionRate extends Transition{

	private static final long serialVersionUID = 5829160005564839859L;

	@Override
	public String getName() {
		return (getAgent().getNameOf(this));
	}

	public TransitionRate(final Agent agent) {
		super(agent);
	}

	/**
	 * This method is used by the library.
	 */
	@MireMexInternalCodegenAPI
	public void start(){
		getAgent().getStatechartOf(this).activateTransition(this);
		getAgent().getEngine().registerRateTransition(this, true);
		rate = getAgent().evaluateRateOf(this);
		if(rate > 0d)
			schedule(getAgent().exponential(rate));
	}

	/**
	 * Cancels the transition.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void cancel()
	{
		unschedule();
		getAgent().getStatechartOf(this).deactivateTransition(this);
		getAgent().getEngine().registerRateTransition(this, false);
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
		getAgent().getEngine().registerRateTransition(this, false);
		getAgent().executeActionOf(this);
	}
	
	private double rate = 0;
	
	/**
	 * An unchanged rate keeps the pending delay; otherwise the delay is dropped and, for a
	 * positive rate, redrawn, so 2 to 0 leaves it unscheduled and 0 to 3 draws exponential(3).
	 */
	void updateRate(){
		final double rr = getAgent().evaluateRateOf(this);
		if(rr == rate) return;
		if(rr <= 0d) {
			unschedule();
			rate = rr;
			return;
		}

		unschedule();
		rate = rr;
		schedule(getAgent().exponential(rate));
	}
	
}
