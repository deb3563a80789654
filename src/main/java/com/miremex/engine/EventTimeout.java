package com.miremex.engine;

/**
 * An event of an agent that occurs after a timeout. It is scheduled with {@link #restart(double)}
 * or {@link #restartTo(double)}, cancelled with {@link #reset()}; a cyclic timeout (see
 * {@link #setCyclic(double)}) schedules itself again with its period each time it occurs.
 * Subclasses put the action into {@link #execute()} (calling super first).
 */
public abstract class EventTimeout extends EventOriginator {

    private static final long serialVersionUID = -6030123536402960416L;

    /**
     * The period of a cyclic timeout, or a negative value for a one-shot timeout
     */
    private double period = -1;

    protected EventTimeout(Agent owner) {
        super(owner);
        if (owner != null) {
            // destroyed with its agent
            owner.addEvent_xjal(this);
        }
    }

    /**
     * Makes the timeout occur again every {@code period} model time units after each occurrence
     */
    public void setCyclic(double period) {
        if (!(period > 0)) {
            throw new IllegalArgumentException(String.valueOf(period));
        }
        this.period = period;
    }

    /**
     * Makes the timeout one-shot
     */
    public void setOneShot() {
        this.period = -1;
    }

    public boolean isCyclic() {
        return period > 0;
    }

    /**
     * Cancels the pending occurrence, if any
     */
    public void reset() {
        unschedule();
    }

    /**
     * Cancels the pending occurrence and schedules the timeout after the given model time
     */
    public void restart(double timeout) {
        schedule(timeout);
    }

    /**
     * Cancels the pending occurrence and schedules the timeout after the given time in the given
     * units
     */
    public void restart(double timeout, TimeUnits units) {
        schedule(getAgent().toModelTime(timeout, units));
    }

    /**
     * Cancels the pending occurrence and schedules the timeout at the given model time
     */
    public void restartTo(double time) {
        scheduleAt(time);
    }

    /**
     * The action of the timeout. Overriders call super first; for a cyclic timeout it schedules
     * the next occurrence.
     */
    @Override
    @MireMexInternalAPI
    public void execute() {
        super.execute();
        if (period > 0) {
            schedule(period);
        }
    }
}
