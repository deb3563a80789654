/*
 * Tests the experiment layer around a shared model, `Root`, whose cyclic event ticks once per time
 * unit, so a run to stop time 10 gives 10 ticks. `Sim` exercises run-until, step, resume, pause
 * and stop, errors raised at startup, and commands that go through `ExperimentHost`. `Fast` covers
 * background fast runs. `Replications` supplies roots to a worker pool whose tasks must be
 * delivered in submission order. `Opt` and the bridge test cover optimization, and `Rl` covers
 * reinforcement learning. The last tests cover refused snapshots and loading model properties.
 * Runs proceed on other threads, so tests poll with `await` before reading state.
 */
package com.miremex.engine;

import com.miremex.engine.gui.ExperimentHost;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.SnapshotUtils;
import com.miremex.engine.optimization.IContinuousVariable;
import com.miremex.engine.optimization.IObjective;
import com.miremex.engine.optimization.IOptimization;
import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestObjective;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestVariable;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Running models: experiments, the host, fast runs, parallel replications, optimization,
 * reinforcement learning, snapshots and model properties (jobs 1-8).
 */
class RunningModelsTest {

    /** A model: a tick every time unit; x is its parameter. */
    static class Root extends Agent {
        /**
         * The first tick comes at 1 and then every unit, so at time t the count is t rounded down:
         * 3 at 3.5, 10 at stop time 10.
         */
        int ticks;
        /**
         * The model parameter set by the experiments: 1 by `Sim`, the current candidate by `Opt`,
         * the chosen action by `Rl`.
         */
        double x;
        final EventTimeout tick = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                ticks++;
            }
        };

        Root(Engine engine) {
            super(engine, null, null);
        }

        @Override
        public void onStartup() {
            // The cycle must be set before `restart(1)` for the event to repeat.
            tick.setCyclic(1);
            tick.restart(1);
        }
    }

    /** The simulation experiment of the model, stop time 10. */
    static class Sim extends ExperimentSimulation<Root> {
        /**
         * Holds the root most recently created so the tests can read its ticks after a run;
         * `error` holds whatever `onError` last received.
         */
        Root root;
        Throwable error;

        Sim() {
            // The stop time is set on the experiment's own engine before any run is started.
            getEngine().setStopTime(10);
        }

        @Override
        protected Root createRoot(Engine engine) {
            return root = new Root(engine);
        }

        @Override
        public void setupRootParameters(Root root, boolean paramsRestored) {
            // Ignores `paramsRestored` and always sets x to 1.
            root.x = 1;
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
        }
    }

    /**
     * Polls every 2 ms for up to 5 seconds and fails with "timed out"; needed because run commands
     * return before the engine reaches the target time.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(2);
        }
    }

    @Test
    void experimentRunsUntilPausesStepsResumesAndStops() throws Exception {
        Sim sim = new Sim();
        Engine engine = sim.getEngine();
        // Nothing runs yet, so PAUSE is not offered.
        assertFalse(sim.isCommandEnabled(Experiment.PAUSE));
        // run until 3.5 (a user request event pauses the engine there)
        sim.customRunPause_xjal(true, false, 3.5);
        // Waiting on both the time and the state avoids reading the tick count while the engine is
        // still moving.
        await(() -> engine.time() == 3.5 && sim.getState() == Experiment.PAUSED);
        assertEquals(3, sim.root.ticks);
        // A step executes the next event, the tick at 4, and leaves time at 4.
        sim.step();
        assertEquals(4, sim.root.ticks);
        assertEquals(4.0, engine.time());
        // run for 2 more time units
        sim.customRunPause_xjal(true, true, 2);
        await(() -> engine.time() == 6 && sim.getState() == Experiment.PAUSED);
        assertEquals(6, sim.root.ticks);
        sim.run();
        await(() -> sim.getState() == Experiment.FINISHED);
        assertEquals(10, sim.root.ticks);
        // Progress reaches 1.0 once the stop time 10 is reached.
        assertEquals(1.0, sim.getProgress());
        // Stopping returns the experiment to IDLE, destroys the root and deactivates its tick.
        sim.stop();
        assertEquals(Experiment.IDLE, sim.getState());
        assertTrue(sim.root.isDestroyed());
        assertFalse(sim.root.tick.isActive());
    }

    @Test
    void userPauseStopsARealTimeRun() throws Exception {
        Sim sim = new Sim();
        // The real-time scale and the infinite stop time keep the run from finishing before the
        // pause; each state is asserted right after its command, without `await`.
        sim.getEngine().setRealTimeMode(true);
        sim.getEngine().setRealTimeScale(1000);
        sim.getEngine().setStopTime(Double.POSITIVE_INFINITY);
        sim.run();
        assertEquals(Experiment.RUNNING, sim.getState());
        sim.pause();
        assertEquals(Experiment.PAUSED, sim.getState());
        sim.run();
        assertEquals(Experiment.RUNNING, sim.getState());
        sim.stop();
        assertEquals(Experiment.IDLE, sim.getState());
        assertTrue(sim.root.isDestroyed());
    }

    @Test
    void rootFailingAtStartPutsTheExperimentInError() {
        // The root throws in `onStartup`, so the `step` below fails while starting the model.
        Sim sim = new Sim() {
            @Override
            protected Root createRoot(Engine engine) {
                return new Root(engine) {
                    @Override
                    public void onStartup() {
                        throw new IllegalStateException();
                    }
                };
            }
        };
        sim.step();
        // The failure reaches three places: the experiment's state, the engine's stored error and
        // `Sim.onError`.
        assertEquals(Experiment.ERROR, sim.getState());
        assertInstanceOf(IllegalStateException.class, sim.getEngine().getError());
        assertInstanceOf(IllegalStateException.class, sim.error);
    }

    @Test
    void experimentErrorIsThrown() {
        Sim sim = new Sim();
        // `error` throws both with a format and arguments and with a cause.
        assertThrows(RuntimeException.class, () -> sim.error("%d", 1));
        assertThrows(RuntimeException.class, () -> sim.error(new Exception(), "x"));
    }

    @Test
    void hostLaunchesTheModelWithoutBrowserAndRefusesTheBrowserLaunch() throws Exception {
        Sim sim = new Sim();
        ExperimentHost host = new ExperimentHost(sim);
        try {
            // Launched without a browser, the model runs to its stop time, and the host presents
            // that run's root.
            host.launch(false, true);
            await(() -> sim.getState() == Experiment.FINISHED);
            assertEquals(10, sim.root.ticks);
            assertSame(sim.root, host.getPresentable());
            // the lock step before the server (gate): refused
            assertThrows(RuntimeException.class, () -> host.launch(true, false));
        } finally {
            // Closing the host in `finally` also brings the experiment back to IDLE, as the check
            // after the block shows.
            host.close();
        }
        assertEquals(Experiment.IDLE, sim.getState());
    }

    @Test
    void clientRunsUntilATimeAndForADuration() throws Exception {
        Sim sim = new Sim();
        Engine engine = sim.getEngine();
        ExperimentHost host = new ExperimentHost(sim);
        try {
            sim.customRunPause_xjal(true, false, 2);
            await(() -> engine.time() == 2 && sim.getState() == Experiment.PAUSED);
            // "rununtiltime" takes an absolute time: from 2 the run pauses at 5.
            host.executeCommand("rununtiltime", "5");
            await(() -> engine.time() > 2 && sim.getState() == Experiment.PAUSED);
            assertEquals(5.0, engine.time());
            // "runfor" with "3|SECOND" advances from 5 to 8, three model units here.
            host.executeCommand("runfor", "3|SECOND");
            await(() -> engine.time() > 5 && sim.getState() == Experiment.PAUSED);
            assertEquals(8.0, engine.time());
        } finally {
            host.close();
        }
    }

    /** A fast-run experiment: runs the model in virtual time on its worker. */
    static class Fast extends ExperimentRunFast<Root> {
        /**
         * Counts `beforeRun` calls; a full run must call it once.
         */
        int beforeRuns;
        Root root;

        Fast() {
            super(true);
            getEngine().setStopTime(100);
        }

        @Override
        protected void beforeRun() {
            beforeRuns++;
        }

        @Override
        String getThreadName() {
            return "fast";
        }

        @Override
        State execute(boolean init) {
            Engine e = getEngine();
            if (init) {
                e.resetBeforeStart();
                e.start(root = new Root(e));
            }
            if (root.x < 0) {
                throw new IllegalArgumentException();
            }
            e.runFast();
            return e.getState() == Engine.FINISHED ? FINISHED : PAUSED;
        }
    }

    @Test
    void runFastRunsToTheStopTimeInTheBackgroundOnce() throws Exception {
        Fast fast = new Fast();
        fast.run();
        await(() -> fast.getState() == Experiment.FINISHED);
        // Stop time 100 gives 100 ticks and ends at time 100.
        assertEquals(100, fast.root.ticks);
        assertEquals(100.0, fast.getEngine().time());
        assertEquals(1, fast.beforeRuns);
        assertEquals(1.0, fast.getProgress());
        fast.stop();
        assertEquals(Experiment.IDLE, fast.getState());
        // a model error in a step: the experiment ends in ERROR
        Fast failing = new Fast() {
            @Override
            State execute(boolean init) {
                Engine e = getEngine();
                e.resetBeforeStart();
                e.start(root = new Root(e));
                root.x = -1;
                return super.execute(false);
            }
        };
        failing.step();
        assertEquals(Experiment.ERROR, failing.getState());
        // the model finishes itself in an event: the run ends FINISHED at that time
        Fast finishing = new Fast() {
            @Override
            State execute(boolean init) {
                Engine e = getEngine();
                e.resetBeforeStart();
                e.start(root = new Root(e));
                // Due 4 units after start; `finish()` ends the run there, before the stop time
                // 100.
                new DynamicEvent(root, 4) {
                    @Override
                    public void execute() {
                        super.execute();
                        e.finish();
                    }
                };
                return super.execute(false);
            }
        };
        finishing.step();
        assertEquals(Experiment.FINISHED, finishing.getState());
        assertEquals(4.0, finishing.getEngine().time());
    }

    /** Replications: the multiple-run experiment hands out the engines and roots. */
    static class Replications extends ExperimentMultipleRuns<Root> {
        /**
         * Only `createRoot` does work here; the test drives `workerPool` directly, so the other
         * overrides are stubs.
         */
        @Override
        protected Root createRoot(Engine engine) {
            return new Root(engine);
        }

        @Override
        public State getState() {
            return IDLE;
        }

        @Override
        public double getProgress() {
            return 0;
        }

        @Override
        public double getRunTimeSeconds() {
            return 0;
        }

        @Override
        public void run() {
        }

        @Override
        public void step() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void stop() {
        }
    }

    @Test
    void replicationsRunInParallelAndAreDeliveredInOrder() {
        Replications ex = new Replications();
        // The pool must be created and started before tasks are submitted.
        ex.setParallel(true);
        ex.createWorkerPool(true);
        ex.workerPool.startAll();
        List<Integer> delivered = Collections.synchronizedList(new ArrayList<>());
        int[] ticks = new int[6];
        for (int i = 0; i < 6; i++) {
            final int replication = i;
            ex.workerPool.submit(new ComparableEngineTask(true, true) {
                @Override
                void prepare() {
                    owningEngine.resetBeforeStart();
                    // Replication 0 gets stop time 60 and replication 5 gets 10, so later tasks
                    // finish sooner, yet delivery must still follow submission order.
                    owningEngine.setStopTime(10 * (6 - replication));
                    owningEngine.start(ex.prepareRoot(owningEngine));
                }

                @Override
                void run() {
                    owningEngine.runFast();
                }

                @Override
                void finish() {
                    // Ticks are read before `stop()`, while the engine still holds the root.
                    ticks[replication] = ((Root) owningEngine.getRoot()).ticks;
                    owningEngine.stop();
                }

                @Override
                void onInterrupt() {
                    // `order` is the task's sequence number; the list must read 0 to 5 even though
                    // task 5 finished first.
                    delivered.add(order);
                }
            });
        }
        ex.workerPool.awaitIdle();
        assertEquals(List.of(0, 1, 2, 3, 4, 5), delivered);
        // Each replication ticks once per unit up to its stop time.
        assertArrayEquals(new int[]{60, 50, 40, 30, 20, 10}, ticks);
        assertTrue(ex.workerPool.isIdle());
        // a task that throws: the pool goes on and delivers the later tasks in order
        delivered.clear();
        // Numbering continues across submissions to the same pool, so this batch gets 6, 7 and 8.
        // The failing task 6 is still delivered and does not hold up 7 and 8.
        for (int i = 0; i < 3; i++) {
            final boolean failing = i == 0;
            ex.workerPool.submit(new ComparableEngineTask(false, false) {
                @Override
                void run() {
                    if (failing) {
                        throw new IllegalStateException();
                    }
                }

                @Override
                void onInterrupt() {
                    delivered.add(order);
                }
            });
        }
        // The preemptive timeout turns a hung pool into a test failure instead of a stuck build.
        assertTimeoutPreemptively(Duration.ofSeconds(5), ex.workerPool::awaitIdle);
        assertEquals(List.of(6, 7, 8), delivered);
        // Comparing a task with a non-task is expected to throw `ClassCastException`.
        assertThrows(ClassCastException.class, () -> new ComparableEngineTask(false, false) {
            @Override
            void run() {
            }
        }.compareTo("task"));
    }

    /** Optimization of x: the objective (ticks * x / 10 - 3)^2 is smallest at x = 3. */
    static class Opt extends ExperimentOptimization<Root> {
        IContinuousVariable x;
        IObjective objective;
        /**
         * The lower bound of x; setting it to 20, above the upper bound 10, makes the input
         * invalid.
         */
        double lower = 0;
        boolean parallelRun;

        Opt() {
            getEngine().setStopTime(10);
        }

        @Override
        protected Root createRoot(Engine engine) {
            // Each run's engine gets stop time 10, so every run ends with 10 ticks.
            engine.setStopTime(10);
            return new Root(engine);
        }

        @Override
        protected void setupOptimization(IOptimization optimization) {
            x = optimization.createContinuousVariable();
            x.setName("x");
            x.setBounds(lower, 10);
            optimization.addParameter(x);
            objective = optimization.createObjective();
            objective.setMinimize(true);
            optimization.addObjective(objective);
            // Sixty iterations, each one run of the model, as the test later checks.
            optimization.setMaximumIterations(60);
        }

        @Override
        protected void setupRootParameters(Root root) {
            // The current candidate comes back as a boxed `Double`.
            root.x = (Double) getOptimization().getCurrentParam(x);
        }

        @Override
        protected void finishRun(Agent root) {
            Root r = (Root) root;
            // With 10 ticks, d = x − 3; for example x = 5 gives d = 2 and an objective of 4, and x
            // = 3 gives 0.
            double d = r.ticks * r.x / 10 - 3;
            getOptimization().setCurrentObjectiveValue(objective, d * d);
        }
    }

    @Test
    void optimizationFindsTheBestParameterInSerialAndParallel() {
        // The same checks run serially and in parallel.
        for (boolean parallel : new boolean[]{false, true}) {
            Opt opt = new Opt();
            opt.setParallel(parallel);
            opt.run();
            assertEquals(Experiment.FINISHED, opt.getState());
            assertEquals(60, opt.getOptimization().getNumberOfCompletedIterations());
            assertEquals(3, opt.getOptimization().getBestParamValue(opt.x), 0.3);
            // An objective below 0.1 means |x − 3| is under about 0.32.
            assertTrue(opt.getOptimization().getBestObjectiveValue() < 0.1);
        }
        // paused, then resumed: a run failing after the resume ends the optimization in ERROR
        Opt resumed = new Opt() {
            int runs;

            @Override
            protected void finishRun(Agent root) {
                // Runs 1 to 5 succeed and the fifth pauses the optimization; the first run after
                // resuming throws, which must end the optimization in ERROR.
                if (++runs > 5) {
                    throw new IllegalStateException();
                }
                super.finishRun(root);
                if (runs == 5) {
                    pause();
                }
            }
        };
        resumed.run();
        assertEquals(Experiment.PAUSED, resumed.getState());
        resumed.run();
        assertEquals(Experiment.ERROR, resumed.getState());
        // bounds out of order: the input check fails the run
        Opt bad = new Opt();
        bad.lower = 20;
        // Bounds of 20 to 10 fail the input check, so the run ends in ERROR.
        bad.run();
        assertEquals(Experiment.ERROR, bad.getState());
        // the hidden-name call: refused
        OptQuestOptimization optimization = new OptQuestOptimization();
        optimization.setExperiment(new Opt());
        // This call is expected to throw for an optimization attached to a fresh `Opt`.
        assertThrows(Exception.class, () -> optimization.invokeEncodedMethod(1));
    }

    @Test
    void optimizationBridgeHandsSolutionsToTheCallback() throws Exception {
        Engine engine = new Engine();
        COptQuestVariable v = new COptQuestVariable();
        v.SetName("v");
        v.SetLowerBound(0);
        v.SetUpperBound(4);
        COptQuestObjective obj = new COptQuestObjective();
        obj.SetMaximize();
        List<Engine> engines = new ArrayList<>();
        int[] monitored = new int[1];
        // The callback sets the objective equal to v, and the objective is maximized, so the best
        // v should approach the upper bound 4.
        OptimizationBridge bridge = new OptimizationBridge(engine, new OptimizationCallback() {
            @Override
            public void evaluate(OptimizationBridge b, COptQuestSolution solution, Engine e) throws COptQuestException {
                engines.add(e);
                solution.SetObjectiveValue(obj, solution.GetVariableValue(v));
            }

            @Override
            public void monitorStatus(OptimizationBridge b, COptQuestSolution solution, Engine e) {
                monitored[0]++;
            }
        });
        bridge.AddVariable(v);
        bridge.AddObjective(obj);
        bridge.SetMaximumIterations(20);
        bridge.Optimize();
        // Twenty iterations give 20 evaluations and 20 status calls, and the first evaluation
        // receives the engine given to the bridge.
        assertEquals(20, engines.size());
        assertSame(engine, engines.get(0));
        assertEquals(20, monitored[0]);
        assertTrue(bridge.GetBestSolution().GetVariableValue(v) > 3.5);
    }

    /** A reinforcement-learning experiment used with a trained learning agent. */
    static class Rl extends ExperimentReinforcementLearning<Root, double[], int[], Object> {
        /**
         * Takes the learning agent directly; the no-argument constructor is expected to be
         * refused, as the end of the learning test checks.
         */
        public Rl(LearningAgentInterface<double[], int[], Object> agent) {
            super(agent);
        }

        Rl() {
            super();
        }

        @Override
        public Root createRoot(Engine engine) {
            return new Root(engine);
        }

        @Override
        public double[] createObservation() {
            // Single-element observation and action arrays; the configuration is null and is never
            // applied.
            return new double[1];
        }

        @Override
        public int[] createAction() {
            return new int[1];
        }

        @Override
        public Object createConfiguration() {
            return null;
        }

        @Override
        public void applyConfiguration(Root rootModel, Object configuration) {
        }

        @Override
        public void getObservation(Root rootModel, double[] observation) {
            // Observation is the tick count; the action sets x, so the agent's choice shows up in
            // `root.x`.
            observation[0] = rootModel.ticks;
        }

        @Override
        public void applyAction(Root rootModel, int[] action) {
            rootModel.x = action[0];
        }
    }

    @Test
    void learningAgentChoosesTheActionFromTheObservation() throws Exception {
        Sim sim = new Sim();
        sim.customRunPause_xjal(true, false, 3.5);
        await(() -> sim.getEngine().time() == 3.5 && sim.getState() == Experiment.PAUSED);
        // At 3.5 there have been 3 ticks, so this agent sets x to 3 × 2 = 6.
        Rl rl = new Rl((observation, action) -> {
            action[0] = (int) observation[0] * 2;
            return action;
        });
        rl.takeActionForModel(sim.root);
        assertEquals(6, sim.root.x);
        // This experiment cannot be run on its own.
        assertThrows(UnsupportedOperationException.class, rl::run);
        // the model asks for an action itself: the experiment named in its properties is created
        // with the learning agent handed in to the root
        RuntimeException e = assertThrows(RuntimeException.class, () -> ExperimentReinforcementLearning.takeAction(sim.root));
        // With no experiment named in the model properties, the static `takeAction` fails with
        // this message.
        assertTrue(e.getMessage().contains(Messages.RL_EXPERIMENT_NOT_SPECIFIED));
        sim.getEngine().getModelProperties().setStringProperty(ModelPropertyName.RL_EXPERIMENT, Rl.class.getName());
        LearningAgentInterface<double[], int[], Object> triple = (observation, action) -> new int[]{(int) observation[0] * 3};
        // Naming `Rl` in the properties and storing a learning agent on the root lets the static
        // call build the experiment; with 3 ticks, the agent gives x = 3 × 3 = 9.
        sim.root.ext(ExtRootModelAgent.class).setCustomObject(LearningAgentInterface.class, triple);
        ExperimentReinforcementLearning.takeAction(sim.root);
        assertEquals(9, sim.root.x);
        // the platform mode: no platform passes the check, the experiment is refused
        assertThrows(RuntimeException.class, Rl::new);
        sim.stop();
    }

    @Test
    void snapshotsAreRefusedBehindTheEditionToken() throws Exception {
        Sim sim = new Sim();
        ExperimentHost host = new ExperimentHost(sim);
        try {
            sim.customRunPause_xjal(true, false, 2);
            await(() -> sim.getEngine().time() == 2 && sim.getState() == Experiment.PAUSED);
            RuntimeException e = assertThrows(RuntimeException.class, () -> host.saveSnapshot("x.snapshot", null, null));
            // The host refuses both saving and loading with the same message, and `SnapshotUtils`
            // refuses with its own.
            assertEquals(Messages.SNAPSHOTS_UNAVAILABLE, e.getMessage());
            e = assertThrows(RuntimeException.class, () -> host.loadSnapshot("x.snapshot", null, null));
            assertEquals(Messages.SNAPSHOTS_UNAVAILABLE, e.getMessage());
            OutputStream out = new ByteArrayOutputStream();
            e = assertThrows(RuntimeException.class, () -> SnapshotUtils.saveSnapshot(out, sim.getEngine()));
            assertEquals(Messages.NO_ROOT_AGENT_TYPE, e.getMessage());
            // the model is untouched and runs on
            sim.run();
            // The refusals leave the paused model intact, so it still runs to 10 ticks.
            await(() -> sim.getState() == Experiment.FINISHED);
            assertEquals(10, sim.root.ticks);
        } finally {
            host.close();
        }
    }

    @Test
    void modelPropertiesAreReadFromTheModelsPackage() throws Exception {
        // The file is written into a package directory under the test classes' location so that
        // `load("t14a_props")` can find it on the class path.
        Path classes = Paths.get(RunningModelsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path dir = classes.resolve("t14a_props");
        Files.createDirectories(dir);
        Path file = dir.resolve(ModelProperties.FILE_NAME);
        // Two known keys and one custom key; the custom value comes back as the string "7".
        Files.writeString(file, "MODEL_NAME=Demo\nLOGGING=true\nown.key=7\n");
        try {
            ModelProperties p = new ModelProperties();
            p.load("t14a_props");
            assertEquals("Demo", p.getStringProperty(ModelPropertyName.MODEL_NAME));
            assertTrue(p.getBooleanProperty(ModelPropertyName.LOGGING));
            assertEquals("7", p.getStringProperty("own.key"));
            p.setBooleanProperty(ModelPropertyName.LOGGING, false);
            assertFalse(p.getBooleanProperty(ModelPropertyName.LOGGING));
            // a package without the file: nothing is set
            p.load("t14a_none");
            assertNull(p.getStringProperty(ModelPropertyName.MODEL_NAME));
            assertFalse(p.getBooleanProperty(ModelPropertyName.LOGGING));
        } finally {
            // The file is deleted first because the directory must be empty to be removed.
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }
}
