package com.miremex.engine;

import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of everything that is placed in the engine's event queue: events, transitions of
 * statecharts and engine-internal requests. An originator is scheduled at most once at a time.
 */
public abstract class EventOriginator implements Serializable {

    private static final long serialVersionUID = -1306367787424004208L;

    /**
     * The agent the event belongs to (null for engine-internal events)
     */
    @MireMexCustomSerialization
    private transient Agent agent;

    /**
     * The entry of this originator in the event queue while it is scheduled, otherwise null
     */
    CalendarEvent calendarEvent;

    protected EventOriginator(Agent agent) {
        this.agent = agent;
    }

    /**
     * Returns the agent this event belongs to
     */
    public Agent getAgent() {
        return agent;
    }

    /**
     * Restores the agent after deserialization
     */
    @MireMexInternalAPI
    protected void restoreAgent(Agent agent) {
        this.agent = agent;
    }

    /**
     * Restores the owner after deserialization
     */
    @MireMexInternalAPI
    public void restoreOwner(Object owner) {
        if (owner instanceof Agent) {
            restoreAgent((Agent) owner);
        }
    }

    /**
     * Returns the engine that runs this event
     */
    Engine getEngine() {
        return agent.getEngine();
    }

    /**
     * Returns the name of the event: the name of the agent's field holding it
     */
    public String getName() {
        return agent == null ? getClass().getSimpleName() : agent.getNameOf(this);
    }

    /**
     * Returns the name of the event prefixed with the agent's full name
     */
    public String getFullName() {
        return agent == null ? getName() : agent.getFullName() + "." + getName();
    }

    /**
     * Returns true if the execution of this event is logged into the model database
     */
    public boolean isLoggingToDB() {
        return true;
    }

    /**
     * Schedules the event to occur after the given timeout, in model time units (0 means at the
     * current time, after the events already scheduled for it). A scheduled event is rescheduled.
     */
    protected void schedule(double timeout) {
        scheduleAt(getEngine().time() + timeout);
    }

    /**
     * Same as {@link #schedule(double)}
     */
    void scheduleAfter(double timeout) {
        schedule(timeout);
    }

    /**
     * Schedules the event to occur at the given model time. A scheduled event is rescheduled.
     */
    protected void scheduleAt(double t) {
        Engine engine = getEngine();
        if (calendarEvent != null) {
            engine.unschedule(calendarEvent);
            calendarEvent = null;
        }
        if (Double.isNaN(t)) {
            throw new IllegalArgumentException(String.valueOf(t));
        }
        if (t < engine.time()) {
            t = engine.time();
        }
        calendarEvent = new CalendarEvent(this, t);
        engine.schedule(calendarEvent);
    }

    /**
     * Schedules the event to occur at the model time of the given date
     */
    protected void scheduleAt(Date date) {
        scheduleAt(getEngine().dateToTime(date));
    }

    /**
     * Removes the event from the event queue; does nothing if it is not scheduled
     */
    protected void unschedule() {
        if (calendarEvent != null) {
            getEngine().unschedule(calendarEvent);
            calendarEvent = null;
        }
    }

    /**
     * Same as {@link #unschedule()}: drops the pending occurrence
     */
    void discard() {
        unschedule();
    }

    /**
     * Returns true if the event is scheduled
     */
    public boolean isActive() {
        return calendarEvent != null;
    }

    /**
     * Returns the model time remaining until the event occurs, or infinity if it is not scheduled
     */
    public double getRest() {
        CalendarEvent e = calendarEvent;
        return e == null ? Double.POSITIVE_INFINITY : e.time - getEngine().time();
    }

    /**
     * Returns the model time at which the event occurs, or infinity if it is not scheduled
     */
    public double getScheduledTime() {
        CalendarEvent e = calendarEvent;
        return e == null ? Double.POSITIVE_INFINITY : e.time;
    }

    /**
     * Called by the engine when the event occurs. Subclasses call super first: it marks the event
     * as not scheduled and logs it.
     */
    @MireMexInternalAPI
    void execute() {
        calendarEvent = null;
        if (agent != null && isLoggingToDB()) {
            Engine engine = getEngine();
            if (engine.isLoggingEnabled(LoggingType.LOGGING_EVENTS)) {
                engine.getModelDatabase().log(LogEntryFactory.eventOccurredLogEntry(this));
            }
        }
    }

    /**
     * Called when the agent is destroyed: the event is unscheduled
     */
    @MireMexInternalAPI
    public void onDestroy() {
        unschedule();
    }

    @Override
    public String toString() {
        return isActive() ? getName() + " @" + getScheduledTime() : getName();
    }
}
