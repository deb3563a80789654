/*
 * Checks how model time maps to calendar dates and how VariableDelay outputs behave. Root is a
 * bare agent that owns the engine's time. Delayed and Three store one sample at startup and then
 * one every 0.001 through a cyclic EventTimeout, reading getInput and getDelayTime at each sample.
 * The tests run to 0.0505, so the cyclic samples fall at 0.001 through 0.050.
 */
package com.miremex.engine;

import org.junit.jupiter.api.Test;

import java.util.Calendar;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Model time and dates (job 11) and variable delays of system dynamics (job 12).
 */
class TimeAndDelaysTest {

    static class Root extends Agent {
        Root(Engine engine) {
            super(engine, null, null);
        }
    }

    @Test
    void modelTimeMapsToCalendarDates() {
        Engine engine = new Engine();
        engine.setTimeUnit(TimeUnits.HOUR);
        // With hours as the unit and a midnight start date, stop time 30 ends at 06:00 on January
        // 2, which is 1.25 days.
        engine.setStartDate(Utilities.toDate(2024, Calendar.JANUARY, 1));
        engine.setStopTime(30);
        Root root = new Root(engine);
        engine.start(root);
        engine.runFast();
        assertEquals(30.0, root.time());
        assertEquals(1.25, root.time(TimeUnits.DAY));
        assertEquals(Utilities.toDate(2024, Calendar.JANUARY, 2, 6, 0, 0), root.date());
        assertEquals(2, engine.getDayOfMonth());
        assertEquals(6, root.getHourOfDay());
        assertEquals(Calendar.TUESDAY, root.getDayOfWeek());
        assertEquals(Calendar.JANUARY, root.getMonth());
        assertEquals(48.0, root.toModelTime(2, TimeUnits.DAY));
        assertEquals(48.0, root.dateToTime(Utilities.toDate(2024, Calendar.JANUARY, 3)));
        assertEquals(Utilities.toDate(2024, Calendar.JANUARY, 1, 12, 0, 0), root.timeToDate(12));
        // one calendar month from January 2 is 31 days
        assertEquals(31 * 24.0, root.toTimeoutInCalendar(TimeUnits.MONTH, 1));
        // 2024 is a leap year, so 29 days after February 1 is March 1.
        assertEquals(Utilities.toDate(2024, Calendar.MARCH, 1), Utilities.addToDate(Utilities.toDate(2024, Calendar.FEBRUARY, 1), TimeUnits.DAY, 29));
        assertThrows(NullPointerException.class, () -> engine.setTimeUnit(null));
    }

    /** An exact delay of two signals (time and 10 * time), sampled every 0.001. */
    static class Delayed extends Root {
        /**
         * Read at every sample through getDelayTime, so changing it changes the delay from the
         * next sample on.
         */
        double delay = 0.01;
        /**
         * Two input elements, time and 10 * time, so one delay serves two signals of different
         * slope.
         */
        final VariableDelay delayed = new VariableDelay(VariableDelay.Type.EXACT_DELAY, this, new Dimension("signal", 2)) {
            @Override
            public void getInput(HyperArray sample) {
                sample.set(time(), 0);
                sample.set(10 * time(), 1);
            }

            @Override
            public double getDelayTime() {
                return delay;
            }
        };
        final EventTimeout sample = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                delayed.storeSample();
            }
        };

        Delayed(Engine engine) {
            super(engine);
        }

        @Override
        public void onStartup() {
            // A sample at time 0 gives the delay an input before the first cyclic sample.
            delayed.storeSample();
            sample.setCyclic(0.001);
            // The cyclic samples start at 0.001 and repeat every 0.001 until the stop time.
            sample.restart(0.001);
        }
    }

    @Test
    void exactDelayGivesTheInputOfDelayTimeAgo() {
        Engine engine = new Engine();
        engine.setStopTime(0.0505);
        Delayed root = new Delayed(engine);
        // before the first sample: the initial value
        assertEquals(0.0, root.delayed.getArray().get(1));
        engine.start(root);
        engine.runFast();
        HyperArray out = root.delayed.getArray();
        // At 0.05 with delay 0.01 the output is the input of 0.04; the tolerances allow about one
        // sample of shift.
        assertEquals(0.04, out.get(0), 0.0015);
        assertEquals(0.4, out.get(1), 0.015);
        // a delay that becomes NaN is refused at the next sample
        root.delay = Double.NaN;
        assertThrows(RuntimeException.class, root.delayed::storeSample);
        // A delay created without a type is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new VariableDelay(null, root) {
            @Override
            public double getDelayTime() {
                return 1;
            }
        });
    }

    /** Scalar delays of the three types; the input steps from 0 to 1 at 0.01, the delay grows at 0.03. */
    static class Three extends Root {
        /**
         * 0.005 until the sample at 0.030, then 0.01.
         */
        double delay = 0.005;
        /**
         * Indexed by Type.ordinal, so out[type] and delays[type] line up.
         */
        final VariableDelay[] delays = new VariableDelay[3];
        /** the outputs after each sample, per type */
        final double[][] out = new double[3][50];
        int samples;
        final EventTimeout sample = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                // 0.0295 lies between two samples, so the sample at about 0.030 is the first to
                // see the larger delay even if the summed time is slightly off.
                if (time() > 0.0295) {
                    delay = 0.01;
                }
                for (VariableDelay d : delays) {
                    d.storeSample();
                }
                for (int i = 0; i < 3; i++) {
                    // The startup sample is not stored, so index k holds the output at time (k +
                    // 1) * 0.001.
                    out[i][samples] = delays[i].getScalar();
                }
                samples++;
            }
        };

        Three(Engine engine) {
            super(engine);
            for (VariableDelay.Type type : VariableDelay.Type.values()) {
                delays[type.ordinal()] = new VariableDelay(type, this) {
                    @Override
                    public double getInput() {
                        // The input steps to 1 from the sample at about 0.010; 0.0095 keeps float
                        // error from moving the step.
                        return time() > 0.0095 ? 1 : 0;
                    }

                    @Override
                    public double getDelayTime() {
                        return delay;
                    }
                };
            }
        }

        @Override
        public void onStartup() {
            for (VariableDelay d : delays) {
                d.storeSample();
            }
            sample.setCyclic(0.001);
            sample.restart(0.001);
        }
    }

    @Test
    void delayTypesDifferWhenTheDelayGrows() {
        Engine engine = new Engine();
        engine.setStopTime(0.0505);
        Three root = new Three(engine);
        engine.start(root);
        engine.runFast();
        assertEquals(50, root.samples);
        for (int type = 0; type < 3; type++) {
            double[] out = root.out[type];
            // the step at 0.010 comes out 0.005 later (sample 15 at 0.015)
            assertEquals(0.0, out[13]);
            assertEquals(1.0, out[14]);
            int gaps = 0;
            // Indexes 30 to 49 are the samples from 0.031 to 0.050, after the delay has grown.
            for (int i = 30; i < 50; i++) {
                gaps += out[i] == 0 ? 1 : 0;
            }
            // when the delay grows by 0.005, exact and information delays hold their value; a
            // material delay has 5 steps in which nothing arrives
            assertEquals(type == VariableDelay.Type.MATERIAL_DELAY.ordinal() ? 5 : 0, gaps);
        }
    }
}
