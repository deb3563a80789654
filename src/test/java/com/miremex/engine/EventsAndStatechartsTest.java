/*
 * Tests run real models on an Engine and check the logs that agent callbacks record. `engine` and
 * `runToEnd` set the stop time and seed and require a finished run. `Events` schedules one-shot,
 * cyclic and dynamic events, and `simultaneous` reuses it to check how tied events are ordered
 * under each selection mode. `Machine` drives timeout, condition and message transitions through
 * the agent's callback methods, which tell the transitions apart by identity. `Rated` checks a
 * rate transition whose rate drops to zero for a while.
 */
package com.miremex.engine;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Events (job 9) and statecharts (job 10), run on an engine as a model runs.
 */
class EventsAndStatechartsTest {

    /**
     * Seeds the default generator with 1 so that random event selection and rate transitions
     * repeat from run to run; callers such as `simultaneous` can still reseed afterwards.
     */
    static Engine engine(double stopTime) {
        Engine engine = new Engine();
        engine.setStopTime(stopTime);
        engine.setDefaultRandomGeneratorSeed(1);
        return engine;
    }

    /**
     * The engine must be started with its root before `runFast`; the assertion fails the test if
     * the run paused or erred instead of reaching the stop time.
     */
    static void runToEnd(Engine engine, Agent root) {
        engine.start(root);
        engine.runFast();
        assertEquals(Engine.FINISHED, engine.getState());
    }

    /** A model with a one-shot timeout, a cyclic timeout and dynamic events. */
    static class Events extends Agent {
        final List<String> log = new ArrayList<>();
        final EventTimeout once = new EventTimeout(this) {
            @Override
            public void execute() {
                // Each override calls `super.execute()` before logging, keeping the base event
                // behaviour; the test's expectations show the cyclic event still scheduled after
                // each occurrence.
                super.execute();
                log.add("once@" + time());
            }
        };
        final EventTimeout cyclic = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                log.add("cyclic@" + time());
            }
        };

        Events(Engine engine) {
            super(engine, null, null);
        }

        /**
         * Constructing a `Note` is enough to schedule it `timeout` time units ahead, since
         * `onStartup` makes no further call before it occurs; being an inner class, it logs into
         * the enclosing agent's list.
         */
        class Note extends DynamicEvent {
            final String text;

            Note(double timeout, String text) {
                super(Events.this, timeout);
                this.text = text;
            }

            @Override
            public void execute() {
                super.execute();
                log.add(text + "@" + time());
            }
        }

        @Override
        public void onStartup() {
            // `restart(2.5)` is relative to the current time 0, so this fires once at 2.5. The
            // cycle is set before `restartTo(1)`, so the cyclic event occurs at 1, 3 and 5, with 7
            // lying past the stop time 6.
            once.restart(2.5);
            cyclic.setCyclic(2);
            cyclic.restartTo(1);
            new Note(3, "note");
            // Cancelled at once, so "cancelled" never appears in the log.
            new Note(4, "cancelled").cancel();
        }
    }

    @Test
    void timeoutsCyclicAndDynamicEventsOccurAtTheirTimes() {
        Engine engine = engine(6);
        Events root = new Events(engine);
        // At time 3 the cyclic occurrence was queued at time 1 and the note at time 0, so the
        // cyclic entry comes first in the expected log.
        runToEnd(engine, root);
        // at 3 the newest scheduled event goes first (LIFO by default)
        assertEquals(List.of("cyclic@1.0", "once@2.5", "cyclic@3.0", "note@3.0", "cyclic@5.0"), root.log);
        // Time ends at the stop time 6, although the last event ran at 5.
        assertEquals(6.0, engine.time());
        assertFalse(root.once.isActive());
        // The occurrence at 5 rescheduled the cyclic event to 5 + 2 = 7, which is still queued
        // when the run ends.
        assertEquals(7.0, root.cyclic.getScheduledTime());
        // the agent's destruction takes its events out of the queue
        root.onDestroy();
        assertFalse(root.cyclic.isActive());
        // After `onDestroy`, no events of this agent remain in the engine's queue.
        assertEquals(0, engine.getEventCount());
        // A cycle of 0 and a NaN time are both refused with `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class, () -> root.cyclic.setCyclic(0));
        assertThrows(IllegalArgumentException.class, () -> root.once.restartTo(Double.NaN));
    }

    @Test
    void anEventAtInfinityNeverOccurs() {
        // With an infinite stop time the run still has to finish, which `runToEnd` asserts, while
        // the event placed at infinity is never executed.
        Engine engine = engine(Double.POSITIVE_INFINITY);
        Events root = new Events(engine) {
            @Override
            public void onStartup() {
                once.restart(Double.POSITIVE_INFINITY);
            }
        };
        runToEnd(engine, root);
        assertEquals(List.of(), root.log);
    }

    /**
     * Schedules four notes, a to d, in that order, all due at time 1; only the engine's tie-break
     * decides the log order. The seed is set after the `engine` helper, so it replaces the
     * helper's seed 1.
     */
    static List<String> simultaneous(Engine.EventSelectionMode mode, long seed) {
        Engine engine = engine(10);
        engine.setEventSelectionMode(mode);
        engine.setDefaultRandomGeneratorSeed(seed);
        Events root = new Events(engine) {
            @Override
            public void onStartup() {
                for (String s : new String[]{"a", "b", "c", "d"}) {
                    new Note(1, s);
                }
            }
        };
        runToEnd(engine, root);
        return root.log;
    }

    @Test
    void simultaneousEventsFollowTheSelectionMode() {
        // FIFO keeps the order of creation and LIFO reverses it.
        assertEquals(List.of("a@1.0", "b@1.0", "c@1.0", "d@1.0"), simultaneous(Engine.EVENT_SELECTION_FIFO, 1));
        assertEquals(List.of("d@1.0", "c@1.0", "b@1.0", "a@1.0"), simultaneous(Engine.EVENT_SELECTION_LIFO, 1));
        Set<List<String>> orders = new HashSet<>();
        // Each of 20 seeds must log all four notes. More than 3 distinct orders, out of 24
        // possible, shows that the random mode really varies with the seed.
        for (long seed = 1; seed <= 20; seed++) {
            List<String> order = simultaneous(Engine.EVENT_SELECTION_RANDOM, seed);
            assertEquals(Set.of("a@1.0", "b@1.0", "c@1.0", "d@1.0"), new HashSet<>(order));
            orders.add(order);
        }
        assertTrue(orders.size() > 3);
        // The same seed must give the same order twice.
        assertEquals(simultaneous(Engine.EVENT_SELECTION_RANDOM, 7), simultaneous(Engine.EVENT_SELECTION_RANDOM, 7));
    }

    enum S implements IStatechartState<Machine, S> {
        IDLE, BUSY, DONE
    }

    /**
     * A statechart: IDLE -(timeout 2)-> BUSY -(condition: parts >= 3)-> DONE -(message "again")->
     * IDLE. A cyclic event adds a part every time unit.
     */
    static class Machine extends Agent {
        /**
         * All three transitions share the agent's callbacks; `executeActionOf` maps each
         * transition to its target state by identity.
         */
        final Statechart<S> sc = new Statechart<>(this);
        final TransitionTimeout afterTwo = new TransitionTimeout(this);
        final TransitionCondition threeParts = new TransitionCondition(this);
        final TransitionMessage again = new TransitionMessage(this);
        final List<String> entered = new ArrayList<>();
        /**
         * Counted up by `part` at times 1, 2, 3 and so on; the condition transition reads it and
         * the message action resets it.
         */
        int parts;
        final EventTimeout part = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                parts++;
            }
        };

        Machine(Engine engine) {
            super(engine, null, null);
        }

        @Override
        public void onStartup() {
            // The cycle is set before `restart(1)`, so parts are added at every whole time unit
            // from 1 on.
            part.setCyclic(1);
            part.restart(1);
            enter(S.IDLE);
        }

        /**
         * Enters the state, records it, then starts the one transition that leaves that state, so
         * exactly one transition is active at a time.
         */
        void enter(S s) {
            sc.enterState(s);
            entered.add(s + "@" + time());
            switch (s) {
                case IDLE:
                    afterTwo.start();
                    break;
                case BUSY:
                    threeParts.start();
                    break;
                case DONE:
                    again.start();
                    break;
            }
        }

        @Override
        public double evaluateTimeoutOf(TransitionTimeout t) {
            return 2;
        }

        @Override
        public boolean testConditionOf(TransitionCondition t) {
            // Parts reach 3 at time 3, which is why BUSY, entered at 2, gives way to DONE at 3.
            return parts >= 3;
        }

        @Override
        public boolean testMessageOf(TransitionMessage t, Object message) {
            // Only the message "again" is taken; any other message is refused.
            return "again".equals(message);
        }

        @Override
        public void executeActionOf(TransitionMessage t, Object message) {
            // Resets the part count before moving on, so the next BUSY phase needs three new
            // parts.
            parts = 0;
            executeActionOf(t);
        }

        @Override
        public void executeActionOf(Transition t) {
            // The state is exited through `t` before the next one is entered; `afterTwo` leads to
            // BUSY, `threeParts` to DONE, and anything else, here the message, to IDLE.
            sc.exitState(t);
            enter(t == afterTwo ? S.BUSY : t == threeParts ? S.DONE : S.IDLE);
        }
    }

    @Test
    void transitionsFireOnTimeoutConditionAndMessage() {
        Engine engine = engine(100);
        Machine m = new Machine(engine);
        // Trace: IDLE at 0, the timeout at 2 gives BUSY, the third part at 3 gives DONE, and the
        // run pauses at 4.5 with DONE active.
        engine.start(m);
        // pause at 4.5, as the user's run-until does
        new UserRequestEvent(engine).scheduleAt(4.5);
        engine.runFast();
        assertEquals(Engine.PAUSED, engine.getState());
        assertEquals(List.of("IDLE@0.0", "BUSY@2.0", "DONE@3.0"), m.entered);
        assertTrue(m.sc.isStateActive(S.DONE));
        // a message the transition does not take is refused
        assertFalse(m.receiveByStatecharts_xjal("other"));
        m.receive("again");
        // After "again" at 4.5, parts restart from 0 and count 1 at 5 and 2 at 6. The timeout
        // enters BUSY at 6.5, and the third part would only come at 7, after the pause at 6.8, so
        // `threeParts` is still waiting.
        new UserRequestEvent(engine).scheduleAt(6.8);
        engine.runFast();
        // the message fires at once; 2 later the timeout; the condition when three new parts exist
        assertEquals(List.of("IDLE@0.0", "BUSY@2.0", "DONE@3.0", "IDLE@4.5", "BUSY@6.5"), m.entered);
        assertEquals(S.BUSY, m.sc.getActiveSimpleState());
        assertEquals(List.of(m.threeParts), m.sc.getActiveTransitions());
    }

    /** A state left at rate r back into itself; the rate is 0 from 500 to 700. */
    static class Rated extends Agent {
        final Statechart<S> sc = new Statechart<>(this);
        final TransitionRate leave = new TransitionRate(this);
        /**
         * Starts at 2 and is read back through `evaluateRateOf` each time the transition is
         * started.
         */
        double rate = 2;
        int fired;
        int firedWhileOff;
        final EventTimeout switchRate = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                // The first toggle at 500 sets the rate to 0 and schedules one more toggle 200
                // later; at 700 the rate is back to 2 and no further restart is made.
                rate = rate > 0 ? 0 : 2;
                if (rate == 0) {
                    restart(200);
                }
            }
        };

        Rated(Engine engine) {
            super(engine, null, null);
        }

        @Override
        public void onStartup() {
            // The rate switches at 500; the transition starts at once.
            switchRate.restart(500);
            enter();
        }

        void enter() {
            sc.enterState(S.BUSY);
            leave.start();
        }

        @Override
        public double evaluateRateOf(TransitionRate t) {
            return rate;
        }

        @Override
        public void executeActionOf(Transition t) {
            fired++;
            // Counts firings that happen while the rate is 0; the test expects none.
            firedWhileOff += rate == 0 ? 1 : 0;
            sc.exitState(t);
            // Re-entering the same state restarts `leave`, so each firing schedules the next one
            // at the current rate.
            enter();
        }
    }

    @Test
    void rateTransitionFiresAtItsRateAndFollowsRateChanges() {
        Engine engine = engine(1000);
        Rated r = new Rated(engine);
        runToEnd(engine, r);
        // about 2 per time unit for 800 time units, none while the rate is 0
        assertEquals(0, r.firedWhileOff);
        // Active for 1000 − 200 = 800 time units at rate 2, which gives about 1600 firings,
        // allowed to be off by 120.
        assertEquals(1600, r.fired, 120);
        r.onDestroy();
        // Destroying the agent deactivates the rate transition and empties the statechart's list
        // of active transitions.
        assertFalse(r.leave.isActive());
        assertTrue(r.sc.getActiveTransitions().isEmpty());
    }
}
