package com.miremex.engine;

/**
 * Thrown when drawing from a (truncated) probability distribution keeps failing, e.g. because
 * the accepted window has almost no probability.
 */
public class ProbabilityDistributionInfiniteLoopException extends RuntimeException {

    private static final long serialVersionUID = -1938476616206317428L;

    public ProbabilityDistributionInfiniteLoopException(String message) {
        super(message);
    }
}
