package com.miremex.engine;

import com.miremex.engine.database.DatabaseLogProperties;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.ModelDatabase;
import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.internal.AgentTypeRegistry;
import com.miremex.engine.internal.EngineThread;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.invoke.Invoker;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * The discrete event engine that runs a model: it keeps the model time, the queue of scheduled
 * events, the state of the run, the calendar that maps model time to dates, the default random
 * number generator, and the experiment, host and model database the model belongs to.
 * <p>
 * Model time starts at {@link #getStartTime()} and is counted in {@link #getTimeUnit()} units; the
 * start date is the date of the start time. In virtual time mode the events are executed as fast as
 * possible, in real time mode {@link #getRealTimeScale()} model time units pass per second.
 */
public class Engine implements Serializable {

    private static final long serialVersionUID = 2216468402398001183L;

    /**
     * How the engine picks among events scheduled for one time
     */
    public enum EventSelectionMode {
        /** The event scheduled first is executed first */
        EVENT_SELECTION_FIFO,
        /** The event scheduled last is executed first */
        EVENT_SELECTION_LIFO,
        /** A random one, drawn from the default random generator */
        EVENT_SELECTION_RANDOM
    }

    /**
     * The states of the engine
     */
    public enum State {
        /** No model is running: before start and after stop */
        IDLE,
        /** The model is started and is not running now */
        PAUSED,
        /** The engine is executing events */
        RUNNING,
        /** The model has finished (stop time reached or {@link #finish()} called) */
        FINISHED,
        /** The model stopped on an error */
        ERROR,
        /** The engine is changing its state */
        PLEASE_WAIT
    }

    public static final EventSelectionMode EVENT_SELECTION_FIFO = EventSelectionMode.EVENT_SELECTION_FIFO;
    public static final EventSelectionMode EVENT_SELECTION_LIFO = EventSelectionMode.EVENT_SELECTION_LIFO;
    public static final EventSelectionMode EVENT_SELECTION_RANDOM = EventSelectionMode.EVENT_SELECTION_RANDOM;

    public static final State IDLE = State.IDLE;
    public static final State PAUSED = State.PAUSED;
    public static final State RUNNING = State.RUNNING;
    public static final State FINISHED = State.FINISHED;
    public static final State ERROR = State.ERROR;
    public static final State PLEASE_WAIT = State.PLEASE_WAIT;

    /**
     * Default time tolerance: the step of the time grid on which variable delays sample their input
     */
    private static final double DEFAULT_HTOL = 0.001;

    private final EventQueue queue = new EventQueue(this);
    private volatile State state = State.IDLE;
    private double time;
    private double startTime = 0;
    private double stopTime = Double.POSITIVE_INFINITY;
    private TimeUnits timeUnit = TimeUnits.SECOND;
    private long startDateMillis;
    private boolean calendarDateUsed = true;
    private long step;
    private int agentIdCounter;
    private transient boolean nothingChanged;
    private transient boolean inEvent;
    private Random defaultRandomGenerator = new Random();
    private boolean realTimeMode = false;
    private double realTimeScale = 1;
    private boolean readOnly = false;

    private Agent root;
    private transient Experiment<?> experiment;
    private transient ExperimentCustom experimentCustom;
    private transient IExperimentHost experimentHost;
    private transient IExperimentHost stubHost;
    private transient ModelProperties modelProperties;
    private transient ModelDatabase modelDatabase;
    private transient CodeEvaluator codeEvaluator;
    private Number vMethods = new AgentTypeRegistry(AgentTypeRegistry.defaultValue());

    /**
     * Condition transitions re-checked after each event
     */
    private final Set<TransitionCondition> conditionTransitions = new LinkedHashSet<>();

    /**
     * Active rate transitions, whose rates are re-evaluated with the conditions
     */
    private final Set<TransitionRate> rateTransitions = new LinkedHashSet<>();

    /**
     * The user request (run until / pause at) waiting in the event queue, at most one
     */
    UserRequestEvent pendingUserRequest;

    /**
     * Set when a stop was requested; the event loop ends at the next event
     */
    volatile boolean stopRequested;

    /**
     * A lock the model holds while it waits for the user; released by the experiment on run, step
     * and pause
     */
    volatile Semaphore modelLock;

    private volatile boolean pauseRequested;
    private transient volatile Thread runThread;
    private volatile boolean busy;
    /**
     * What the run thread does when it ends after a stop or finish requested by the model itself
     */
    private volatile State onRunThreadExit;
    private long runTimeAccumulated;
    private long runTimeStarted = -1;
    private Throwable error;

    /**
     * Creates an engine with start time 0, infinite stop time, seconds as time units and the
     * current day's start as the start date.
     */
    public Engine() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        startDateMillis = c.getTimeInMillis();
        time = startTime;
    }

    // ---------------------------------------------------------------- time and date

    /**
     * Returns the current model time
     */
    public double time() {
        return time;
    }

    /**
     * Returns the current model time in the given units
     */
    public double time(TimeUnits units) {
        return timeUnit.convertTo(time, units);
    }

    /**
     * Returns the model time units
     */
    public TimeUnits getTimeUnit() {
        return timeUnit;
    }

    /**
     * Sets the model time units
     */
    public void setTimeUnit(TimeUnits timeUnit) {
        this.timeUnit = java.util.Objects.requireNonNull(timeUnit);
    }

    /**
     * Returns the time tolerance of the engine
     */
    public double getHTOL() {
        return DEFAULT_HTOL;
    }

    public double getStartTime() {
        return startTime;
    }

    /**
     * Sets the start time; the current time moves with it while the engine is idle
     */
    public void setStartTime(double startTime) {
        this.startTime = startTime;
        if (state == State.IDLE) {
            time = startTime;
        }
    }

    public double getStopTime() {
        return stopTime;
    }

    /**
     * Sets the time at which the model finishes; infinity for no stop time
     */
    public void setStopTime(double stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * Returns the date of the start time
     */
    public Date getStartDate() {
        return new Date(startDateMillis);
    }

    public void setStartDate(Date date) {
        this.startDateMillis = date.getTime();
    }

    /**
     * Returns the date of the stop time (null if there is no stop time)
     */
    public Date getStopDate() {
        return Double.isInfinite(stopTime) ? null : timeToDate(stopTime);
    }

    /**
     * Sets the stop time to the time of the given date
     */
    public void setStopDate(Date date) {
        setStopTime(date == null ? Double.POSITIVE_INFINITY : dateToTime(date));
    }

    /**
     * Returns true if the model uses calendar dates
     */
    public boolean isCalendarDateUsed() {
        return calendarDateUsed;
    }

    public void setCalendarDateUsed(boolean calendarDateUsed) {
        this.calendarDateUsed = calendarDateUsed;
    }

    /**
     * Returns the current model date
     */
    public Date date() {
        return new Date(dateInMillis());
    }

    /**
     * Returns the current model date in milliseconds
     */
    public long dateInMillis() {
        return timeToDateInMillis(time);
    }

    /**
     * Returns the date of the given model time
     */
    public Date timeToDate(double t) {
        return new Date(timeToDateInMillis(t));
    }

    /**
     * Returns the date of the given model time in milliseconds
     */
    public long timeToDateInMillis(double t) {
        return startDateMillis + Math.round((t - startTime) * timeUnit.toMilliseconds());
    }

    /**
     * Returns the model time of the given date
     */
    public double dateToTime(Date date) {
        return startTime + (double) (date.getTime() - startDateMillis) / timeUnit.toMilliseconds();
    }

    private int calendarField(int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateInMillis());
        return c.get(field);
    }

    public int getMillisecond() {
        return calendarField(Calendar.MILLISECOND);
    }

    public int getSecond() {
        return calendarField(Calendar.SECOND);
    }

    public int getMinute() {
        return calendarField(Calendar.MINUTE);
    }

    /**
     * Returns the hour within the morning or afternoon (0-11)
     */
    public int getHour() {
        return calendarField(Calendar.HOUR);
    }

    /**
     * Returns {@link Calendar#AM} or {@link Calendar#PM}
     */
    public int getAmPm() {
        return calendarField(Calendar.AM_PM);
    }

    public int getHourOfDay() {
        return calendarField(Calendar.HOUR_OF_DAY);
    }

    public int getDayOfWeek() {
        return calendarField(Calendar.DAY_OF_WEEK);
    }

    public int getDayOfMonth() {
        return calendarField(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the month, 0-based like {@link Calendar#MONTH}
     */
    public int getMonth() {
        return calendarField(Calendar.MONTH);
    }

    public int getYear() {
        return calendarField(Calendar.YEAR);
    }

    // ---------------------------------------------------------------- random numbers

    /**
     * Returns the random generator used by the model by default
     */
    public Random getDefaultRandomGenerator() {
        return defaultRandomGenerator;
    }

    public void setDefaultRandomGenerator(Random random) {
        this.defaultRandomGenerator = java.util.Objects.requireNonNull(random);
    }

    /**
     * Makes the default random generator reproducible with the given seed
     */
    public void setDefaultRandomGeneratorSeed(long seed) {
        this.defaultRandomGenerator = new Random(seed);
    }

    // ---------------------------------------------------------------- event queue

    /**
     * Sets how simultaneous events are ordered
     */
    public void setEventSelectionMode(EventSelectionMode mode) {
        queue.setSelectionMode(mode);
    }

    public EventSelectionMode getEventSelectionMode() {
        return queue.selectionMode;
    }

    /**
     * Returns the number of scheduled events
     */
    public long getEventCount() {
        return queue.getSize();
    }

    /**
     * Returns the number of events executed since start
     */
    public long getStep() {
        return step;
    }

    void schedule(CalendarEvent e) {
        queue.insert(e);
    }

    void unschedule(CalendarEvent e) {
        queue.remove(e);
    }

    /**
     * Returns the time of the next event, or infinity when none is scheduled
     */
    public double getNextEventTime() {
        return queue.isEmpty() ? Double.POSITIVE_INFINITY : queue.nextTime();
    }

    /**
     * Returns a new agent id, unique within this engine
     */
    @MireMexInternalAPI
    public int nextAgentId_xjal() {
        return ++agentIdCounter;
    }

    /**
     * Tells the engine that the current event changed nothing, so the condition transitions need
     * not be re-checked after it
     */
    void nothingChanged_xjal() {
        nothingChanged = true;
    }

    /**
     * Tells the engine that the model changed outside an event: the condition transitions are
     * re-checked now (during an event they are re-checked after it)
     */
    void onChange_xjal() {
        nothingChanged = false;
        if (!inEvent && state != State.IDLE) {
            refreshConditionTransitions();
        }
    }

    @MireMexInternalAPI
    public void registerConditionTransition(TransitionCondition t) {
        conditionTransitions.add(t);
    }

    @MireMexInternalAPI
    public void unregisterConditionTransition(TransitionCondition t) {
        conditionTransitions.remove(t);
    }

    void registerRateTransition(TransitionRate t, boolean active) {
        if (active) {
            rateTransitions.add(t);
        } else {
            rateTransitions.remove(t);
        }
    }

    /**
     * Re-tests the conditions of the registered condition transitions
     */
    private void refreshConditionTransitions() {
        if (!rateTransitions.isEmpty()) {
            for (TransitionRate t : new ArrayList<>(rateTransitions)) {
                if (rateTransitions.contains(t)) {
                    t.updateRate();
                }
            }
        }
        if (conditionTransitions.isEmpty()) {
            return;
        }
        for (TransitionCondition t : new ArrayList<>(conditionTransitions)) {
            if (conditionTransitions.contains(t)) {
                t.refresh();
            }
        }
    }

    /**
     * Executes one event. Returns false when there is no event to execute before the stop time
     * (the model then finishes).
     */
    private boolean executeNextEvent() {
        if (queue.isEmpty() || queue.nextTime() > stopTime || Double.isInfinite(queue.nextTime())) {
            if (!Double.isInfinite(stopTime)) {
                time = stopTime;
            }
            return false;
        }
        CalendarEvent e = queue.poll();
        if (e.time > time) {
            time = e.time;
        }
        step++;
        EventOriginator originator = e.originator;
        nothingChanged = false;
        inEvent = true;
        try {
            if (originator.calendarEvent == e) {
                originator.execute();
            }
        } finally {
            inEvent = false;
        }
        if (!nothingChanged) {
            refreshConditionTransitions();
        }
        return true;
    }

    /**
     * Executes one event under the experiment's write and read mutexes (taken in this order, as
     * everywhere), so that the host neither reads nor changes the model meanwhile
     */
    private boolean executeNextEventLocked() {
        Experiment<?> ex = experiment;
        if (ex == null) {
            return executeNextEvent();
        }
        synchronized (ex.getMutexWrite_xjal()) {
            synchronized (ex.getMutexRead_xjal()) {
                return executeNextEvent();
            }
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Returns the state of the engine
     */
    public State getState() {
        return state;
    }

    /**
     * Returns true while the engine changes its state or executes a model action from the
     * run thread (commands must then be queued)
     */
    public boolean isBusy() {
        return busy || state == State.PLEASE_WAIT;
    }

    /**
     * Prepares the engine for a new model: clears the events, the time, the step counter and the
     * error and makes the engine idle.
     */
    public void resetBeforeStart() {
        queue.clear();
        conditionTransitions.clear();
        rateTransitions.clear();
        pendingUserRequest = null;
        time = startTime;
        step = 0;
        error = null;
        stopRequested = false;
        pauseRequested = false;
        root = null;
        runTimeAccumulated = 0;
        runTimeStarted = -1;
        if (modelDatabase != null) {
            try {
                modelDatabase.resetBeforeStart();
            } catch (Exception e) {
                errorInModel(e, e.getLocalizedMessage());
            }
        }
        state = State.IDLE;
    }

    /**
     * Creates and starts the given top-level agent; the engine becomes PAUSED. An error of the
     * agent's start is thrown to the caller, which handles it.
     */
    public void start(Agent root) {
        if (state != State.IDLE) {
            throw new IllegalStateException(String.valueOf(state));
        }
        this.root = root;
        state = State.PLEASE_WAIT;
        root.start();
        refreshConditionTransitions();
        state = State.PAUSED;
    }

    /**
     * Returns the top-level agent of the model
     */
    public Agent getRoot() {
        return root;
    }

    /**
     * Called before {@link #run()}: clears the pause and stop requests
     */
    public void prepareToRun() {
        pauseRequested = false;
        stopRequested = false;
    }

    /**
     * Runs the model on a separate thread until it is paused, stopped, finishes or fails
     */
    public synchronized void run() {
        if (state == State.PAUSED) {
            // a run thread that has just paused itself (e.g. at a user request) may still be ending
            waitForRunThread();
        }
        if (state != State.PAUSED || runThread != null) {
            return;
        }
        pauseRequested = false;
        state = State.RUNNING;
        Thread t = new RunThread();
        runThread = t;
        t.start();
    }

    /**
     * Runs the model on the calling thread, in virtual time, until it is paused, stopped, finishes
     * or fails
     */
    public void runFast() {
        if (state != State.PAUSED) {
            return;
        }
        pauseRequested = false;
        state = State.RUNNING;
        loop(false);
    }

    /**
     * Executes exactly one event; the engine stays PAUSED (or becomes FINISHED)
     */
    public synchronized void step() {
        if (state != State.PAUSED) {
            return;
        }
        busy = true;
        try {
            if (!executeNextEventLocked()) {
                finishModel();
            }
        } catch (Throwable t) {
            EngineUtilities.rethrowThreadDeath(t);
            handleError(t, null);
        } finally {
            busy = false;
        }
    }

    /**
     * Pauses the running model. Called from the run thread (e.g. by an event) it pauses after the
     * current event; called from another thread it waits until the run thread has stopped.
     */
    public void pause() {
        if (state != State.RUNNING) {
            return;
        }
        pauseRequested = true;
        waitForRunThread();
    }

    /**
     * Finishes the model: no more events are executed, the state becomes FINISHED
     */
    public void finish() {
        if (state == State.RUNNING) {
            stopRequested = true;
            if (runThread == null) {
                finishModel();
                return;
            }
            if (Thread.currentThread() == runThread) {
                onRunThreadExit = State.FINISHED;
                return;
            }
            waitForRunThread();
        }
        if (state == State.PAUSED) {
            finishModel();
        }
    }

    /**
     * Stops the model: the root is destroyed, the events are dropped and the engine becomes IDLE
     */
    public void stop() {
        if (state == State.IDLE) {
            return;
        }
        if (state == State.RUNNING) {
            stopRequested = true;
            if (Thread.currentThread() == runThread) {
                onRunThreadExit = State.IDLE;
                return;
            }
            waitForRunThread();
        }
        destroyModel();
    }

    private void destroyModel() {
        state = State.PLEASE_WAIT;
        Agent r = root;
        try {
            if (r != null) {
                r.onDestroy();
            }
        } catch (Throwable t) {
            EngineUtilities.rethrowThreadDeath(t);
            errorInModel(t, EngineUtilities.getFullMessage(t));
        }
        queue.clear();
        conditionTransitions.clear();
        rateTransitions.clear();
        pendingUserRequest = null;
        state = State.IDLE;
    }

    private void finishModel() {
        stopRunTimer();
        state = State.FINISHED;
    }

    private void waitForRunThread() {
        Thread t = runThread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop(boolean realTime) {
        runTimeStarted = System.currentTimeMillis();
        long wallStart = System.nanoTime();
        double modelStart = time;
        try {
            while (true) {
                if (stopRequested) {
                    stopRunTimer();
                    if (state == State.RUNNING) {
                        state = State.PAUSED;
                    }
                    return;
                }
                if (pauseRequested || state != State.RUNNING) {
                    break;
                }
                if (realTime) {
                    double next = getNextEventTime();
                    if (next > stopTime) {
                        next = stopTime;
                    }
                    if (!Double.isInfinite(next)) {
                        long due = wallStart + (long) ((next - modelStart) / realTimeScale * 1e9);
                        long wait = due - System.nanoTime();
                        if (wait > 0) {
                            try {
                                Thread.sleep(Math.min(wait / 1_000_000, 50), (int) Math.min(wait % 1_000_000, 999_999));
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            continue;
                        }
                    }
                }
                if (!executeNextEventLocked()) {
                    finishModel();
                    return;
                }
            }
            stopRunTimer();
            if (state == State.RUNNING) {
                state = State.PAUSED;
            }
        } catch (Throwable t) {
            EngineUtilities.rethrowThreadDeath(t);
            handleError(t, null);
        }
    }

    private void stopRunTimer() {
        if (runTimeStarted >= 0) {
            runTimeAccumulated += System.currentTimeMillis() - runTimeStarted;
            runTimeStarted = -1;
        }
    }

    private final class RunThread extends EngineThread {
        RunThread() {
            setName("Engine");
            setDaemon(true);
        }

        @Override
        public Engine getEngine() {
            return Engine.this;
        }

        @Override
        public void run() {
            try {
                loop(realTimeMode);
            } finally {
                runThread = null;
                Engine.State exit = onRunThreadExit;
                onRunThreadExit = null;
                if (exit == Engine.State.IDLE && state != Engine.State.ERROR) {
                    destroyModel();
                } else if (exit == Engine.State.FINISHED && state == Engine.State.PAUSED) {
                    finishModel();
                }
            }
        }
    }

    /**
     * Handles the user request that has come due (the request event pauses the engine after it)
     */
    void handleUserRequest() {
        IExperimentHost host = experimentHost;
        if (host != null) {
            host.postExperimentSettings();
        }
    }

    /**
     * Releases what the engine holds for the model (the model database connection)
     */
    public void releaseResources() {
        if (modelDatabase != null) {
            try {
                modelDatabase.disconnect();
            } catch (Throwable t) {
                EngineUtilities.rethrowThreadDeath(t);
            }
            modelDatabase = null;
        }
    }

    // ---------------------------------------------------------------- real time

    public boolean isRealTimeMode() {
        return realTimeMode;
    }

    /**
     * Switches between real time (true) and virtual time (false) execution
     */
    public void setRealTimeMode(boolean realTimeMode) {
        this.realTimeMode = realTimeMode;
    }

    public double getRealTimeScale() {
        return realTimeScale;
    }

    /**
     * Sets how many model time units pass per real second in real time mode
     */
    public void setRealTimeScale(double scale) {
        if (!(scale > 0)) {
            throw new IllegalArgumentException(String.valueOf(scale));
        }
        this.realTimeScale = scale;
    }

    // ---------------------------------------------------------------- run time and progress

    /**
     * Returns the real time the model has run, in milliseconds
     */
    public double getRunTimeMillis() {
        long started = runTimeStarted;
        return runTimeAccumulated + (started >= 0 ? System.currentTimeMillis() - started : 0);
    }

    /**
     * Returns the part of the run done, from 0 to 1, or -1 when there is no stop time
     */
    public double getProgress() {
        if (state == State.FINISHED) {
            return 1;
        }
        if (Double.isInfinite(stopTime) || stopTime <= startTime) {
            return -1;
        }
        return Math.max(0, Math.min(1, (time - startTime) / (stopTime - startTime)));
    }

    // ---------------------------------------------------------------- errors

    /**
     * Stops the model on the given error: the engine becomes ERROR and the host shows the error
     */
    public void handleError(Throwable t, String title) {
        error = t;
        stopRunTimer();
        state = State.ERROR;
        pauseRequested = true;
        IExperimentHost host = experimentHost;
        if (host != null && !(host instanceof StubExperimentHost)) {
            host.showErrorInModelDialog(EngineUtilities.getFullMessage(t), title);
        } else {
            t.printStackTrace();
        }
    }

    /**
     * Reports an error of the model that does not stop it
     */
    public void errorInModel(Throwable t, String message) {
        IExperimentHost host = experimentHost;
        if (host != null && !(host instanceof StubExperimentHost)) {
            host.showErrorInModelDialog(message, null);
        } else {
            System.err.println(message);
            t.printStackTrace();
        }
    }

    /**
     * Returns the error that stopped the model, or null
     */
    public Throwable getError() {
        return error;
    }

    // ---------------------------------------------------------------- environment

    public Experiment<?> getExperiment() {
        return experiment;
    }

    public void setExperiment(Experiment<?> experiment) {
        this.experiment = experiment;
    }

    /**
     * Returns the custom experiment attached to this engine, or null
     */
    public ExperimentCustom getExperimentCustom() {
        return experimentCustom;
    }

    void setExperimentCustom(ExperimentCustom experimentCustom) {
        this.experimentCustom = experimentCustom;
    }

    /**
     * Returns the host of the experiment (a host without user interface when none is registered)
     */
    public IExperimentHost getExperimentHost() {
        if (experimentHost == null) {
            if (stubHost == null) {
                stubHost = new StubExperimentHost(this);
            }
            return stubHost;
        }
        return experimentHost;
    }

    public void setExperimentHost(IExperimentHost experimentHost) {
        this.experimentHost = experimentHost;
    }

    /**
     * Returns the model properties, loaded from the root's package on first use
     */
    public ModelProperties getModelProperties() {
        if (modelProperties == null) {
            modelProperties = new ModelProperties();
            Class<?> modelClass = root != null ? root.getClass()
                    : experiment != null ? experiment.getClass() : null;
            if (modelClass != null) {
                try {
                    modelProperties.load(modelClass);
                } catch (IOException e) {
                    errorInModel(e, e.getLocalizedMessage());
                }
            }
        }
        return modelProperties;
    }

    /**
     * Returns the model database, created on first use
     */
    public ModelDatabase getModelDatabase() {
        if (modelDatabase == null) {
            modelDatabase = new ModelDatabase(this, getModelProperties(), new DatabaseLogProperties());
        }
        return modelDatabase;
    }

    /**
     * Returns true if the given logging is on for this model
     */
    @MireMexInternalAPI
    public boolean isLoggingEnabled(LoggingType type) {
        return getModelProperties().getLoggingTypes(this).contains(type);
    }

    /**
     * Returns true if the model may not write its caches and database
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Returns true if the 3D resources of the given package are packed in a jar
     */
    public boolean isPackage3DResourcesLocatedinJar(String packageName) {
        String path = packageName.replace('.', '/').replaceFirst("^/", "");
        java.net.URL url = Engine.class.getClassLoader().getResource(path);
        return url != null && "jar".equals(url.getProtocol());
    }

    /**
     * Returns the edition token of the engine (see internal AgentTypeRegistry)
     */
    @MireMexInternalAPI
    public Number getVMethods() {
        return vMethods;
    }

    /**
     * Returns the runtime information read from the edition token
     */
    @MireMexInternalAPI
    public RuntimeInfo getRuntimeInfo() {
        return new RuntimeInfo(new AgentTypeRegistry(vMethods));
    }

    /**
     * The kind and code of the runtime, as decoded from the edition token
     */
    @MireMexInternalAPI
    public static final class RuntimeInfo {
        private final AgentTypeRegistry token;

        RuntimeInfo(AgentTypeRegistry token) {
            this.token = token;
        }

        /** @return the kind flag of the token, 0 when it has none */
        public int getKind() {
            return token.getStatus();
        }

        /** @return the raw value of the token */
        public int getCode() {
            return token.intValue();
        }
    }

    /**
     * Returns the evaluator that compiles and runs code given as text
     */
    @MireMexInternalAPI
    public CodeEvaluator getCodeEvaluator() {
        if (codeEvaluator == null) {
            codeEvaluator = new CodeEvaluator(new Invoker(getModelProperties()));
        }
        return codeEvaluator;
    }

    /**
     * Compiles and runs code given as text in the context of a model object
     */
    @MireMexInternalAPI
    public static final class CodeEvaluator {
        private final Invoker invoker;

        CodeEvaluator(Invoker invoker) {
            this.invoker = invoker;
        }

        /**
         * Runs the code as an action of the given object; args alternate names and values
         */
        public void executeAction(Object target, String code, Object... args)
                throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
                IllegalArgumentException, InvocationTargetException, ClassNotFoundException, URISyntaxException {
            invoker.invoke(target, code, args);
        }

        /**
         * Evaluates the code as an expression of the given type in the context of the given object
         */
        public <T> T evaluateExpression(Object target, String code, Class<T> type, Object... args)
                throws InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException,
                IllegalArgumentException, InvocationTargetException, ClassNotFoundException, URISyntaxException {
            return invoker.invokeTyped(target, code, type, args);
        }
    }

    @Override
    public String toString() {
        return "Engine [" + state + ", t=" + time + "]";
    }
}
