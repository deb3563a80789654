package com.miremex.engine;

/**
 * Thrown when a probability distribution is given arguments outside its domain.
 */
public class ProbabilityDistributionIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 2898516236106374839L;

    public ProbabilityDistributionIllegalArgumentException(String message) {
        super(message);
    }
}
