/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest. The search is a plain one with a fixed seed: random candidates within the
 * bounds and steps, half of them near the best solution so far, that meet the constraints.
 */
package com.opttek.optquest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The optimizer: hands candidate solutions to {@link #Evaluate} and keeps the best feasible one.
 * With {@link #SetEvaluate(int)} above 0, up to that many solutions are out for evaluation at once
 * and come back through {@link #EvaluateComplete}; Evaluate(null) is then called to wait for one.
 */
public abstract class COptQuestOptimization {
    private static final long SEED = 1;
    private static final int CANDIDATE_TRIES = 1000;

    /** The iterations handed out: the mean result over the replications that are done. */
    private static class Iteration {
        final COptQuestSolution result = new COptQuestSolution();
        final List<Double> objectiveSamples = new ArrayList<>();
        int created;
        int done;
        boolean finished;
    }

    private final List<COptQuestVariable> variables = new ArrayList<>();
    private final List<COptQuestObjective> objectives = new ArrayList<>();
    private final List<COptQuestRequirement> requirements = new ArrayList<>();
    private final List<COptQuestConstraint> constraints = new ArrayList<>();
    private final Deque<COptQuestSolution> suggestedSolutions = new ArrayDeque<>();
    private final Map<Integer, Iteration> iterations = new LinkedHashMap<>();
    private final Set<List<Double>> tried = new HashSet<>();
    private Random random = new Random(SEED);
    private int maximumIterations = 100;
    private int evaluateWindow;
    private boolean useReplications;
    private int minimumReplications = 1;
    private int maximumReplications = 1;
    private boolean rejectNonLinear = true;
    private boolean autoStopByCycles;
    private boolean userControlledStop;
    private volatile boolean stopped;
    private int outstanding;
    private int completedIterations;
    private COptQuestSolution best;

    public COptQuestOptimization() {
    }

    /** @param verbosity how much the optimizer reports; this stand-in reports nothing */
    public COptQuestOptimization(int verbosity) {
    }

    /** Called for each solution to evaluate; null in the parallel mode means: wait for results. */
    public abstract void Evaluate(COptQuestSolution solution) throws COptQuestException;

    /** Called after each evaluated solution (each replication). */
    public void MonitorStatus(COptQuestSolution solution) throws COptQuestException {
    }

    public void AddVariable(COptQuestVariable variable) throws COptQuestException {
        variables.add(variable);
    }

    public void AddObjective(COptQuestObjective objective) throws COptQuestException {
        objectives.add(objective);
    }

    public void AddRequirement(COptQuestRequirement requirement) throws COptQuestException {
        requirements.add(requirement);
    }

    public void AddConstraint(COptQuestConstraint constraint) throws COptQuestException {
        constraints.add(constraint);
    }

    public void AddConstraint(COptQuestStringConstraint constraint) throws COptQuestException {
        if (rejectNonLinear) {
            throw new COptQuestException("Non-linear constraints are rejected");
        }
        constraints.add(constraint);
    }

    public void SetRejectNonLinear(boolean reject) throws COptQuestException {
        rejectNonLinear = reject;
    }

    public COptQuestSolution CreateSolution() throws COptQuestException {
        return new COptQuestSolution();
    }

    /** The solution is evaluated before the generated ones; null is ignored. */
    public void AddSuggestedSolution(COptQuestSolution solution) throws COptQuestException {
        if (solution != null) {
            suggestedSolutions.add(solution);
        }
    }

    public int GetMaximumIterations() {
        return maximumIterations;
    }

    public void SetMaximumIterations(int maximumIterations) {
        this.maximumIterations = maximumIterations;
    }

    public int GetNumberofCompletedIterations() {
        return completedIterations;
    }

    /** How many solutions may be out for evaluation at once; 0 evaluates one at a time. */
    public void SetEvaluate(int count) throws COptQuestException {
        if (count < 0) {
            throw new COptQuestException("Negative number of solutions to evaluate");
        }
        evaluateWindow = count;
    }

    public boolean GetUseReplications() throws COptQuestException {
        return useReplications;
    }

    public void SetUseReplications(boolean useReplications) throws COptQuestException {
        this.useReplications = useReplications;
    }

    public void SetMinimumReplications(int replications) throws COptQuestException {
        if (replications < 1) {
            throw new COptQuestException("The number of replications must be at least 1");
        }
        minimumReplications = replications;
    }

    public void SetMaximumReplications(int replications) throws COptQuestException {
        if (replications < 1) {
            throw new COptQuestException("The number of replications must be at least 1");
        }
        maximumReplications = replications;
    }

    /** Stops once every combination of stepped values has been tried. */
    public void SetAutoStopByCycles(boolean autoStop) {
        autoStopByCycles = autoStop;
    }

    /** With a user-controlled stop, the iterations go on past the maximum until a stop. */
    public void SetUserControlledStop(boolean userControlledStop) {
        this.userControlledStop = userControlledStop;
    }

    public void StopOptimization() {
        stopped = true;
    }

    /** Runs the optimization from the start; returns when it ends or is stopped. */
    public void Optimize() throws COptQuestException {
        if (variables.isEmpty()) {
            throw new COptQuestException("No variables to optimize");
        }
        iterations.clear();
        tried.clear();
        random = new Random(SEED);
        completedIterations = 0;
        outstanding = 0;
        best = null;
        ContinueOptimize();
    }

    /** Goes on with a stopped optimization where it ended. */
    public void ContinueOptimize() throws COptQuestException {
        stopped = false;
        while (!stopped) {
            COptQuestSolution next = outstanding < Math.max(1, evaluateWindow) ? nextSolution() : null;
            if (next != null) {
                outstanding++;
                Evaluate(next);
                if (evaluateWindow == 0) {
                    EvaluateComplete(next);
                }
            } else if (outstanding > 0) {
                Evaluate(null);
            } else {
                break;
            }
        }
    }

    /** Takes back an evaluated solution. */
    public void EvaluateComplete(COptQuestSolution solution) throws COptQuestException {
        outstanding--;
        solution.evaluated = true;
        solution.feasible = isFeasible(solution);
        Iteration it = iterations.get(solution.iteration);
        it.done++;
        for (Map.Entry<COptQuestObjective, Double> e : solution.objectiveValues.entrySet()) {
            it.result.objectiveValues.merge(e.getKey(), e.getValue(), Double::sum);
        }
        for (Map.Entry<COptQuestRequirement, Double> e : solution.requirementValues.entrySet()) {
            it.result.requirementValues.merge(e.getKey(), e.getValue(), Double::sum);
        }
        if (!solution.objectiveValues.isEmpty()) {
            it.objectiveSamples.add(solution.GetObjectiveValue());
        }
        solution.lastReplication = !needsReplication(it) && it.done == it.created;
        if (solution.lastReplication) {
            it.finished = true;
            it.result.replication = it.done;
            it.result.objectiveValues.replaceAll((k, v) -> v / it.done);
            it.result.requirementValues.replaceAll((k, v) -> v / it.done);
            it.result.evaluated = true;
            it.result.feasible = isFeasible(it.result);
            completedIterations++;
            if (best == null || ranking().compare(it.result, best) < 0) {
                best = it.result;
            }
        }
        MonitorStatus(solution);
    }

    /** The best iteration so far (the mean over its replications), or null. */
    public COptQuestSolution GetBestSolution() {
        return best;
    }

    /** The n-th best finished iteration, counted from 1. */
    public COptQuestSolution GetNthBestSolution(int n) throws COptQuestException {
        List<COptQuestSolution> finished = finishedResults();
        if (n < 1 || n > finished.size()) {
            throw new COptQuestException("No solution number " + n);
        }
        finished.sort(ranking());
        return finished.get(n - 1);
    }

    /** Checks the finished iterations again against the requirements and constraints. */
    public void Recalculate() throws COptQuestException {
        best = null;
        for (COptQuestSolution result : finishedResults()) {
            result.feasible = isFeasible(result);
            if (best == null || ranking().compare(result, best) < 0) {
                best = result;
            }
        }
    }

    /** Lets the search try again candidates it has tried before. */
    public void SearchRestart() throws COptQuestException {
        tried.clear();
    }

    private List<COptQuestSolution> finishedResults() {
        List<COptQuestSolution> list = new ArrayList<>();
        for (Iteration it : iterations.values()) {
            if (it.finished) {
                list.add(it.result);
            }
        }
        return list;
    }

    /** Feasible first, then by the first objective in its direction. */
    private Comparator<COptQuestSolution> ranking() {
        boolean minimize = objectives.isEmpty() || objectives.get(0).IsMinimize();
        return Comparator.<COptQuestSolution, Boolean>comparing(s -> !s.feasible)
                .thenComparingDouble(s -> {
                    Double v = objectives.isEmpty() ? null : s.objectiveValues.get(objectives.get(0));
                    return v == null || Double.isNaN(v) ? Double.POSITIVE_INFINITY : minimize ? v : -v;
                });
    }

    private boolean isFeasible(COptQuestSolution solution) throws COptQuestException {
        for (COptQuestRequirement r : requirements) {
            Double v = solution.requirementValues.get(r);
            if (v == null || !r.isMet(v)) {
                return false;
            }
        }
        return meetsConstraints(solution.variableValues);
    }

    private boolean meetsConstraints(Map<COptQuestVariable, Double> values) throws COptQuestException {
        for (COptQuestConstraint c : constraints) {
            if (!c.isMet(values)) {
                return false;
            }
        }
        return true;
    }

    private boolean needsReplication(Iteration it) {
        if (!useReplications) {
            return it.done < 1;
        }
        int max = Math.max(minimumReplications, maximumReplications);
        double[] samples = it.objectiveSamples.stream().mapToDouble(Double::doubleValue).toArray();
        return it.done < minimumReplications
                || (it.done < max && (objectives.isEmpty() || !objectives.get(0).isConfident(samples, samples.length)));
    }

    /** The next replication of an unfinished iteration, or the first of a new one; null when done. */
    private COptQuestSolution nextSolution() throws COptQuestException {
        for (Iteration it : iterations.values()) {
            int initial = useReplications ? minimumReplications : 1;
            if (!it.finished && (it.created < initial || (it.created == it.done && needsReplication(it)))) {
                return replication(it);
            }
        }
        if (!userControlledStop && iterations.size() >= maximumIterations) {
            return null;
        }
        Map<COptQuestVariable, Double> values = candidate();
        if (values == null) {
            return null;
        }
        Iteration it = new Iteration();
        it.result.iteration = iterations.size() + 1;
        it.result.variableValues.putAll(values);
        iterations.put(it.result.iteration, it);
        return replication(it);
    }

    private COptQuestSolution replication(Iteration it) {
        COptQuestSolution s = new COptQuestSolution();
        s.iteration = it.result.iteration;
        s.replication = ++it.created;
        s.lastReplication = !useReplications || s.replication >= Math.max(minimumReplications, maximumReplications);
        s.variableValues.putAll(it.result.variableValues);
        return s;
    }

    /** A suggested solution if one waits, else a new candidate that meets the constraints. */
    private Map<COptQuestVariable, Double> candidate() throws COptQuestException {
        COptQuestSolution suggested = suggestedSolutions.poll();
        for (int t = 0; t < CANDIDATE_TRIES; t++) {
            Map<COptQuestVariable, Double> values = new LinkedHashMap<>();
            boolean nearBest = best != null && random.nextBoolean();
            for (COptQuestVariable v : variables) {
                double range = v.GetUpperBound() - v.GetLowerBound();
                double value = suggested != null && suggested.variableValues.containsKey(v) ? suggested.variableValues.get(v)
                        : nearBest ? best.GetVariableValue(v) + random.nextGaussian() * range * 0.1
                        : v.GetLowerBound() + random.nextDouble() * range;
                values.put(v, v.snap(value));
            }
            if (suggested != null) {
                return values;
            }
            if (meetsConstraints(values) && (!autoStopByCycles || tried.add(new ArrayList<>(values.values())))) {
                return values;
            }
        }
        return null;
    }
}
