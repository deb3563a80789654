package com.miremex.engine;

/**
 * A one-shot event created at run time: it schedules itself when constructed and is dropped after
 * it occurs. Subclasses put the action into {@link #execute()} (calling super first).
 */
public abstract class DynamicEvent extends EventOriginator {

    private static final long serialVersionUID = 4417795071530812474L;

    /**
     * Creates the event and schedules it to occur after the given timeout in model time units
     */
    protected DynamicEvent(Agent owner, double timeout) {
        super(owner);
        // cancelled if the agent is destroyed first
        owner.addEvent_xjal(this);
        schedule(timeout);
    }

    /**
     * Creates the event and schedules it to occur after the given timeout in the given time units
     */
    protected DynamicEvent(Agent owner, double timeout, TimeUnits units) {
        this(owner, owner.toModelTime(timeout, units));
    }

    /**
     * The action of the event. Overriders call super first.
     */
    @Override
    @MireMexInternalAPI
    public void execute() {
        super.execute();
        getAgent().removeEvent_xjal(this);
    }

    /**
     * Cancels the event if it has not occurred yet
     */
    public void cancel() {
        unschedule();
        getAgent().removeEvent_xjal(this);
    }
}
