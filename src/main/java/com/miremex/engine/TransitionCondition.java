package com.miremex.engine;

/** 
 * Part of working implementation of Statechart
 * Internal use
 *  */
public class TransitionCondition extends Transition	{

	private static final long serialVersionUID = -92831711682917406L;

	/**
	 * This method is used by the engine.
	 */
	@Override
	public String getName() {
		return (getAgent().getNameOf(this));
	}

	public TransitionCondition(Agent agent) {
		super(agent);
	}

	/**
	 * This method is used by the library.
	 */
	@MireMexInternalCodegenAPI
	public void start(){
		// Registered before the condition is tested, so the engine can refresh the transition even
		// when it is not scheduled now.
		getAgent().getEngine().registerConditionTransition(this);

		// A condition that is already true fires at zero delay rather than synchronously.
		if (getAgent().testConditionOf(this)) 
			schedule(0);

		getAgent().getStatechartOf(this).activateTransition(this);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void cancel()
	{
		unschedule();
		getAgent().getStatechartOf(this).deactivateTransition(this);
		getAgent().getEngine().unregisterConditionTransition(this);
	}
	
	@Override
	@MireMexInternalAPI
	void execute(){
		super.execute();
		Agent agent = getAgent();
		// The condition is tested again at firing time, since it may have turned false after
		// scheduling. On false the transition stays active and registered.
		if (!agent.testConditionOf(this)) {
			// re-check of the test condition returned false
			agent.nothingChanged();
			return;
		}
		if (!agent.testGuardOf(this)) {
			agent.nothingChanged();
			return;
		}
		agent.getStatechartOf(this).deactivateTransition(this);
		agent.getEngine().unregisterConditionTransition(this);
		agent.executeActionOf(this);
	}

	void refresh()
	{
		if (getAgent().testConditionOf(this))
		{
			// An existing schedule is kept, so repeated refreshes while the condition is true do
			// not postpone firing.
			if(!isActive())
				schedule(0);
		}
		else
		{
			unschedule();
		}
	}
	

	/**
	 * This method is used by the library.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		super.onDestroy();
		getAgent().getEngine().unregisterConditionTransition(this);
	}
}
