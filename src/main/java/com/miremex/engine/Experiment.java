package com.miremex.engine;

import com.miremex.engine.gui.IExperimentHost;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.presentation.LaunchConfiguration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Base class of experiments: an experiment creates the engine and the top-level agent of the model
 * and runs it on the commands RUN, STEP, PAUSE and STOP. Commands coming from the host are executed
 * in order on the experiment's command queue; model actions requested from outside the model run
 * under the read and write mutexes.
 *
 * @param <ROOT> the type of the top-level agent
 */
public abstract class Experiment<ROOT extends Agent> extends Presentable {

    private static final long serialVersionUID = -2139005470498734826L;

    /**
     * The states of an experiment
     */
    public enum State {
        /** Nothing is running */
        IDLE,
        /** The model is started and is not running now */
        PAUSED,
        /** The model is running */
        RUNNING,
        /** The model has finished */
        FINISHED,
        /** The model stopped on an error */
        ERROR,
        /** The experiment is changing its state */
        PLEASE_WAIT
    }

    /**
     * The commands of an experiment
     */
    public enum Command {
        /** Start or resume the run */
        RUN,
        /** Execute one event (or start the model) */
        STEP,
        /** Pause the run */
        PAUSE,
        /** Stop the model */
        STOP
    }

    public static final State IDLE = State.IDLE;
    public static final State PAUSED = State.PAUSED;
    public static final State RUNNING = State.RUNNING;
    public static final State FINISHED = State.FINISHED;
    public static final State ERROR = State.ERROR;
    public static final State PLEASE_WAIT = State.PLEASE_WAIT;

    public static final Command RUN = Command.RUN;
    public static final Command STEP = Command.STEP;
    public static final Command PAUSE = Command.PAUSE;
    public static final Command STOP = Command.STOP;

    /**
     * Commands for the model execution (run, step, pause, stop and snapshot work), executed in
     * order on one thread
     */
    @MireMexInternalAPI
    public transient CommandQueue modelExecutionCommandQueue = new CommandQueue("Model execution");

    /**
     * Model actions requested from outside the model, executed in order on one thread under the
     * mutexes
     */
    @MireMexInternalAPI
    public transient CommandQueue mutexModelActionQueue = new CommandQueue("Model actions");

    private transient Object mutexRead = new Object();
    private transient Object mutexWrite = new Object();
    private transient IExperimentHost experimentHost;
    private String name;
    private double windowWidth = 1000;
    private double windowHeight = 600;

    protected Experiment() {
        name = getClass().getSimpleName();
    }

    /**
     * Returns the engine running the model
     */
    @Override
    public abstract Engine getEngine();

    /**
     * Returns the state of the experiment
     */
    public abstract State getState();

    /**
     * Returns the part of the experiment done, from 0 to 1 (negative if unknown)
     */
    public abstract double getProgress();

    /**
     * Returns the real time the experiment has run, in seconds
     */
    public abstract double getRunTimeSeconds();

    /** Starts or resumes the run */
    public abstract void run();

    /** Executes one step */
    public abstract void step();

    /** Pauses the run */
    public abstract void pause();

    /** Stops the model */
    public abstract void stop();

    /**
     * Returns true if the given command may be issued in the current state
     */
    public boolean isCommandEnabled(Command command) {
        State s = getState();
        switch (command) {
            case RUN:
            case STEP:
                return s == State.IDLE || s == State.PAUSED;
            case PAUSE:
                return s == State.RUNNING;
            case STOP:
                return s == State.PAUSED || s == State.RUNNING || s == State.FINISHED || s == State.ERROR;
            default:
                return false;
        }
    }

    /**
     * Returns this experiment
     */
    @Override
    public Experiment<ROOT> getExperiment() {
        return this;
    }

    /**
     * Returns the name of the experiment
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Creates an engine for this experiment
     */
    protected Engine newEngine() {
        Engine engine = new Engine();
        engine.setExperiment(this);
        return engine;
    }

    /**
     * Creates the top-level agent on the given engine; the default calls {@link #createRoot(Engine)}
     */
    @MireMexInternalCodegenAPI
    protected ROOT instantiateRoot(Engine engine) {
        return createRoot(engine);
    }

    /**
     * Creates the top-level agent of the model. Experiments that start a model override this.
     */
    @MireMexInternalCodegenAPI
    protected ROOT createRoot(Engine engine) {
        throw error(SharedUtils.formatSafe(Messages.EXPERIMENT_CREATES_NO_ROOT, getClass().getName()));
    }

    /**
     * Called after the root is created and its parameters are set up, before it is started
     */
    @MireMexInternalCodegenAPI
    protected void initializeRoot(Agent root) {
    }

    /**
     * Returns true if the root is loaded from a snapshot instead of taking its parameters from
     * the experiment
     */
    @MireMexInternalCodegenAPI
    protected boolean isLoadRootFromSnapshot() {
        return false;
    }

    /**
     * Called before each run of the model
     */
    @MireMexInternalCodegenAPI
    protected void beforeRun() {
    }

    /**
     * Resets the experiment's own state before a new run
     */
    @MireMexInternalCodegenAPI
    protected void reset() {
    }

    /**
     * Called on an error of the model
     */
    @MireMexInternalCodegenAPI
    public void onError(Throwable error) {
    }

    /**
     * Called on an error of the model, with the root (null if it could not be created)
     */
    @MireMexInternalCodegenAPI
    public void onError(Throwable error, ROOT root) {
    }

    /**
     * Called when the experiment is destroyed
     */
    @MireMexInternalAPI
    public void onDestroy_xjal() {
    }

    /**
     * Destroys the experiment: the command queues stop and {@link #onDestroy_xjal()} is called
     */
    @MireMexInternalAPI
    public void destroy_xjal() {
        modelExecutionCommandQueue.shutdown(false);
        mutexModelActionQueue.shutdown(false);
        onDestroy_xjal();
    }

    /**
     * Registers the host that shows this experiment
     */
    @MireMexInternalAPI
    public void registerExperimentHost_xjal(IExperimentHost experimentHost) {
        this.experimentHost = experimentHost;
    }

    /**
     * Returns the registered host, or a host without user interface when none is registered
     */
    @Override
    public IExperimentHost getExperimentHost() {
        if (experimentHost == null) {
            experimentHost = new StubExperimentHost(getEngine());
        }
        return experimentHost;
    }

    /**
     * The mutex held while the model is read from outside (e.g. by the animation)
     */
    @MireMexInternalAPI
    public final Object getMutexRead_xjal() {
        return mutexRead;
    }

    /**
     * The mutex held while the model is changed from outside
     */
    @MireMexInternalAPI
    public final Object getMutexWrite_xjal() {
        return mutexWrite;
    }

    public double getWindowWidth() {
        return windowWidth;
    }

    public double getWindowHeight() {
        return windowHeight;
    }

    /**
     * Sets the size of the experiment window
     */
    @MireMexInternalCodegenAPI
    public void setWindowSize_xjal(double width, double height) {
        this.windowWidth = width;
        this.windowHeight = height;
    }

    /**
     * Fills the experiment's part of the launch configuration
     */
    @MireMexInternalAPI
    public void internalFillConfig(LaunchConfiguration config) {
        config.startOrigin = getClass().getName();
    }

    /**
     * Converts the given amount of calendar units, counted from the current model date, into model
     * time
     */
    public double toTimeoutInCalendar(TimeUnits units, double amount) {
        if (Double.isInfinite(amount) || Double.isNaN(amount)) {
            return amount;
        }
        Engine engine = getEngine();
        long now = engine.dateInMillis();
        return (double) (UtilitiesCommon.addToDate(now, units.getCalendarConstant(), amount, Calendar.getInstance()) - now)
                / engine.getTimeUnit().toMilliseconds();
    }

    /**
     * Throws an error. Declared as returning the error so that callers may write
     * {@code throw error(...)}.
     */
    public RuntimeException error(String message) {
        throw UtilitiesError.dropLastFromStack(new RuntimeException(message));
    }

    /**
     * Throws an error made from the format and its arguments
     */
    public RuntimeException error(String format, Object... args) {
        return error(SharedUtils.formatSafe(format, args));
    }

    /**
     * Throws an error with the given cause
     */
    public RuntimeException error(Throwable cause, String message) {
        throw new RuntimeException(message, cause);
    }

    /**
     * The queues and mutexes are not serialized; a restored experiment gets new ones
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        modelExecutionCommandQueue = new CommandQueue("Model execution");
        mutexModelActionQueue = new CommandQueue("Model actions");
        mutexRead = new Object();
        mutexWrite = new Object();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * A queue of commands executed in order on one daemon thread
     */
    @MireMexInternalAPI
    public static final class CommandQueue {
        private final String name;
        private ExecutorService executor;

        CommandQueue(String name) {
            this.name = name;
        }

        private synchronized ExecutorService executor() {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, name);
                    t.setDaemon(true);
                    return t;
                });
            }
            return executor;
        }

        /**
         * Adds the command to the end of the queue
         */
        public void enqueue(Runnable command) {
            executor().execute(() -> {
                try {
                    command.run();
                } catch (Throwable t) {
                    EngineUtilities.rethrowThreadDeath(t);
                    t.printStackTrace();
                }
            });
        }

        /**
         * Same as {@link #enqueue(Runnable)}
         */
        public void post(Runnable command) {
            enqueue(command);
        }

        /**
         * Stops the queue; with {@code wait} the commands already queued are finished first
         */
        public synchronized void shutdown(boolean wait) {
            if (executor == null) {
                return;
            }
            ExecutorService e = executor;
            executor = null;
            if (wait) {
                e.shutdown();
                try {
                    e.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            } else {
                e.shutdownNow();
            }
        }
    }
}
