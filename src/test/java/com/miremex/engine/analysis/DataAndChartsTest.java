/*
 * Checks data collection and charts. Root samples at each model hour from 0, and at each sample it
 * feeds a capacity-5 DataSet through its updater, continuous and discrete statistics and two
 * histograms; run builds the engine and runs it to the stop time. Later tests pass the collected
 * data to a Plot and StackCharts, read the attributes they post for the client, paint them into an
 * image, and check how axes pick their tick range.
 */
package com.miremex.engine.analysis;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.Utilities;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Datasets and statistics (job 25) and charts with their axes (job 26).
 */
class DataAndChartsTest {

    /** A root agent sampling the value 2 * time into a data set and statistics every time unit. */
    static class Root extends Agent {
        /**
         * Holds at most 5 points; history.update calls the updater, which adds y = 2 * time, and
         * the x value comes from getDataXValue.
         */
        final DataSet history = new DataSet(5, new DataUpdater_xjal() {
            @Override
            public double getDataXValue() {
                return time();
            }

            @Override
            public void update(DataSet dataSet) {
                dataSet.add(2 * time());
            }
        });
        final StatisticsContinuous level = new StatisticsContinuous();
        final StatisticsDiscrete samples = new StatisticsDiscrete();
        /**
         * Four intervals over [0, 8), each 2 wide.
         */
        final HistogramSimpleData histogram = new HistogramSimpleData(4, 0, 8, true);
        /**
         * Two by two cells: x over [0, 10] split at 5, y over [0, 20] split at 10.
         */
        final Histogram2DData histogram2D = new Histogram2DData(2, 0, 10, 2, 0, 20);
        final EventTimeout sample = new EventTimeout(this) {
            @Override
            public void execute() {
                super.execute();
                history.update();
                // A level of 2 before time 5 and 4 from then on, each stamped with the time it
                // holds from.
                level.add(time() < 5 ? 2 : 4, time());
                samples.add(time());
                histogram.add(time());
                histogram2D.add(time(), 2 * time());
            }
        };

        Root(Engine engine) {
            super(engine, null, null);
        }

        @Override
        public void onStartup() {
            sample.setCyclic(1);
            // Restarting at 0 makes the first sample fall at time 0, then one every hour.
            sample.restart(0);
        }
    }

    static Root run(double stopTime) {
        Engine engine = new Engine();
        engine.setTimeUnit(TimeUnits.HOUR);
        engine.setStopTime(stopTime);
        Root root = new Root(engine);
        engine.start(root);
        engine.runFast();
        return root;
    }

    @Test
    void modelSamplesIntoDataSetStatisticsAndHistograms() {
        // Stop time 10 gives 11 samples at 0..10; the data set keeps x = 6..10 with y = 12..20, so
        // the mean x is 8.
        Root root = run(10);
        // samples at t = 0..10; the data set keeps the newest 5 points
        DataSet ds = root.history;
        assertEquals(5, ds.size());
        assertEquals(6.0, ds.getX(0));
        assertEquals(20.0, ds.getY(4));
        assertEquals(6.0, ds.getXMin());
        assertEquals(20.0, ds.getYMax());
        assertEquals(8.0, ds.getXMean());
        // the client gets every point first, then only the new ones
        assertEquals("0#0#6:12|7:14|8:16|9:18|10:20|", ds.getSVGDeltaAndMarkSynced(true));
        ds.add(11, 22);
        assertEquals("1#4#11:22|", ds.getSVGDeltaAndMarkSynced(true));
        assertEquals("0#5#empty", ds.getSVGDeltaAndMarkSynced(true));

        // 2 held on [0, 5), 4 held on [5, 10]: time-weighted mean 3, variance 1
        assertEquals(11, root.level.count());
        assertEquals(3.0, root.level.mean(), 1e-12);
        assertEquals(1.0, root.level.variance(), 1e-12);
        assertEquals(30.0, root.level.integral(), 1e-12);
        assertEquals(4.0, root.level.max());
        // the plain samples 0..10: mean 5, population variance 10
        assertEquals(5.0, root.samples.mean(), 1e-12);
        assertEquals(10.0, root.samples.variance(), 1e-12);
        assertEquals(55.0, root.samples.integral(), 1e-12);
        // The confidence half-width is 1.96 times the standard deviation over the square root of
        // the count.
        assertEquals(1.96 * Math.sqrt(10) / Math.sqrt(11), root.samples.meanConfidence(), 1e-12);

        // 0..7 fall into four intervals of width 2, 8..10 at or above the range
        HistogramSimpleData h = root.histogram;
        // Width (8 - 0) / 4 = 2; interval 1 holds 2 and 3, samples 8, 9 and 10 lie above the
        // range, and 0..7 fill intervals 0 to 3.
        assertEquals(2.0, h.getIntervalWidth());
        assertEquals(2.0 / 11, h.getPDF(1), 1e-12);
        assertEquals(3.0 / 11, h.getPDFOutsideHigh(), 1e-12);
        assertEquals(8.0 / 11, h.getCDF(3), 1e-12);
        assertEquals(5.0, h.mean(), 1e-12);
        // (x, 2x) for x = 0..10: 0..4 in the low cell, 5..10 in the high one
        assertEquals(11, root.histogram2D.count());
        // x = 0..4 gives y = 0..8, which falls in cell (0, 0); x = 5..10 gives y = 10..20, which
        // falls in cell (1, 1), and cell (0, 1) stays empty.
        assertEquals(5.0 / 11, root.histogram2D.getPDF(0, 0), 1e-12);
        assertEquals(0.0, root.histogram2D.getPDF(0, 1));
        assertEquals(6.0 / 11, root.histogram2D.getPDF(1, 1), 1e-12);
    }

    @Test
    void dataSetRulesAndErrors() {
        DataSet ds = new DataSet(3);
        // With duplicate y refused, a point whose y equals the newest point's y moves that point
        // to the new x.
        ds.allowDuplicateY(false);
        ds.add(1, 5);
        ds.add(2, 5); // same y: the newest point moves instead of a new one
        assertEquals(1, ds.size());
        assertEquals(2.0, ds.getX(0));
        assertThrows(RuntimeException.class, () -> ds.add(1, Double.NaN));
        // without an updater there is no x value
        assertThrows(UnsupportedOperationException.class, () -> ds.add(3));
        // A capacity of 0 is refused.
        assertThrows(RuntimeException.class, () -> new DataSet(0));
        // shrinking keeps the newest points
        ds.allowDuplicateY(true);
        ds.add(3, 6);
        ds.add(4, 7);
        // The set holds (2, 5), (3, 6) and (4, 7); shrinking to 2 drops (2, 5).
        ds.setCapacity(2);
        assertEquals(3.0, ds.getXMin());
        assertEquals(7.0, ds.getYMax());
        StatisticsContinuous s = new StatisticsContinuous();
        s.add(1, 5);
        assertThrows(RuntimeException.class, () -> s.add(2, 4)); // time goes back
        // With a single value no spread can be estimated, so the confidence is infinite.
        assertEquals(Double.POSITIVE_INFINITY, s.meanConfidence());
        // A histogram range with equal ends is refused.
        assertThrows(RuntimeException.class, () -> new HistogramSimpleData(4, 1, 1, false));
    }

    /**
     * Creates a 450 by 200 plot with the given x scale and an automatic y scale; the data, titles
     * and appearances may be null, and data sets are then added later.
     */
    static Plot plot(Agent owner, ScaleType xScale, double minX, double maxX, List<DataSet> data, List<String> titles,
                     List<Chart2DPlot.Appearance> appearances) {
        return new Plot(owner, true, 0, 0, 450, 200, Color.white, Color.black, 10, 10, 10, 10, Color.black, Color.black,
                Color.gray, 10, Chart.SOUTH, xScale, minX, maxX, ScaleType.SCALE_AUTO, 0, 0, Chart.GRID_DEFAULT,
                Chart.GRID_DEFAULT, Color.lightGray, Color.gray, data, titles, appearances);
    }

    /**
     * Returns the value posted under name, or null when it was not posted.
     */
    static String attribute(List<String> names, List<String> values, String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    @Test
    void plotAndStackChartSendTheirData() {
        // Stop time 4 gives 5 samples, exactly the data set's capacity, so every point is posted.
        Root root = run(4);
        Plot plot = plot(root, ScaleType.SCALE_AUTO, 0, 0, null, null, null);
        plot.addDataSet(root.history, "history");
        plot.refresh();
        List<String> names = new ArrayList<>(), values = new ArrayList<>();
        plot.postSVGShapeSpecificAttributes(names, values, true);
        assertEquals("0#0#0#0:0|1:2|2:4|3:6|4:8|", attribute(names, values, "data"));
        assertTrue(values.stream().anyMatch(v -> v != null && v.contains("history")));
        // The second data set is added filled, as getAppearance(1) then shows.
        plot.addDataSet(new DataSet(2), "area", Color.red, true, true, Chart2D.INTERPOLATION_LINEAR, 2, Chart2D.POINT_NONE);
        assertTrue(plot.getAppearance(1).filled);
        BufferedImage image = new BufferedImage(450, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        plot.paintChart(g, 450, 200);
        g.dispose();
        // A fixed scale whose ends are equal is refused.
        assertThrows(RuntimeException.class, () -> plot.setFixedHorizontalScale(5, 5));

        DataItem a = new DataItem(), b = new DataItem();
        a.setValue(1);
        b.setValue(3);
        StackChart stack = new StackChart(root, true, 0, 0, 100, 200, Color.white, Color.black, 5, 5, 5, 5,
                Color.black, Color.black, Color.gray, 10, Chart.NORTH, Chart.NORTH, ScaleType.SCALE_AUTO, 0, 0.5,
                Chart.GRID_DEFAULT, Color.lightGray, Color.gray, new ArrayList<>(List.of(a, b)),
                new ArrayList<>(List.of("a", "b")), new ArrayList<>(List.of(Color.red, Color.blue)));
        stack.refresh();
        // The items hold 1 and 3, so the total is 4 and b's share is 3 / 4.
        assertEquals(4.0, stack.totalValue);
        assertEquals(0.75, stack.fractions.get(1));
        assertThrows(RuntimeException.class, () -> stack.setFixedScale(-1));
        assertThrows(RuntimeException.class, () -> a.setValue(Double.POSITIVE_INFINITY));

        // a stack chart given no colors sends and draws its items without one
        StackChart plain = new StackChart(root, true, 0, 0, 100, 200, Color.white, Color.black, 5, 5, 5, 5,
                Color.black, Color.black, Color.gray, 10, Chart.NORTH, Chart.NORTH, ScaleType.SCALE_AUTO, 0, 0.5,
                Chart.GRID_DEFAULT, Color.lightGray, Color.gray, new ArrayList<>(List.of(b)), new ArrayList<>(List.of("b")), null);
        names.clear();
        values.clear();
        plain.postSVGShapeSpecificAttributes(names, values, true);
        assertEquals("none\nb\n", attribute(names, values, "item"));
        // Painting after a color is set checks that a chart created without colors accepts one
        // later.
        plain.setColor(0, Color.green);
        g = image.createGraphics();
        plain.paintChart(g, 100, 200);
        g.dispose();
    }

    @Test
    void axesChooseTicks() {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        Axis axis = new Axis(Chart.EAST, false, false, Chart.GRID_DEFAULT, font, Color.gray, Color.lightGray, true);
        axis.setSize(450, 100);
        axis.setRange(3, 40);
        // 10 labels fit in 450 px, so the step is 5 and the ticks enclose the range
        assertEquals(0.0, axis.getMin());
        assertEquals(40.0, axis.getMax());
        axis.setRange(1, Double.NaN); // an invalid range resets the axis
        assertEquals(-1.0, axis.getMin());

        DateAxis dates = new DateAxis(null, Chart.GRID_DEFAULT, font, Color.gray, Color.lightGray, false, "dd.MM");
        dates.setSize(600, 50);
        // With one model time unit per hour and the origin at 06:00 on January 1, the next
        // midnight is model time 18.
        dates.setOrigin(Utilities.toDate(2024, Calendar.JANUARY, 1, 6, 0, 0), DateAxis.MILLIS_PER_HOUR);
        dates.setRange(0, 24 * 10);
        // day ticks from midnight on January 2 (model time 18) to midnight on January 11 (234)
        assertEquals(18.0, dates.tickMin, 1e-9);
        assertEquals(234.0, dates.tickMax, 1e-9);
        BufferedImage image = new BufferedImage(600, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        dates.paint(g);
        g.dispose();
    }
}
