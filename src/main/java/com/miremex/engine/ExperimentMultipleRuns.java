package com.miremex.engine;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of experiments that run the model many times (replications, optimization), in turn on one
 * engine or in parallel on the engines of a {@link WorkerPool}.
 *
 * @param <ROOT> the type of the top-level agent
 */
public abstract class ExperimentMultipleRuns<ROOT extends Agent> extends Experiment<ROOT> {

    private static final long serialVersionUID = 6146412281620225040L;

    /**
     * Confidence levels of the statistics over replications
     */
    public enum ConfidenceLevel {
        LEVEL_80(80),
        LEVEL_90(90),
        LEVEL_95(95),
        LEVEL_98(98),
        LEVEL_99(99);

        private final int percent;

        ConfidenceLevel(int percent) {
            this.percent = percent;
        }

        /**
         * Returns the level in percent
         */
        public int getOptQuestConstant() {
            return percent;
        }
    }

    /**
     * The number of events executed in all runs so far
     */
    final AtomicLong stepCount = new AtomicLong();

    /**
     * The workers of a parallel experiment (null for a serial one)
     */
    transient WorkerPool workerPool;

    private boolean parallel;
    private volatile boolean stopRequested;
    private transient Engine engine;

    protected ExperimentMultipleRuns() {
        engine = newEngine();
    }

    @Override
    public Engine getEngine() {
        return engine;
    }

    /**
     * Returns true if the runs are executed in parallel
     */
    public boolean isParallel() {
        return parallel;
    }

    /**
     * Makes the runs execute in parallel (on a worker pool) or in turn
     */
    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    /**
     * Creates the worker pool of a parallel experiment
     */
    @MireMexInternalAPI
    protected void createWorkerPool(boolean ordered) {
        workerPool = parallel ? new WorkerPool(this, ordered) : null;
    }

    /**
     * Returns true if the experiment was asked to stop
     */
    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Asks the experiment to stop after the current runs (or clears the request)
     */
    protected void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /**
     * Returns the number of events executed in all runs so far
     */
    public long getStepCount() {
        return stepCount.get();
    }

    /**
     * Creates the engine of a worker
     */
    protected Engine createWorkerEngine() {
        return newEngine();
    }

    /**
     * Creates the root of one run on the given engine, with its parameters set
     */
    protected Agent prepareRoot(Engine engine) {
        ROOT root = instantiateRoot(engine);
        root.setParametersToDefaultValues();
        setupRootParameters(root);
        return root;
    }

    /**
     * Sets the parameters of the root of one run; the default keeps the defaults
     */
    @MireMexInternalCodegenAPI
    protected void setupRootParameters(ROOT root) {
    }

    /**
     * Called at the end of each run with its root
     */
    @MireMexInternalCodegenAPI
    protected void finishRun(Agent root) {
    }
}
