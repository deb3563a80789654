/*
 * Picks one enum option at random, with probability proportional to its weight. The constructor
 * checks that there are at least two options, one weight per option, no repeated option and no
 * negative weight. It then stores each option's starting sum in cumulative and requires a positive
 * total. get(Random) draws a number between 0 and total and binary-searches cumulative for the
 * option whose span contains it. The no-argument get takes its generator from resolveRandom.
 */
package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Random;

/**
 * Represents custom distribution defined in MireMex model.
 * <p>
 * The custom distribution chooses one of the given enum options with
 * probability proportional to its weight.
 * <p>
 * Example:
 * <pre>
 * {@code
 *     enum Color {
 *         RED, ORANGE, YELLOW, GREEN, BLUE, INDIGO, VIOLET
 *     };
 *     double[] weights = new double[] {1., 2., 3., 4., 5., 6., 7.};
 *     CustomDistributionOfOptions<Color> dist = new CustomDistributionOfOptions<>(Color.values(), weights, new Random());
 *     Color color = dist.get();
 * }
 * </pre>
 *
 */

public class CustomDistributionOfOptions<E extends Enum<E>> implements Serializable {
	private static final long serialVersionUID = 8227797836954643838L;

	private Random random;
	@MireMexCustomSerialization
	private transient Utilities utilities;

	// options with their weights
	private final E[] options;
	private final double[] weights;
	/**
	 * cumulative[i] is the sum of the weights before option i, so cumulative[0] is 0; weights
	 * {1,2,3} give {0,1,3} and a total of 6.
	 */
	private final double[] cumulative;
	private final double total;

	public CustomDistributionOfOptions(E[] options, double[] weights, Random r) {
		this(options, weights);
		this.random = r;
	}

	/**
	 * When utilities is set, resolveRandom uses its default generator instead of the random field.
	 */
	public CustomDistributionOfOptions(E[] options, double[] weights, Utilities u) {
		this(options, weights);
		this.utilities = u;
	}

	public CustomDistributionOfOptions(E[] options, double[] weights) {
		this.options = options;
		this.weights = weights;
		if (options.length != weights.length) {
			throw EngineUtilities.presentableError(utilities, Messages.LENGTHS_DIFFER);
		}

		if (options.length <= 1) {
			throw EngineUtilities.presentableError(utilities, Messages.TOO_FEW_POINTS);
		}

		// we should check for uniqueness
		{
			// EnumSet.add returns false for an option already present, which is how repeats are
			// caught.
			EnumSet<E> optionsSet = EnumSet.of(options[0]); 
			for (int i = 1; i < options.length; i++) {
				if (!optionsSet.add(options[i])) {
					throw EngineUtilities.formatRuntimeError(Messages.DUPLICATE_VALUE, 
							new Object[] {options[i]});
				}
			}
			
			// Zero weights are accepted; only the total has to be positive.
			for (int i = 0; i < weights.length; i++) {
				if (weights[i] < 0) {
					throw EngineUtilities.formatRuntimeError(Messages.NEGATIVE_VALUE, 
							new Object[] {(weights[i])});
				}
			}
		}

		double s = 0;
		cumulative = new double[options.length];
		for (int i = 0; i < weights.length; i++) {
			cumulative[i] = s;
			s += weights[i];
		}

		// Reached when every weight is zero, as in {0,0}, which gives s = 0.
		if (s <= 0) {
			throw EngineUtilities.presentableError(utilities, Messages.ZERO_TOTAL);
		}
		total = s;
	}

	public E get(Random r) {
		double x = Utilities.uniform(0, total, r);

		int a = 0;
		int b = cumulative.length - 1;

		// binary search
		while ((b - a) > 1) {
			int m = (a + b) / 2;
			if (x < cumulative[m]) {
				b = m;
			} else {
				a = m;
			}
		}

		// A tie goes to b, whose span starts at cumulative[b]. With cumulative {0,1,3} and x = 2,
		// m = 1 sets a = 1. Since 3 <= 2 is false, options[1] is returned, the option of weight 2
		// that covers 1 to 3.
		if (cumulative[b] <= x) {
			return options[b];
		} else {
			return options[a];
		}
	}

	/**
	 * Returns random value from this custom distribution.
	 * Throws if no random generator is available.
	 */
	public E get() {
		if (resolveRandom() == null) {
			throw EngineUtilities.presentableError(utilities, Messages.NO_RANDOM_GENERATOR);
		}

		return get(resolveRandom());
	}

	String describe() {
		final StringBuilder sb = new StringBuilder();
		appendDescription(sb);
		return sb.toString();
	}

	private void appendDescription(final StringBuilder sb) {
		if (cumulative == null) {
			sb.append(Messages.DESCRIPTION_DATA_SET);
			// getSimpleName gives the enum type's short name, taken from its first option.
			sb.append(Messages.DESCRIPTION_DISCRETE).append(": ").append(options[0].getDeclaringClass().getSimpleName());
		} 
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(Messages.TO_STRING_TITLE).append(EngineUtilities.LINE_SEPARATOR);
		appendDescription(sb);
		sb.append(EngineUtilities.LINE_SEPARATOR);
		sb.append(Messages.RANDOM_LABEL).append(resolveRandom() == null ? Messages.RANDOM_NOT_SET : Messages.RANDOM_SET);
		sb.append(EngineUtilities.LINE_SEPARATOR);
		sb.append(options.length);
		if (weights != null) {
			sb.append(Messages.TABLE_HEADER).append(EngineUtilities.LINE_SEPARATOR);
			for (int i = 0; i < options.length; i++) {
				sb.append(options[i]).append('\t').append(Utilities.format(weights[i])).append(EngineUtilities.LINE_SEPARATOR);
			}
		} else {
			sb.append(Messages.VALUES_HEADER).append(EngineUtilities.LINE_SEPARATOR);
			// Prints at most 100 options and ends with "..." when there are more.
			int count = Math.min(100, options.length);
			for (int i = 0; i < count; i++) {
				sb.append(options[i]).append(EngineUtilities.LINE_SEPARATOR);
			}
			if (options.length > 100) {
				sb.append("...").append(EngineUtilities.LINE_SEPARATOR);
			}
		}
		return sb.toString();
	}

	private Random resolveRandom() {
		return utilities != null ? utilities.getDefaultRandomGenerator() : random;
	}
}
