package com.miremex.engine;

import com.miremex.engine.internal.EncodedText;
import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.optimization.ConstraintTypeEnum;
import com.miremex.engine.optimization.IBinaryVariable;
import com.miremex.engine.optimization.IContinuousVariable;
import com.miremex.engine.optimization.IDiscreteVariable;
import com.miremex.engine.optimization.IObjective;
import com.miremex.engine.optimization.IOptimization;
import com.miremex.engine.optimization.IPostConstraint;
import com.miremex.engine.optimization.IPreConstraint;
import com.miremex.engine.optimization.IVariable;
import com.miremex.engine.optimization.optquest.ConstraintProcessor;
import com.miremex.engine.optimization.optquest.LinearConstraint;
import com.miremex.engine.optimization.optquest.OptQuestBinaryVariable;
import com.miremex.engine.optimization.optquest.OptQuestContinuousVariable;
import com.miremex.engine.optimization.optquest.OptQuestDiscreteVariable;
import com.miremex.engine.optimization.optquest.OptQuestObjective;
import com.miremex.engine.optimization.optquest.OptQuestPostConstraint;
import com.miremex.engine.optimization.optquest.OptQuestPreConstraint;
import com.miremex.engine.optimization.optquest.OptQuestUtils;
import com.miremex.engine.optimization.optquest.OptQuestVariable;
import com.opttek.optquest.COptQuestBinaryVariable;
import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestDiscreteVariable;
import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestLowerRequirement;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestStringConstraint;
import com.opttek.optquest.COptQuestUpperRequirement;
import com.opttek.optquest.COptQuestVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IOptimization} interface that delegates calls to
 * the OptQuest library.
 */
public class OptQuestOptimization extends COptQuestOptimization implements IOptimization {

    /**
     * Worker-pool task that evaluates one OptQuest solution in parallel mode. A failure in any
     * step is stored in lastError instead of propagating, and the next Evaluate call sees it and
     * stops the optimization.
     */
    private class SolutionTask extends ComparableEngineTask {

        private static final long serialVersionUID = -4086191014469848853L;

        /**
         * Not serialized with the task.
         */
        private final transient COptQuestSolution solution;

        SolutionTask(COptQuestSolution solution) {
            super(true, true);
            this.solution = solution;
        }

        /**
         * stop() runs after the try, so the engine is stopped whether or not finishRun threw.
         */
        @Override
        void finish() {
            try {
                experiment.finishRun(owningEngine.getRoot());
            } catch (Throwable e) {
                EngineUtilities.rethrowThreadDeath(e);
                lastError = e;
            }

            owningEngine.stop();
        }

        /**
         * Hands the solution to pendingSolutions, which wakes an Evaluate call blocked waiting for
         * results.
         */
        @Override
        void onInterrupt() {
            enqueueSolution(solution);
        }

        @Override
        void prepare() {
            // Clears a stop request left from the previous run on this engine, so it does not end
            // the new run at once.
            owningEngine.stopRequested = false;
            // Read before the reset below, so the experiment total includes the steps of the
            // previous run on this engine.
            experiment.stepCount.addAndGet(owningEngine.getStep());

            try {
                owningEngine.resetBeforeStart();
                final Agent root = experiment.prepareRoot(owningEngine);
                experiment.initializeRoot(root);

                // The engine is started only when idle; in any other state start is skipped.
                if (owningEngine.getState() == Engine.IDLE) {
                    owningEngine.start(root);
                }
            } catch (Throwable e) {
                EngineUtilities.rethrowThreadDeath(e);
                lastError = e;
            }
        }

        @Override
        void run() {
            try {
                owningEngine.runFast();

                // Ending in ERROR or PAUSED means the iteration did not complete. Turning that
                // into an exception routes it into lastError like any other failure.
                if (owningEngine.getState() == Engine.ERROR) {
                    throw new RuntimeException(SharedUtils.formatSafe(Messages.ITERATION_ERROR, getCurrentIteration()));
                }

                if (owningEngine.getState() == Engine.PAUSED) {
                    throw new RuntimeException(SharedUtils.formatSafe(Messages.ITERATION_PAUSED, getCurrentIteration()));
                }
            } catch (Throwable e) {
                EngineUtilities.rethrowThreadDeath(e);
                lastError = e;
            }
        }

    }

    /**
     * Solutions finished on workers and waiting for EvaluateComplete. The list's own monitor
     * guards it and is also used for wait/notify.
     */
    private final ArrayList<COptQuestSolution> pendingSolutions = new ArrayList<>();
    private ExperimentOptimization< ? > experiment;

    private boolean started = false;
    private COptQuestSolution selectedNthBestSolution = null;

    /**
     * Any non-null value makes the next Evaluate stop the optimization, and it is returned by
     * performSerial/performParallel.
     */
    volatile Throwable lastError;

    private volatile COptQuestSolution serialSolution = null;

    /**
     * Last solution passed to MonitorStatus. The current-solution getters fall back to it when the
     * calling thread has no solution of its own.
     */
    private volatile COptQuestSolution currentSolution = null;

    /**
     * Created lazily by setParameterSuggestedValue and reset to null by addSuggestedSolution.
     */
    private COptQuestSolution suggestedSolution = null;

    private transient WorkerPool workerPool;
    private Collection<OptQuestVariable> variables = new ArrayList<OptQuestVariable>();
    private OptQuestObjective objective;
    /**
     * Names captured when variables are added. Non-linear pre-constraint conditions are parsed
     * against them.
     */
    private Map<OptQuestVariable, String> variableNames = new HashMap<OptQuestVariable, String>();

    /**
     * Creates a new instance.
     */
    public OptQuestOptimization() {
        super(999999999);
    }

    /**
     * Add a pre-constraint to the optimization
     */
    @Override
    public void addPreConstraint(IPreConstraint constraint) {
        // The cast fails for implementations other than OptQuestPreConstraint. A wrapped object of
        // any other kind is ignored without error.
        Object constrAbstract = ((OptQuestPreConstraint) constraint).getOQConstraint();
        try {
            if (constrAbstract instanceof COptQuestStringConstraint) {
                AddConstraint((COptQuestStringConstraint) constrAbstract);
            } else if (constrAbstract instanceof COptQuestConstraint) {
                AddConstraint((COptQuestConstraint) constrAbstract);
            }
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Add an objective to this optimization
     */
    @Override
    public void addObjective(IObjective objective) {
        // Kept for setVariableReplicationsNumber, which therefore needs an objective added first.
        this.objective = (OptQuestObjective) objective;
        try {
            AddObjective(this.objective.getOptQuestObjective());
        } catch (COptQuestException e) {
            // Unlike the other add methods, a library error here is only traced, not thrown.
            Utilities.traceln(e.Description());
        }
    }

    /**
     * Add a parameter to the optimization
     */
    @Override
    public void addParameter(IVariable variable) {
        OptQuestVariable optVariable = (OptQuestVariable) variable;
        variables.add(optVariable);
        // The name is read now, so later name changes are not seen when parsing constraints.
        variableNames.put(optVariable, optVariable.getName());
        try {
            AddVariable(optVariable.getOQVariable());
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    @Override
    public void addPostConstraint(IPostConstraint constraint) {
        try {
            AddRequirement(((OptQuestPostConstraint) constraint).getOQRequirement());
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    @Override
    public void addSuggestedSolution() {
        try {
            // Passes null if no parameter value was suggested since the last call.
            AddSuggestedSolution(suggestedSolution);
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        } finally {
            // Cleared even on failure, so the next setParameterSuggestedValue starts a new
            // solution.
            suggestedSolution = null;
        }
    }

    /**
     * Continue a paused optimization. The model will start where it left off when the {@link #stopOptimization()} has been called.
     *
     * @see #ContinueOptimize()
     */
    @Override
    public void continueOptimization() {
        try {
            ContinueOptimize();
        } catch (COptQuestException e) {
            rethrowOptQuestError(e);
        }
    }

    /**
     * Invoked by OptQuest when a solution should be evaluated. In parallel mode a non-null solution is
     * submitted to the worker pool and the solutions completed so far are reported back to OptQuest; in
     * serial mode the solution is evaluated right away.
     *
     * @param iteration next solution that should be evaluated
     * @throws COptQuestException if provided iteration cannot be evaluated for some reason
     */
    public void Evaluate(COptQuestSolution iteration) throws COptQuestException {
        started = true;

        if (experiment.isParallel()) {

            COptQuestSolution[] solutions = null;

            // A null iteration submits nothing. The call then only collects evaluations that
            // workers have already finished and hands them to OptQuest.
            if (iteration != null) {
                workerPool.submit(new SolutionTask(iteration));
            }

            // Acquire pending solutions, will be evaluated in serial manner
            final boolean stopping = lastError != null || experiment.isStopRequested();

            // On a stop, wait until every running task has finished, so their results are drained
            // and reported below before StopOptimization. Otherwise evaluations still in flight
            // would not be passed back in this call.
            if (stopping) {
                // This keeps consuming thread out of business until everyone clears up and becomes idle
                workerPool.awaitIdle();
                solutions = drainSolutions();
            } else if (iteration != null) {
                // After a fresh submission, only take what has already finished, without blocking.
                // This lets OptQuest keep handing out solutions up to the window set in
                // setExperiment.
                solutions = drainSolutions();
            } else {

                // Wait till at least one solution is evaluated
                synchronized (this.pendingSolutions) {
                    try {
                        // Nothing was submitted and nothing asks to stop, so block until a worker
                        // enqueues a result. The loop re-checks after each wakeup, and
                        // enqueueSolution notifies under this same lock.
                        while (this.pendingSolutions.isEmpty()) {
                            this.pendingSolutions.wait();
                        }

                        // Copy and clear under the lock, so a result that a worker adds at the
                        // same moment is neither lost nor reported twice.
                        solutions = this.pendingSolutions.toArray(new COptQuestSolution[this.pendingSolutions.size()]);
                        this.pendingSolutions.clear();

                    } catch (InterruptedException e) {
                        // solutions is null
                        Thread.currentThread().interrupt();
                        lastError = e;
                    }
                }
            }

            // drainSolutions returns null, not an empty array, when nothing is pending. An
            // interrupted wait also leaves this null.
            if (solutions != null) {
                for (COptQuestSolution solution : solutions) {
                    // Results go back to OptQuest from this calling thread, one at a time, in the
                    // order the workers enqueued them.
                    EvaluateComplete(solution);
                }
            }

            // Stop only after the drained results are reported, so the finished evaluations are
            // counted.
            if (stopping) {
                StopOptimization();
            }
        } else {
            // Published before evaluation, so that in serial mode getCurrentSolution returns this
            // solution while evaluateSerial runs.
            this.serialSolution = iteration;

            try {
                // Serial mode expects a non-null iteration. A null would throw here and be kept as
                // lastError, which stops the optimization below.
                experiment.evaluateSerial(iteration.GetIteration());
            } catch (Throwable e) {
                // The error is kept and returned when the optimization is over
                EngineUtilities.rethrowThreadDeath(e);

                lastError = e;
            }

            // Either a failed evaluation or a user stop request ends the run after this single
            // evaluation.
            final boolean stopping = lastError != null || experiment.isStopRequested();

            if (stopping) {
                StopOptimization();
            }
        }

    }

    /**
     * Returns the iteration number corresponding to the best solution of the optimization run. The
     * returned value makes sense only after the optimization is over, otherwise a value of -1 is
     * returned.
     */
    @Override
    public int getBestIteration() {
        return (GetBestSolution() != null) ? GetBestSolution().GetIteration() : -1;
    }

    /**
     * Returns the objective value corresponding to the best solution of the optimization run. The
     * returned value makes sense only after the optimization is over, otherwise a value of {@code
     * Double.NaN} is returned.
     */
    @Override
    public double getBestObjectiveValue() {
        try {
            return (GetBestSolution() != null) ? GetBestSolution().GetObjectiveValue() : Double.NaN;
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Returns the value corresponding to a parameter of this optimization and corresponding to the
     * best solution of the optimization run. The same as {@link #getBestParamValue} but the method
     * converts the parameter numeric value to object. The returned value makes sense only after the
     * optimization is over.
     *
     * @param variable the {@code IVariable} object corresponding to the parameter
     */
    @Override
    public Object getBestParam(IVariable variable) {
        final double value = getBestValue(variable);
        return ((OptQuestVariable) variable).convertToObject(value);
    }

    /**
     * Returns the value corresponding to a parameter of this optimization and corresponding to the
     * best solution of the optimization run. The same as {@link #getBestParam} but the method does
     * not performs conversion of the parameter numeric value to object. The returned value makes sense
     * only after the optimization is over, otherwise {@code Double.NaN} is returned.
     *
     * @param variable the {@code IVariable} object corresponding to the parameter
     */
    @Override
    public double getBestParamValue(IVariable variable) {
        return getBestValue(variable);
    }

    /**
     * Returns the number of replications corresponding to the best solution of the optimization run.
     * The returned value makes sense only after the optimization is over, otherwise a value of -1 is
     * returned.
     */
    @Override
    public int getBestReplicationsNumber() {
        return (GetBestSolution() != null) ? GetBestSolution().GetReplication() : -1;
    }

    /**
     * Returns the iteration number corresponding to the last iteration of the optimization run.
     */
    @Override
    public int getCurrentIteration() {
        // In parallel mode the solution of the calling worker's own task takes priority. Otherwise
        // the last monitored solution is used, and -1 is returned when there is none.
        final COptQuestSolution solution = this.experiment.isParallel() ? getCurrentSolution() : null;
        if (solution != null) {
            return solution.GetIteration();
        } else if (this.currentSolution != null) {
            return this.currentSolution.GetIteration();
        }
        return -1;
    }

    /**
     * Returns the objective value corresponding to the last iteration of the optimization run.
     */
    @Override
    public double getCurrentObjectiveValue() {
        try {
            final COptQuestSolution solution = this.experiment.isParallel() ? getCurrentSolution() : null;
            return solution != null ? solution.GetObjectiveValue() :
                    this.currentSolution != null ? this.currentSolution.GetObjectiveValue() : Double.NaN;
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Returns the value corresponding to a parameter of this optimization and corresponding to the
     * last iteration of the optimization run. The same as {@link #getCurrentParamValue} but the method
     * converts the parameter numeric value to object.
     *
     * @param variable the {@code IVariable} object corresponding to the parameter
     */
    @Override
    public Object getCurrentParam(IVariable variable) {
        final double value = getCurrentValue(variable);
        return ((OptQuestVariable) variable).convertToObject(value);
    }

    /**
     * Returns the value corresponding to a parameter of this optimization and corresponding to the
     * last iteration of the optimization run. The same as {@link #getCurrentParam} but the method does
     * not performs conversion of the parameter numeric value to object.
     *
     * @param variable the {@code IVariable} object corresponding to the parameter
     */
    @Override
    public double getCurrentParamValue(IVariable variable) {
        return getCurrentValue(variable);
    }

    /**
     * Returns the number of replications corresponding to the last iteration of the optimization run.
     */
    @Override
    public int getCurrentReplication() {
        final COptQuestSolution solution = this.experiment.isParallel() ? getCurrentSolution() : null;
        if (solution != null) {
            return solution.GetReplication();
        } else if (this.currentSolution != null) {
            return this.currentSolution.GetReplication();
        }
        return -1;
    }

    /**
     * Returns the maximum number of iterations that will be performed by this optimization run.
     */
    @Override
    public int getMaximumIterations() {
        return GetMaximumIterations();
    }

    /**
     * Returns the total number of iterations completed by this optimization run.
     */
    @Override
    public int getNumberOfCompletedIterations() {
        return GetNumberofCompletedIterations();
    }

    /**
     * Returns the iteration number corresponding to the selected nth best solution.
     *
     * @see #selectNthBestSolution(int)
     */
    @Deprecated
    public int getSelectedNthBestIteration() {
        return (selectedNthBestSolution != null) ? selectedNthBestSolution.GetIteration() : -1;
    }

    /**
     * Returns the objective value corresponding to the selected nth best solution.
     *
     * @see #selectNthBestSolution(int)
     */
    @Deprecated
    public double getSelectedNthBestObjectiveValue() {
        try {
            return (selectedNthBestSolution != null) ? selectedNthBestSolution.GetObjectiveValue() : Double.NaN;
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Returns the value corresponding to a parameter of this optimization and corresponding to the
     * selected nth best solution. The same as {@link #getSelectedNthBestParamValue} but the method
     * converts the parameter numeric value to object.
     *
     * @param variable the {@code IVariable} object corresponding to the parameter
     *
     * @see #selectNthBestSolution(int)
     */
    @Deprecated
    public Object getSelectedNthBestParam(IVariable variable) {
        final double value = getSelectedNthBestValue(variable);
        return ((OptQuestVariable) variable).convertToObject(value);
    }

    /**
     * Returns the value corresponding to a parameter of this optimization and corresponding to the
     * selected nth best solution. The same as {@link #getSelectedNthBestParam} but the method does not
     * performs conversion of the parameter numeric value to object.
     *
     * @param variable the {@code IVariable} object corresponding to the parameter
     */
    @Deprecated
    public double getSelectedNthBestParamValue(IVariable variable) {
        return getSelectedNthBestValue(variable);
    }

    /**
     * Returns the number of replications corresponding to the selected nth best solution.
     *
     * @see #selectNthBestSolution(int)
     */
    @Deprecated
    public int getSelectedNthBestReplicationsNumber() {
        return (selectedNthBestSolution != null) ? selectedNthBestSolution.GetReplication() : -1;
    }

    /**
     * Identifies whether the best solution corresponds to the fully feasible solution. The fully
     * feasible solutions are those which obey all the constraints of the optimization problem. The
     * returned value makes sense only after the optimization is over, otherwise {@code false} is
     * returned.
     */
    @Override
    public boolean isBestSolutionFeasible() {
        try {
            if (GetBestSolution() != null) {
                if (this.isSolutionFeasible(GetBestSolution())) {
                    return true;
                }
            }
            return false;
        } catch (NullPointerException e) {
            return false;
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Identifies whether the current solution corresponds to the fully feasible solution. The fully
     * feasible solutions are those which obey all the constraints of the optimization problem. If
     * there is no current solution, {@code false} is returned.
     */
    @Override
    public boolean isCurrentSolutionFeasible() {
        try {
            if (this.currentSolution != null) {
                if (this.isSolutionFeasible(this.currentSolution)) {
                    return true;
                }
            }
            return false;
        } catch (NullPointerException e) {
            return false;
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Identifies whether the current solution is the last replication for its iteration.
     */
    @Override
    public boolean isLastReplication() {
        final COptQuestSolution solution = this.experiment.isParallel() ? getCurrentSolution() : null;
        return solution != null ? solution.IsLastReplication() : (this.currentSolution != null && this.currentSolution.IsLastReplication());
    }

    /**
     * Identifies whether the selected nth best solution corresponds to the fully feasible solution.
     * The fully feasible solutions are those which obey all the constraints of the optimization
     * problem.
     *
     * @see #selectNthBestSolution(int)
     */
    public boolean isSelectedNthBestSolutionFeasible() {
        try {
            if (selectedNthBestSolution != null) {
                if (this.isSolutionFeasible(selectedNthBestSolution)) {
                    return true;
                }
            }
            return false;
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Returns {@code true} if the optimization run has already started.
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Wrapper for {@link #GetUseReplications()}.
     *
     * @return {@code true} if replications are used in optimization.
     */
    public final boolean isUseReplications() {
        try {
            return GetUseReplications();
        } catch (COptQuestException e) {
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    // Override to perform internal monitoring
    public void MonitorStatus(COptQuestSolution solution) throws COptQuestException {
        // Recorded first, so onAfterIteration sees this solution through the current-solution
        // getters.
        this.currentSolution = solution;

        // With replications on, onAfterIteration fires once per iteration, on its last
        // replication; without them, on every call.
        if (this.isUseReplications()) {
            if (this.isLastReplication()) {
                experiment.onAfterIteration();
            }
        } else {
            experiment.onAfterIteration();
        }
    }

    /**
     * Starts the optimization run. The result is deferred and reflected in {@code this.lastError}.
     * This method will return when optimization is over and generated solutions evaluated by
     * {@code workerPool}
     */
    @Override
    public Throwable performParallel(boolean newSeed) {
        // Optimize returns when OptQuest stops requesting evaluations. Tasks still running on
        // workers are awaited, so their errors reach lastError before it is returned.
        optimizeSafely(newSeed);

        // Wait for active solution evaluation tasks to complete
        workerPool.awaitIdle();

        return lastError;
    }

    /**
     * Starts the optimization run. Will evaluate generated solutions immediately.
     */
    @Override
    public Throwable performSerial(boolean newSeed) {
        optimizeSafely(newSeed);
        return lastError;
    }

    /**
     * Prepare a paused optimization to restart from its current state and user-defined current values.
     * Should be called before continuing optimization.
     *
     * @see #continueOptimization()
     */
    @Override
    public void prepareRestart() {
        try {
            Recalculate();
            SearchRestart();
        } catch (COptQuestException e) {
            rethrowOptQuestError(e);
        }
    }

    /**
     * Select the nth best solution in the optimization. Call this method to analyze the best found
     * solutions.
     */
    @Deprecated
    public void selectNthBestSolution(int n) {
        try {
            selectedNthBestSolution = GetNthBestSolution(n);
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Sets whether the optimization experiment should continue until the maximum number of allowed
     * iterations has been reached or whether the experiment should stop automatically
     * after multiple cycles through the entire space of possible solutions.
     */
    @Override
    public void setAutoStop(boolean autoStop) {
        SetAutoStopByCycles(autoStop);
    }

    /**
     * Sets the value of the given objective for the current iteration of the optimization.
     */
    @Override
    public void setCurrentObjectiveValue(IObjective objective, double value) {
        getCurrentSolution().SetObjectiveValue(((OptQuestObjective) objective).getOptQuestObjective(), value);
    }

    /**
     * Sets the value of the given post-constraint for the current iteration of the optimization.
     */
    @Override
    public void setCurrentPostConstraintValue(IPostConstraint requirement, double value) {
        getCurrentSolution().SetRequirementValue(((OptQuestPostConstraint) requirement).getOQRequirement(), value);
    }

    /**
     * Does nothing: pre-constraint values are not passed to OptQuest per iteration.
     */
    @Override
    public void setCurrentPreConstraintValue(IPreConstraint constraint, double value) {
    }

    /**
     * Identifies an experiment which owns this optimization instance.
     */
    @Override
    public void setExperiment(ExperimentOptimization< ? > experiment) {
        this.experiment = experiment;
        // Parallel evaluation runs on the experiment's worker pool.
        this.workerPool = experiment.workerPool;

        if (experiment.isParallel()) {
            // For example, 4 workers give a window of 5 outstanding solutions.
            try {
                // OptQuest engine will request evaluation of that many solutions without waiting
                SetEvaluate(EngineUtilities.getParallelWorkersCount() + 1);
            } catch (COptQuestException e) {
                // should never happen
                throw OptQuestUtils.getRuntimeException(e);
            }
        }
    }

    /**
     * Sets a fixed number of replications for each iteration of the optimization.
     */
    @Override
    public void setFixedReplicationsNumber(int replications) {
        try {
            // Equal minimum and maximum make the replication count fixed.
            SetMinimumReplications(replications);
            SetMaximumReplications(replications);
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Sets the maximum number of iterations of the optimization.
     */
    @Override
    public void setMaximumIterations(int maxIterations) {
        SetMaximumIterations(maxIterations);
    }

    /**
     * Sets a post-constraint in the optimization. The post-constraints are relations that must be
     * defined over the model internal variables. Such constraints have an influence over objective
     * function value, modifying so the possible model configurations and their respective objective
     * values.
     */
    @Override
    public void setPostConstraint(IPostConstraint constraint, double rightHandSide, ConstraintTypeEnum type) {
        // LESS_OR_EQUAL becomes an upper requirement over (-inf, rhs], and MORE_OR_EQUAL a lower
        // one over [rhs, +inf). For example, rhs 10 with LESS_OR_EQUAL accepts any value up to 10.
        // Other types throw. Call this before addPostConstraint, which reads the requirement.
        COptQuestRequirement oqRequirement;
        switch (type) {
            case LESS_OR_EQUAL:
                oqRequirement = new COptQuestUpperRequirement();
                oqRequirement.SetLowerBound(Double.NEGATIVE_INFINITY);
                oqRequirement.SetUpperBound(rightHandSide);
                break;
            case MORE_OR_EQUAL:
                oqRequirement = new COptQuestLowerRequirement();
                oqRequirement.SetLowerBound(rightHandSide);
                oqRequirement.SetUpperBound(Double.POSITIVE_INFINITY);
                break;
            default:
                throw new IllegalArgumentException("Unsupported requirement type");
        }
        ((OptQuestPostConstraint) constraint).setOQRequirement(oqRequirement);
    }

    /**
     * Sets the value of the given parameter in the suggested solution.
     */
    @Override
    public void setParameterSuggestedValue(IVariable variable, Object value) {
        try {
            if (suggestedSolution == null) {
                suggestedSolution = CreateSolution();
            }
            OptQuestVariable parameter = (OptQuestVariable) variable;
            double doubleValue = parameter.convertToDouble(value);
            suggestedSolution.SetVariableValue(parameter.getOQVariable(), doubleValue);
        } catch (COptQuestException e) {
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    @Override
    public void setPreConstraint(IPreConstraint constraint, double rightHandSide, ConstraintTypeEnum type, String condition) {
        OptQuestPreConstraint optQuestConstraint = (OptQuestPreConstraint) constraint;

        // The condition is parsed against the variables added so far, so parameters must be added
        // before pre-constraints. A null result means the condition is not linear in them. It is
        // then passed as text using variableNames, and OptQuest is told to accept non-linear
        // constraints.
        final LinearConstraint linearConstraint = ConstraintProcessor.parseLinearConstraint(variables, condition, type, rightHandSide);
        try {
            if (linearConstraint != null) {
                optQuestConstraint.setConstraint(ConstraintProcessor.prepareLinearConstraint(linearConstraint));
            } else {
                optQuestConstraint.setConstraint(ConstraintProcessor.prepareNonLinearConstraint(variableNames, condition, type, rightHandSide));
                SetRejectNonLinear(false);
            }
        } catch (COptQuestException e) {
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Sets either user controlled stop or timed out stop for experiments.
     */
    @Override
    public void setUserControlledStop(boolean userControlledStop) {
        SetUserControlledStop(userControlledStop);
    }

    public void setUseReplications(boolean useReplications) {
        try {
            SetUseReplications(useReplications);
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    public void setVariableReplicationsNumber(int minReplicationNumber, int maxReplicationNumber,
            ExperimentMultipleRuns.ConfidenceLevel confidenceLevel, double confidenceInterval) {
        objective.setReplicationConfidence(1,
                confidenceLevel.getOptQuestConstant(), confidenceInterval);
        try {
            SetMinimumReplications(minReplicationNumber);
            SetMaximumReplications(maxReplicationNumber);
        } catch (COptQuestException e) {
            // should never happen
            throw OptQuestUtils.getRuntimeException(e);
        }
    }

    /**
     * Stops a running optimization experiment. The optimization can be restored later.
     *
     * @see #StopOptimization()
     */
    @Override
    public void stopOptimization() {
        StopOptimization();
    }

    // Adds an offset derived from the engine's runtime info to the value and passes it to a method looked up by an encoded name
    void invokeEncodedMethod(int value) throws Exception {
        int code = this.experiment.getEngine().getRuntimeInfo().getCode();
        int kind = this.experiment.getEngine().getRuntimeInfo().getKind();
        int offset = kind == 8 ? 207 + 3717099 * (code & 0x832e)
                : kind == 4 ? 243 + 3774285 * (code & 0x832e)
                : kind == 32768 ? 6183 + 29715 * (code & 0x832e)
                : kind == 512 ? 39 + 1277753 * (code & 0x832e) : 249 + 3803543 * (code & 0x832e);
        OptQuestOptimization.class
                .getMethod(new EncodedText(new long[]{5167759378630785915L, -3097016962919321463L,
                -1229271258451640738L}).toString(), int.class).invoke(this, value + offset);
    }

    @Override
    public void validateInput() {
        // Binary variables are skipped. A variable is rejected when lower >= upper. A discrete one
        // is also rejected when its step is <= 0 or one step from the lower bound overshoots the
        // upper. For example, discrete [0,5] with step 10 fails, and step 5 passes. All bad names
        // are collected into one error.
        List<String> errors = variables.stream()
                .map(OptQuestVariable::getOQVariable)
                .filter(var -> !(var instanceof COptQuestBinaryVariable))
                .filter(var -> var.GetLowerBound() >= var.GetUpperBound() ||
                        (var instanceof COptQuestDiscreteVariable &&
                                ((var.GetStepSize() + var.GetLowerBound() > var.GetUpperBound()) || var.GetStepSize() <= 0)))
                .map(COptQuestVariable::GetName)
                .collect(Collectors.toList());
        if (!errors.isEmpty()) {
            throw experiment.error(Messages.INVALID_VARIABLE_BOUNDS, errors);
        }
    }

    @Override
    public IObjective createObjective() {
        return new OptQuestObjective();
    }

    @Override
    public IContinuousVariable createContinuousVariable() {
        return new OptQuestContinuousVariable();
    }

    @Override
    public IDiscreteVariable createDiscreteVariable() {
        return new OptQuestDiscreteVariable();
    }

    @Override
    public IBinaryVariable createBooleanVariable() {
        return new OptQuestBinaryVariable();
    }

    @Override
    public IPostConstraint createPostConstraint() {
        return new OptQuestPostConstraint();
    }

    @Override
    public IPreConstraint createPreConstraint() {
        return new OptQuestPreConstraint();
    }

    private void enqueueSolution(COptQuestSolution solution) {
        // Only Evaluate waits on this list, so notify is enough.
        synchronized (this.pendingSolutions) {
            this.pendingSolutions.add(solution);
            this.pendingSolutions.notify();
        }
    }

    /**
     * Never blocks. It returns null rather than an empty array when nothing is pending.
     */
    private COptQuestSolution[] drainSolutions() {
        COptQuestSolution[] solutions = null;
        synchronized (this.pendingSolutions) {
            if (!this.pendingSolutions.isEmpty()) {
                // Drain the queue
                solutions = this.pendingSolutions.toArray(new COptQuestSolution[this.pendingSolutions.size()]);
                this.pendingSolutions.clear();
            }
        }

        return solutions;
    }

    private double getBestValue(IVariable variable) {
        final COptQuestSolution solution = GetBestSolution();
        // NaN until OptQuest has a best solution.
        return (solution != null) ? solution.GetVariableValue(((OptQuestVariable) variable).getOQVariable()) : Double.NaN;
    }

    private double getCurrentValue(IVariable variable) {
        final COptQuestSolution solution = getCurrentSolution();

        // Falls back to the solution last passed to MonitorStatus
        return solution != null ? solution.GetVariableValue(((OptQuestVariable) variable).getOQVariable()) :
                this.currentSolution != null ? this.currentSolution.GetVariableValue(((OptQuestVariable) variable).getOQVariable()) : Double.NaN;
    }

    private double getSelectedNthBestValue(IVariable variable) {
        return (selectedNthBestSolution != null)
                ? selectedNthBestSolution.GetVariableValue(((OptQuestVariable) variable).getOQVariable()) : Double.NaN;
    }

    /**
     * In parallel mode the current solution is per thread: the solution of the SolutionTask the
     * calling worker runs, and null on any other thread. Serial mode returns the solution set by
     * Evaluate.
     */
    private COptQuestSolution getCurrentSolution() {
        if (this.experiment.isParallel()) {
            final Thread currentThread = Thread.currentThread();
            if (currentThread instanceof WorkerPool.Worker) {
                final ComparableEngineTask job = ((WorkerPool.Worker) currentThread).getCurrentJob();
                if (SolutionTask.class.isInstance(job))
                    return SolutionTask.class.cast(job).solution;
            }
        } else {
            return serialSolution;
        }
        return null;
    }

    private void optimizeSafely(boolean newSeed) {
        try {
            Optimize();
        } catch (COptQuestException e) {
            rethrowOptQuestError(e);
        }
    }

    /**
     * A solution that is not evaluated, or whose query throws, counts as infeasible. The declared
     * exception never escapes from here.
     */
    private boolean isSolutionFeasible(COptQuestSolution solution) throws COptQuestException {
        try {
            if (solution.IsEvaluated()) {
                if (solution.IsFeasible()) {
                    return true;
                }
            }
            return false;
        } catch (COptQuestException e) {
            return false;
        }
    }

    /**
     * Wraps the library's description into a formatted message and keeps the original as cause.
     */
    private void rethrowOptQuestError(COptQuestException e) {
        throw OptQuestUtils.getRuntimeException(SharedUtils.formatSafe(Messages.OPTQUEST_ERROR, e.Description()), e);
    }

}
