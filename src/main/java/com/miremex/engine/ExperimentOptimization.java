package com.miremex.engine;

import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.optimization.IOptimization;

/**
 * Experiment that searches the parameters of the model for the best value of an objective. Each
 * iteration of the optimizer runs the model once per replication: {@link #setupRootParameters}
 * reads the parameters of the current solution from {@link #getOptimization()}, and
 * {@link #finishRun} reports the objective (and the post-constraint values) of the finished run
 * through {@code getOptimization().setCurrentObjectiveValue(...)}. Runs go in turn on the
 * experiment's engine, or in parallel on the engines of a worker pool.
 *
 * @param <ROOT> the type of the top-level agent
 */
public abstract class ExperimentOptimization<ROOT extends Agent> extends ExperimentMultipleRuns<ROOT> {

    private static final long serialVersionUID = -1753426452135590271L;

    private transient OptQuestOptimization optimization;
    private volatile State state = IDLE;
    /** The state a stop request leaves: PAUSED after pause, IDLE after stop */
    private volatile State stateAfterStop = PAUSED;
    private long startTimeMillis;
    private long accumulatedTimeMillis;

    /**
     * Returns the optimizer: the parameters, objective and constraints are created through it, and
     * the current and best solutions read from it
     */
    public IOptimization getOptimization() {
        return optimization;
    }

    /**
     * Creates and adds the parameters, the objective and the constraints of the optimization
     */
    @MireMexInternalCodegenAPI
    protected abstract void setupOptimization(IOptimization optimization);

    /**
     * Called after each iteration (after its last replication when replications are used)
     */
    @MireMexInternalCodegenAPI
    public void onAfterIteration() {
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public double getProgress() {
        if (state == IDLE || optimization == null) {
            return 0;
        }
        return state == FINISHED ? 1 : (double) optimization.getNumberOfCompletedIterations() / optimization.getMaximumIterations();
    }

    @Override
    public double getRunTimeSeconds() {
        return (state == RUNNING ? accumulatedTimeMillis + System.currentTimeMillis() - startTimeMillis : accumulatedTimeMillis) / 1000.0;
    }

    /**
     * Runs the optimization on the calling thread until it is over, paused or stopped. From the
     * PAUSED state the optimization goes on where it was paused.
     */
    @Override
    public void run() {
        if (!isCommandEnabled(RUN)) {
            return;
        }
        boolean resume = state == PAUSED;
        state = RUNNING;
        setStopRequested(false);
        startTimeMillis = System.currentTimeMillis();
        Throwable error = null;
        try {
            if (resume) {
                optimization.prepareRestart();
            } else {
                reset();
                accumulatedTimeMillis = 0;
                // the pool first: the optimization takes it in setExperiment
                createWorkerPool(false);
                optimization = new OptQuestOptimization();
                optimization.setExperiment(this);
                setupOptimization(optimization);
                optimization.validateInput();
                if (workerPool != null) {
                    workerPool.startAll();
                }
            }
            beforeRun();
            if (resume) {
                optimization.continueOptimization();
                error = optimization.lastError;
            } else {
                error = isParallel() ? optimization.performParallel(false) : optimization.performSerial(false);
            }
        } catch (Throwable t) {
            error = t;
        }
        accumulatedTimeMillis += System.currentTimeMillis() - startTimeMillis;
        if (error != null) {
            state = ERROR;
            onError(error);
            getEngine().handleError(error, null);
        } else if (state == RUNNING) {
            state = isStopRequested() ? stateAfterStop : FINISHED;
        }
    }

    /**
     * Runs the model once for the current solution on the experiment's own engine
     */
    void evaluateSerial(int iteration) {
        Engine engine = getEngine();
        stepCount.addAndGet(engine.getStep());
        engine.resetBeforeStart();
        Agent root = prepareRoot(engine);
        initializeRoot(root);
        engine.start(root);
        engine.runFast();
        if (engine.getState() == Engine.ERROR) {
            throw new RuntimeException(SharedUtils.formatSafe(Messages.ITERATION_ERROR, iteration));
        }
        finishRun(engine.getRoot());
        engine.stop();
    }

    /**
     * Not supported: an optimization has no single step
     */
    @Override
    public void step() {
    }

    /**
     * Asks the optimization to pause after the runs under way; run resumes it
     */
    @Override
    public void pause() {
        if (isCommandEnabled(PAUSE)) {
            stateAfterStop = PAUSED;
            setStopRequested(true);
        }
    }

    /**
     * Asks a running optimization to end after the runs under way; a paused or finished one
     * becomes IDLE
     */
    @Override
    public void stop() {
        if (state == RUNNING) {
            stateAfterStop = IDLE;
            setStopRequested(true);
        } else if (isCommandEnabled(STOP)) {
            state = IDLE;
        }
    }

    @Override
    public boolean isCommandEnabled(Command command) {
        return command != STEP && super.isCommandEnabled(command);
    }
}
