/*
 * Stand-in for the OptQuest optimizer (package com.opttek.optquest), which Maven Central does not
 * serve: only the members the engine calls, written from its callers in OptQuestOptimization and
 * optimization/optquest.
 */
package com.opttek.optquest;

/** The objective: minimized or maximized; with replications, the confidence it asks for. */
public class COptQuestObjective {
    private boolean minimize = true;
    private int confidenceLevel;
    private double confidenceHalfWidth;

    public boolean IsMinimize() {
        return minimize;
    }

    public void SetMinimize() {
        minimize = true;
    }

    public void SetMaximize() {
        minimize = false;
    }

    /**
     * Replications of an iteration stop once the confidence interval of the mean objective, at
     * the given level in percent, is no wider than the given half width on either side.
     */
    public void SetReplicationConfidence(int level, double halfWidth) {
        this.confidenceLevel = level;
        this.confidenceHalfWidth = halfWidth;
    }

    /** Whether the objective values seen so far are known precisely enough. */
    boolean isConfident(double[] values, int count) {
        if (confidenceLevel <= 0 || count < 2) {
            return false;
        }
        double mean = 0;
        for (int i = 0; i < count; i++) {
            mean += values[i];
        }
        mean /= count;
        double variance = 0;
        for (int i = 0; i < count; i++) {
            variance += (values[i] - mean) * (values[i] - mean);
        }
        variance /= count - 1;
        return normalQuantile(0.5 + confidenceLevel / 200.0) * Math.sqrt(variance / count) <= confidenceHalfWidth;
    }

    /** The standard normal quantile, by bisection on the distribution function. */
    private static double normalQuantile(double p) {
        double lo = -10, hi = 10;
        for (int i = 0; i < 100; i++) {
            double mid = (lo + hi) / 2;
            if (normalCdf(mid) < p) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) / 2;
    }

    private static double normalCdf(double x) {
        // Simpson's rule over the density from 0 to |x|
        int n = 200;
        double h = Math.abs(x) / n, sum = 0;
        for (int i = 0; i <= n; i++) {
            double t = i * h;
            sum += (i == 0 || i == n ? 1 : (i % 2 == 1 ? 4 : 2)) * Math.exp(-t * t / 2);
        }
        double half = sum * h / 3 / Math.sqrt(2 * Math.PI);
        return x >= 0 ? 0.5 + half : 0.5 - half;
    }
}
