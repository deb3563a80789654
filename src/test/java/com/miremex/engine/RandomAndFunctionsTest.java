/*
 * Tests sampling and functional helpers: built-in and truncated random distributions, custom
 * distributions over values and options, table functions with their interpolation and out-of-range
 * modes, polynomial fitting, and `Utilities` and `UtilitiesCollection` helpers. `model(seed)`
 * gives a started agent whose random methods come from the engine's seeded generator; other checks
 * pass their own `Random`. `mean` draws `N` samples, checks each one against its allowed range and
 * returns their average, so every distribution check covers both the bounds and the mean.
 */
package com.miremex.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.DoubleSupplier;

import org.junit.jupiter.api.Test;

import com.miremex.engine.internal.math.PolynomialFit;

/** Jobs 21-24: random distributions, custom distributions, table functions, Utilities helpers. */
class RandomAndFunctionsTest {

    /**
     * The number of draws behind every mean and frequency check; the tolerances below are compared
     * against averages of this many samples.
     */
    static final int N = 20000;

    static class Model extends Agent {
        Model(Engine e) {
            super(e, null, null);
        }
    }

    /**
     * The engine is started with the agent so that the agent's distribution methods can draw; the
     * same seed gives the same sequence, as the end of the first test checks.
     */
    static Model model(long seed) {
        Engine engine = new Engine();
        engine.setDefaultRandomGeneratorSeed(seed);
        Model m = new Model(engine);
        engine.start(m);
        return m;
    }

    /** Mean of N draws, each checked to lie in [min, max]. */
    static double mean(DoubleSupplier draw, double min, double max) {
        double s = 0;
        for (int i = 0; i < N; i++) {
            double v = draw.getAsDouble();
            // Checking every sample, and not just the average, catches any draw that leaks past a
            // truncation limit.
            assertTrue(v >= min && v <= max, "sample " + v + " outside [" + min + ", " + max + "]");
            s += v;
        }
        return s / N;
    }

    @Test
    void distributionsSampleTheirMeansAndRespectTruncation() {
        Model m = model(42);
        // uniform(2, 4) has mean 3; triangular(0, 10, 2) has mean (0 + 10 + 2) / 3 = 4; the
        // expected mean 10 of normal(2, 10) puts the mean second; exponential(0.5) has mean 1 /
        // 0.5 = 2; poisson(3) has mean 3; uniform_discr(1, 6) has mean (1 + 6) / 2 = 3.5.
        assertEquals(3, mean(() -> m.uniform(2, 4), 2, 4), 0.02);
        assertEquals(4, mean(() -> m.triangular(0, 10, 2), 0, 10), 0.05);
        assertEquals(10, mean(() -> m.normal(2, 10), -50, 70), 0.05);
        assertEquals(2, mean(() -> m.exponential(0.5), 0, 1e9), 0.06);
        assertEquals(3, mean(() -> m.poisson(3), 0, 1e9), 0.05);
        assertEquals(3.5, mean(() -> m.uniform_discr(1, 6), 1, 6), 0.05);
        Random rng = new Random(5);
        // truncated: exponential with mean 1 cut to [0, 1] has mean (1 - 2/e) / (1 - 1/e)
        assertEquals((1 - 2 / Math.E) / (1 - 1 / Math.E),
                mean(() -> Utilities.exponential(0, 1, 0, 1, rng), 0, 1), 0.01);
        // The limits 9 and 11 lie symmetrically around 10, so the truncated mean stays 10 and
        // every sample must fall in [9, 11].
        assertEquals(10, mean(() -> Utilities.normal(9, 11, 10, 5, rng), 9, 11), 0.02);
        // Only the range is checked: every sample must lie in [4, 6].
        mean(() -> Utilities.triangular(0, 10, 4, 5, 6, rng), 4, 6);

        // the same seed gives the same model
        Model again = model(42);
        // Built after `again`, yet it must still draw the same values, so each engine's generator
        // restarts from its own seed.
        Model first = model(42);
        assertEquals(first.normal(1, 0), again.normal(1, 0));
        assertEquals(first.uniform(), again.uniform());
    }

    @Test
    void distributionsRefuseImpossibleTruncation() {
        Random rng = new Random(1);
        // Each of these argument sets is expected to be refused with
        // `ProbabilityDistributionIllegalArgumentException` rather than to loop or return a value.
        assertThrows(ProbabilityDistributionIllegalArgumentException.class,
                () -> Utilities.exponential(0, 1, 2, 1, rng));
        assertThrows(ProbabilityDistributionIllegalArgumentException.class,
                () -> Utilities.normal(0, 1, 5, 0, rng));
        assertThrows(ProbabilityDistributionIllegalArgumentException.class,
                () -> Utilities.triangular(0, 10, 11, 12, 13, rng));
        // With both limits equal to 3, the draw is that limit.
        assertEquals(3, Utilities.normal(3, 3, 0, 1, rng)); // equal limits
    }

    enum Colour { RED, GREEN, BLUE }

    @Test
    void customDistributionsFollowTheirShape() {
        Model m = model(7);
        // step: [0,1) weight 1, [1,3) weight 2 -> mean 1/3 * 0.5 + 2/3 * 2
        CustomDistribution step = new CustomDistribution(new double[] { 3, 0, 1 }, new double[] { 0, 1, 1 }, m);
        // The bounds 0 to 3 match the extent of the step shape, so no sample may fall outside it.
        assertEquals(1.5, mean(step::get, 0, 3), 0.03);
        // linear density growing from 0 to 2: mean 4/3
        CustomDistribution linear = new CustomDistribution(new double[] { 0, 2 }, new double[] { 0, 1 },
                CustomDistribution.INTERPOLATION_LINEAR, m);
        assertEquals(4.0 / 3, mean(linear::get, 0, 2), 0.02);
        // observed continuous values are interpolated, observed integers are picked
        assertEquals(2.5, mean(new CustomDistribution(new double[] { 4, 1, 3, 2 }, m)::get, 1, 4), 0.03);
        // Observed integers {1, 1, 2} give 1 with probability 2/3 and 2 with 1/3, a mean of 2/3 +
        // 2/3 = 4/3. The line above needs interpolation: values 1 to 4 spread evenly have mean
        // 2.5.
        CustomDistribution ints = new CustomDistribution(new int[] { 1, 1, 2 }, new Random(3));
        assertEquals(4.0 / 3, mean(ints::get, 1, 2), 0.02);

        CustomDistributionOfOptions<Colour> options = new CustomDistributionOfOptions<>(Colour.values(),
                new double[] { 1, 2, 1 }, m);
        int[] counts = new int[3];
        for (int i = 0; i < N; i++) {
            counts[options.get().ordinal()]++;
        }
        // Weights 1, 2 and 1 out of 4 give frequencies 0.25 and 0.5; BLUE takes the rest.
        assertEquals(0.25, counts[0] / (double) N, 0.015);
        assertEquals(0.5, counts[1] / (double) N, 0.015);

        // All-zero weights are refused at construction.
        assertThrows(RuntimeException.class, () -> new CustomDistribution(new double[] { 1, 2 }, new double[] { 0, 0 }));
        // A repeated argument is refused, and so is a repeated option on the next line.
        assertThrows(RuntimeException.class, () -> new CustomDistribution(new double[] { 1, 1 }, new double[] { 1, 1 }));
        assertThrows(RuntimeException.class,
                () -> new CustomDistributionOfOptions<>(new Colour[] { Colour.RED, Colour.RED }, new double[] { 1, 1 }));
        // Built without a model or a `Random`, construction succeeds but `get()` throws.
        assertThrows(RuntimeException.class, () -> new CustomDistribution(new double[] { 1, 2 }, new double[] { 1, 1 }).get());
    }

    @Test
    void tableFunctionsInterpolateExtrapolateAndFit() {
        // Points (0,0), (1,10), (2,20) and (4,0); linearly, f(3) lies halfway between 20 and 0,
        // giving 10, and f(0.5) = 5. With NEAREST, f(7) takes the value at 4, which is 0.
        double[] x = { 0, 1, 2, 4 }, y = { 0, 10, 20, 0 };
        TableFunction f = new TableFunction(x, y, TableFunction.INTERPOLATION_LINEAR, 1,
                TableFunction.OUTOFRANGE_NEAREST, 0);
        assertEquals(10, f.get(3), 1e-9);
        assertEquals(5, f.get(0.5), 1e-9);
        assertEquals(0, f.get(7), 1e-9);
        // a refused table leaves the function as it was
        assertThrows(RuntimeException.class, () -> f.setArgumentsAndValues(new double[] { 0, 1 }, new double[] { 5 }));
        // The rejected table of 2 arguments and 1 value left the old points in place.
        assertEquals(10, f.get(3), 1e-9);
        f.setOutOfRangeAction(TableFunction.OUTOFRANGE_EXTRAPOLATE);
        // Extrapolation continues the last segment's slope, (0 − 20) / 2 = −10 per unit, so f(5) =
        // 0 − 10 = −10.
        assertEquals(-10, f.get(5), 1e-9);
        f.setOutOfRangeAction(TableFunction.OUTOFRANGE_REPEAT);
        // REPEAT wraps over the range 0 to 4, so 5 maps to 1, whose value is 10.
        assertEquals(10, f.get(5), 1e-9);
        f.setOutOfRangeAction(TableFunction.OUTOFRANGE_CUSTOM);
        f.setOutOfRangeDefaultValue(-1);
        // CUSTOM returns the set default, −1, for any argument out of range.
        assertEquals(-1, f.get(-3), 1e-9);
        f.setInterpolationType(TableFunction.INTERPOLATION_STEP);
        // STEP holds the value of the point at or below the argument: 1.5 gives the value at 1,
        // which is 10.
        assertEquals(10, f.get(1.5), 1e-9);
        f.setInterpolationType(TableFunction.INTERPOLATION_SPLINE);
        // The spline passes through the table points, so f(2) is exactly 20.
        assertEquals(20, f.get(2), 1e-9);
        f.setOutOfRangeAction(TableFunction.OUTOFRANGE_ERROR);
        // With ERROR, 4.5 lies past the last argument 4 and throws.
        assertThrows(RuntimeException.class, () -> f.get(4.5));
        f.setInterpolationType(TableFunction.INTERPOLATION_NONE);
        // NONE only accepts arguments that are table points, so 1.5 throws.
        assertThrows(RuntimeException.class, () -> f.get(1.5));

        TableFunction square = new TableFunction(new double[] { 0, 1, 2, 3, 4 }, new double[] { 0, 1, 4, 9, 16 },
                TableFunction.INTERPOLATION_APPROXIMATION, 2, TableFunction.OUTOFRANGE_EXTRAPOLATE, 0);
        // A degree-2 fit of the points of x² is exact, so 2.5 gives 6.25, and extrapolating to 6
        // gives 36.
        assertEquals(6.25, square.get(2.5), 1e-6);
        assertEquals(36, square.get(6), 1e-6);
        PolynomialFit line = new PolynomialFit(1, new double[] { 0, 1, 2 }, new double[] { 1, 3, 5 });
        // Coefficients come lowest power first: the points fit y = 1 + 2x, so `evaluate(10)` gives
        // 21.
        assertArrayEquals(new double[] { 1, 2 }, line.fit(1), 1e-9);
        assertEquals(21, line.evaluate(10), 1e-9);
        // Two identical arguments cannot fix a line, so the fit is refused.
        assertThrows(IllegalArgumentException.class, () -> new PolynomialFit(1, new double[] { 0, 0 }, new double[] { 1, 1 }));
        // Order 7 is refused for this five-point table.
        assertThrows(RuntimeException.class, () -> square.setApproximationOrder(7));
    }

    @Test
    void utilitiesFormatRoundAndCollect() {
        // Grouping commas and three decimals for ordinary numbers, scientific notation for 0.0005,
        // no decimals for a whole number, and an explicit sign on infinity.
        assertEquals("1,234.568", Utilities.format(1234.56789));
        assertEquals("5E-4", Utilities.format(0.0005));
        assertEquals("1,234,567", Utilities.format(1234567));
        assertEquals("+Infinity", Utilities.format(Double.POSITIVE_INFINITY));
        // The heading is passed in radians and formatted in degrees.
        assertTrue(Utilities.formatGeoHeading(Math.toRadians(100)).startsWith("100"));
        assertEquals(1.23, Utilities.roundToDecimal(1.2345, 2), 1e-12);
        // Negative digits round left of the decimal point: 1234 becomes 1200; on the next line,
        // 2.5 rounds up to 3.
        assertEquals(1200, Utilities.roundToDecimal(1234, -2), 1e-12);
        assertEquals(3, Utilities.roundToInt(2.5));
        // 15 is clamped to the upper limit 10.
        assertEquals(10, Utilities.limit(0, 15, 10), 0);
        // Division by zero gives 0 in `zidz` and the fallback 7 in `xidz`.
        assertEquals(0, Utilities.zidz(1, 0), 0);
        assertEquals(7, Utilities.xidz(1, 0, 7), 0);
        assertEquals(9, Utilities.sqr(3), 0);
        // The 3-4-5 triangle gives a distance of 5.
        assertEquals(5, Utilities.getDistance(0, 0, 3, 4), 1e-12);
        // 50° 30′ 0″ is 50.5. For the longitude, 7 + 14/60 + 60/3600 = 7.25, and false makes it
        // negative.
        assertEquals(50.5, Utilities.toLatitude(50, 30, 0, true), 1e-12);
        assertEquals(-7.25, Utilities.toLongitude(7, 14, 60, false), 1e-12);

        List<String> words = Arrays.asList("pear", "fig", "banana", "kiwi");
        // Sorted by length, fig (3), pear and kiwi (4), banana (6); pear stays before kiwi,
        // keeping the input order of equal keys.
        assertEquals(List.of("fig", "pear", "kiwi", "banana"), UtilitiesCollection.sortAscending(words, String::length));
        // pear and kiwi have length 4; banana is at index 2.
        assertEquals(2, UtilitiesCollection.count(words, w -> w.length() == 4));
        assertEquals(2, UtilitiesCollection.indexOfFirst(words, w -> w.startsWith("b")));
        assertEquals(6, UtilitiesCollection.max(words, String::length), 0);
        // With banana excluded, the longest length is 4; the sum of all lengths is 4 + 3 + 6 + 4 =
        // 17.
        assertEquals(4, UtilitiesCollection.maxWhere(words, String::length, w -> !w.startsWith("b")), 0);
        assertEquals(17, UtilitiesCollection.sum(words, String::length), 0);
        assertEquals(List.of("pear", "kiwi"), UtilitiesCollection.filter(words, w -> w.length() == 4));
        assertTrue(words.contains(Utilities.randomFrom(words, new Random(2))));
        // An empty list has no top element, so null is returned.
        assertNull(UtilitiesCollection.top(List.<String>of(), String::length));
    }
}
