/*
 * Declares an optimizer driven by the optimization experiment, in the order that javadoc gives.
 * Elements come from the create methods, are configured through their own interfaces or the set
 * methods here, and are handed back through the add methods. During a run the experiment reports
 * each replication's objective and constraint values through the setCurrent methods, and reads
 * parameters and results through the getCurrent and getBest methods.
 */
package com.miremex.engine.optimization;

import com.miremex.engine.ExperimentOptimization;

/**
 * An optimizer as the optimization experiment drives it: the parameters, objective and
 * constraints are created and added, then the optimization is performed and its best and current
 * solutions are read.
 */
public interface IOptimization {
    IObjective createObjective();

    IContinuousVariable createContinuousVariable();

    IDiscreteVariable createDiscreteVariable();

    IBinaryVariable createBooleanVariable();

    IPreConstraint createPreConstraint();

    IPostConstraint createPostConstraint();

    void setExperiment(ExperimentOptimization<?> experiment);

    void addObjective(IObjective objective);

    void addParameter(IVariable variable);

    /**
     * Pre-constraints carry a condition string over parameter names; post-constraints take no
     * condition, since their value is supplied after a run through setCurrentPostConstraintValue.
     */
    void setPreConstraint(IPreConstraint constraint, double rightHandSide, ConstraintTypeEnum type, String condition);

    void addPreConstraint(IPreConstraint constraint);

    void setPostConstraint(IPostConstraint constraint, double rightHandSide, ConstraintTypeEnum type);

    void addPostConstraint(IPostConstraint constraint);

    void setParameterSuggestedValue(IVariable variable, Object value);

    void addSuggestedSolution();

    void setMaximumIterations(int maxIterations);

    void setAutoStop(boolean autoStop);

    void setUserControlledStop(boolean userControlledStop);

    void setFixedReplicationsNumber(int replications);

    void validateInput();

    /**
     * Both run methods return a Throwable instead of declaring one, so the caller must check the
     * result to learn of a failure.
     */
    Throwable performSerial(boolean newSeed);

    Throwable performParallel(boolean newSeed);

    void stopOptimization();

    void prepareRestart();

    void continueOptimization();

    boolean isStarted();

    int getMaximumIterations();

    int getNumberOfCompletedIterations();

    int getCurrentIteration();

    int getCurrentReplication();

    boolean isLastReplication();

    double getCurrentObjectiveValue();

    /**
     * Each parameter value is offered both as an Object and as a double.
     */
    Object getCurrentParam(IVariable variable);

    double getCurrentParamValue(IVariable variable);

    boolean isCurrentSolutionFeasible();

    void setCurrentObjectiveValue(IObjective objective, double value);

    void setCurrentPreConstraintValue(IPreConstraint constraint, double value);

    void setCurrentPostConstraintValue(IPostConstraint constraint, double value);

    int getBestIteration();

    double getBestObjectiveValue();

    Object getBestParam(IVariable variable);

    double getBestParamValue(IVariable variable);

    int getBestReplicationsNumber();

    boolean isBestSolutionFeasible();
}
