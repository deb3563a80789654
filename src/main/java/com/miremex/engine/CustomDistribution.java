package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

/**
 * Represents custom distribution defined in MireMex model.
 * <p>
 * The custom distribution can be considered both as probability distribution function of continuous random variable and
 * as multiset of values.
 * <p>
 * As a probability distribution function it is given by a table of arguments and non-negative values; between
 * the arguments the density is either absent, constant or linearly interpolated.
 * <p>
 * As a multiset of values it is given by an array of observed values that are sorted and sampled from.
 * <p>
 * Example:
 * <pre>
 * {@code
 *    double[] arguments = new double[] {1., 2., 3.};
 *    double[] values = new double[] {1., 4., 5.};
 *    CustomDistribution dist = new CustomDistribution(arguments, values, new Random());
 *    double x = dist.get();
 * }
 * </pre>
 *
 */

public class CustomDistribution implements Serializable {

    /**
     * Changing this value stops instances serialized with the old value from being read back.
     */
    private static final long serialVersionUID = 370375483283313803L;

    /**
     * Specifies that probability density function values at all points in interval are 0.
     */
    public static final InterpolationType INTERPOLATION_NONE =
      InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_NONE;
    /**
     * Specifies that probability density function values at all points in interval are constant and equal to
     * left boundary value.
     */
    public static final InterpolationType INTERPOLATION_STEP =
      InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP;
    /**
     * Specifies that probability density function values at all points in interval are linearly interpolated from
     * left and right boundary values.
     */
    public static final InterpolationType INTERPOLATION_LINEAR =
      InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR;

    public enum InterpolationType {
        CUSTOM_DISTRIBUTION_INTERPOLATION_NONE, // probability density function values at all points in interval are 0.
        CUSTOM_DISTRIBUTION_INTERPOLATION_STEP, // probability density function values at all points in interval are constant and equal to left boundary value
        CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR // probability density function values at all points in interval are linearly interpolated from left and right boundary values
    }

    // whether values from multiset are integers and can be floored
    private boolean integerValued = false;

    /**
     * Only consulted when utilities is null; see resolveRandom.
     */
    private Random random;
    @MireMexCustomSerialization
    private transient Utilities utilities;
    
    // a graph of a piecewise function
    private final InterpolationType interpolation;
    private final double[] arguments;
    private final double[] values;
    /**
     * For tables, cumulative[i] is the mass before point i in NONE mode, or the area up to
     * arguments[i] in STEP and LINEAR mode. It is null for data sets built from observed values.
     */
    private final double[] cumulative;
    private final double total;

    /**
     * The int table constructors pad or cut values to the length of arguments, so a length
     * mismatch never reaches LENGTHS_DIFFER. Their samples are floored to integers.
     */
    public CustomDistribution(int[] arguments, int[] values, Random r) {
        this(toDoubles(arguments), castIntsToLengthOf(values, arguments), r);
        integerValued = true;
    }
    
    public CustomDistribution(int[] arguments, int[] values, Utilities u) {
        this(toDoubles(arguments), castIntsToLengthOf(values, arguments), u);
        integerValued = true;
    }
    
    public CustomDistribution(int[] arguments, int[] values) {
        // Delegates to the (int[], double[]) constructor, which already sets integerValued.
        this(arguments, castIntsToLengthOf(values, arguments));
        integerValued = true;
    }
    
    public CustomDistribution(int[] arguments, double[] values, Random r) {
        this(toDoubles(arguments), castDoublesToLengthOf(values, arguments), r);
        integerValued = true;
    }
    
    public CustomDistribution(int[] arguments, double[] values, Utilities u) {
        this(toDoubles(arguments), castDoublesToLengthOf(values, arguments), u);
        integerValued = true;
    }
    
    public CustomDistribution(int[] arguments, double[] values) {
        this(toDoubles(arguments), castDoublesToLengthOf(values, arguments));
        integerValued = true;
    }
    
	private static double[] toDoubles(int[] v) {
		double[] res = new double[v.length];
		for (int i=0; i<v.length; ++i) {
			res[i] = v[i];
		}
		return res;
	}
	
	/**
	 * The result always has arguments.length entries: missing ones stay 0 and extra ones are
	 * dropped. For example, {3, 4} against three arguments gives {3, 4, 0}.
	 */
	private static double[] castIntsToLengthOf(int[] v, int[] arguments) {
		double[] res = new double[arguments.length];
		int len = Math.min(v.length, arguments.length);
		for (int i=0; i<len; ++i) {
			res[i] = v[i];
		}
		return res;
	}
	
	/**
	 * Same padding and cutting rule as castIntsToLengthOf, against double arguments.
	 */
	private static double[] castIntsToShape(int[] v, double[] arguments) {
		double[] res = new double[arguments.length];
		int len = Math.min(v.length, arguments.length);
		for (int i=0; i<len; ++i) {
			res[i] = v[i];
		}
		return res;
	}
	
	/**
	 * Same padding and cutting rule, for double values against int arguments.
	 */
	private static double[] castDoublesToLengthOf(double[] v, int[] arguments) {
		double[] res = new double[arguments.length];
		int len = Math.min(v.length, arguments.length);
		for (int i=0; i<len; ++i) {
			res[i] = v[i];
		}
		return res;
	}
    
	/**
	 * Returns v itself when the lengths match, so the caller's array is then sorted in place.
	 * Otherwise it returns a zero-padded or cut copy.
	 */
	private static double[] matchLength(double[] v, double[] arguments) {
		return v.length == arguments.length ? v : Arrays.copyOf(v, arguments.length);
	}
    
    /**
     * Double arguments with int values leave integerValued false, so samples are not floored.
     */
    public CustomDistribution(double[] arguments, int[] values, Random r) {
        this(arguments, values);
        this.random = r;
    }
    
    public CustomDistribution(double[] arguments, int[] values, Utilities u) {
        this(arguments, values);
        this.utilities = u;
    }

    public CustomDistribution(double[] arguments, int[] values) {
        this(arguments, castIntsToShape(values, arguments), InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP);
    }
    
    public CustomDistribution(double[] arguments, double[] values, Random r) {
        this(arguments, values);
        this.random = r;
    }
    
    public CustomDistribution(double[] arguments, double[] values, Utilities u) {
        this(arguments, values);
        this.utilities = u;
    }
    
    public CustomDistribution(double[] arguments, double[] values) {
        this(arguments, matchLength(values, arguments), InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP);
    }
    
    /**
     * Both arrays are kept by reference and reordered in place. Delegating constructors assign
     * random or utilities only after this body finishes.
     */
    public CustomDistribution(double[] arguments, double[] values, InterpolationType interpolation) {

        this.arguments = arguments;
        this.values = values;
        this.interpolation = interpolation;

        if (arguments.length != values.length) {
            throw EngineUtilities.presentableError(utilities, Messages.LENGTHS_DIFFER);
        }

        // Every piece spans two neighbouring arguments, so one point gives no interval.
        if (arguments.length <= 1) {
            throw EngineUtilities.presentableError(utilities, Messages.TOO_FEW_POINTS);
        }

        // we should make arguments be increasing and take order of values be the same
        {
            // Bubble sort that swaps values in the same step, so each value stays paired with its
            // argument.
            int i;
            boolean flag;
            do {
                flag = false;
                for (i = 0; i < arguments.length - 1; i++) {
                    if (arguments[i + 1] < arguments[i]) {
                        double t = arguments[i];
                        arguments[i] = arguments[i + 1];
                        arguments[i + 1] = t;

                        t = values[i];
                        values[i] = values[i + 1];
                        values[i + 1] = t;
                        flag = true;
                    }
                }
            } while (flag);

            // Equal arguments are adjacent after sorting, so one pass finds them. Such a pair
            // would make a zero-width piece.
            for (i = 0; i < arguments.length - 1; i++) {
                if (arguments[i] == arguments[i + 1]) {
                    throw new RuntimeException(SharedUtils.formatSafe(Messages.DUPLICATE_VALUE, arguments[i]));
                }
            }
            // In STEP mode the last value bounds no piece, so it is not checked.
            int checked = interpolation == InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP ? values.length - 1 : values.length;
            for (i = 0; i < checked; i++) {
                if (values[i] < 0) {
                    throw new RuntimeException(SharedUtils.formatSafe(Messages.NEGATIVE_VALUE, values[i]));
                }
            }
        }

        double s = 0;
        cumulative = new double[arguments.length];
        // compute area of each piece and full area under the graph of a function
        switch (interpolation) {
            case CUSTOM_DISTRIBUTION_INTERPOLATION_NONE:
                for (int i = 0; i < values.length; i++) {
                    cumulative[i] = s;
                    s += values[i];
                }
                break;
            case CUSTOM_DISTRIBUTION_INTERPOLATION_STEP:
                for (int i = 1; i < arguments.length; i++) {
                    s += (arguments[i]-arguments[i-1])*values[i-1];
                    cumulative[i] = s;
                }
                break;
            case CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR:
                for (int i = 1; i < arguments.length; i++) {
                    s += (arguments[i]-arguments[i-1])*(values[i]+values[i-1])/2;
                    cumulative[i] = s;
                }
                break;
            default:
                throw new RuntimeException(SharedUtils.formatSafe(Messages.UNKNOWN_INTERPOLATION, interpolation));
        }

        // A zero total, from all-zero values or zero area, leaves nothing to sample.
        if (s <= 0) {
            throw EngineUtilities.presentableError(utilities, Messages.ZERO_TOTAL);
        }
        total = s;
    }

    public CustomDistribution(TableFunction f) {
        this(f.getArguments(), f.getValues(), toInterpolationType(f.getInterpolationType()));
    }
    
    public CustomDistribution(double[] arguments, double[] values, InterpolationType interpolation, Random r) {
        this(arguments, values, interpolation);
        this.random = r;
    }

    public CustomDistribution(double[] arguments, double[] values, InterpolationType interpolation, Utilities u) {
        this(arguments, values, interpolation);
        this.utilities = u;
    }
    
    public CustomDistribution(TableFunction f, Random r) {
        this(f);
        this.random = r;
    }
    
    /**
     * Constructs a custom distribution from a set of observed values;
     * samples are interpolated between the sorted values.
     *
     * @param arguments - observed values, sorted in place.
     */
    public CustomDistribution(double[] arguments) {
        if (arguments == null || arguments.length == 0) {
            throw EngineUtilities.presentableError(utilities, Messages.NO_DATA);
        }

        // sort arguments
        Arrays.sort(arguments);
        this.arguments = arguments;
        // total is the largest index, so a uniform position x in [0, n-1] maps onto the sorted
        // values.
        total = arguments.length - 1;
        values = null;
        cumulative = null;
        // STEP here marks a continuous data set; get interpolates between sorted values.
        interpolation = InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP;
    }
    
    public CustomDistribution(double[] arguments, Utilities u) {
        this(arguments);
        this.utilities = u;
    }
    
    public CustomDistribution(double[] arguments, Random r) {
        this(arguments);
        this.random = r;
    }

    /**
     * Constructs a custom distribution from a set of observed values;
     * each of them is returned with equal probability.
     *
     * @param arguments - observed values, sorted in place.
     */
    public CustomDistribution(int[] arguments) {
        if (arguments == null || arguments.length == 0) {
            throw EngineUtilities.presentableError(utilities, Messages.NO_DATA);
        }

        // sort arguments
        Arrays.sort(arguments);
        this.arguments = new double[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            this.arguments[i] = arguments[i];
        }

        // get does not use total in this mode; it picks an index uniformly instead.
        total = arguments.length;
        values = null;
        cumulative = null;
        // NONE here marks a discrete data set: every entry is equally likely, so repeated values
        // come out proportionally more often.
        interpolation = InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_NONE;
    }
    
    public CustomDistribution(int[] arguments, Random r) {
        this(arguments);
        this.random = r;
    }
    
    public CustomDistribution(int[] arguments, Utilities u) {
        this(arguments);
        this.utilities = u;
    }

    /**
     * utilities takes precedence over random when it is set.
     */
    private Random resolveRandom() {
        return utilities != null ? utilities.getDefaultRandomGenerator() : random;
    }

    /**
     * Floors rather than truncating, so -1.5 gives -2.
     */
    public int getInt(Random r) {
        return (int)Math.floor(get(r));
    }
    
    public double get(Random r) {
        if (cumulative == null) {
            if (interpolation == InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP) {
                double x = Utilities.uniform(0, total, r);
                int i = (int)Math.ceil(x);
                int j = i;
                j++;
                // Advances j past every entry equal to arguments[i], then steps back to the last
                // entry of that run.
                while (j < arguments.length && arguments[j] == arguments[i]) {
                    ++j;
                }
                --j;
                i--;
                // Moves i back to the last entry with a different value, so interpolation runs
                // from the previous distinct value to the end of the run.
                while (i >= 0 && arguments[i] == arguments[j])
                    --i;
                // Reached when the run starts at index 0, for example when x is 0.
                if (i < 0) {
                    return arguments[0];
                } else if (j == i) {
                    return arguments[j];
                } else {
                    // Data {1,2,2,5} and x = 1.5 give i = 0 and j = 2, so the result is 1 +
                    // 1*1.5/2 = 1.75.
                    double res = arguments[i] + (arguments[j] - arguments[i])*(x - i)/(j - i);
                    if (integerValued) {
                        res = Math.floor(res);
                    }
                    return res;
                }
            } else {
                int i = Utilities.uniform_discr(0, arguments.length - 1, r);
                return arguments[i];
            }
        } else {
            double x = Utilities.uniform(0, total, r);

            int a = 0;
            int b = cumulative.length - 1;

            // binary search
            while ((b - a) > 1) {
                int m = (a + b)/2;
                if (x < cumulative[m]) {
                    b = m;
                } else {
                    a = m;
                }
            }

            if (interpolation == InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_NONE) {
                // Handles x at or beyond the start of the last entry's share. With cumulative
                // {0,1,5}, x = 7 returns arguments[2] and x = 3 returns arguments[1].
                if (cumulative[b] <= x) {
                    return arguments[b];
                } else {
                    return arguments[a];
                }
            } else {
                double t;

                // A zero-area piece, such as a zero value in STEP mode, collapses to its left
                // argument.
                if (cumulative[a] == cumulative[b]) {
                    return arguments[a];
                } else {
                    if (interpolation == InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP) {
                        // Constant density over the piece means a uniform point inside it.
                        t = Utilities.uniform(r)*(arguments[b] - arguments[a]) + arguments[a];
                        if (integerValued) {
                            t = Math.floor(t);
                        }
                        return t;
                    } else {
                        double v1 = values[a];
                        double v2 = values[b];
                        // Dividing by the mean makes the density on [0,1] integrate to 1. norm is
                        // positive because the piece has nonzero area.
                        double norm = (v1 + v2)/2;
                        t = sampleSlope(r, v1/norm, v2/norm);
                        t = t*(arguments[b] - arguments[a]) + arguments[a];
                        if (integerValued) {
                            t = Math.floor(t);
                        }
                        return t;
                    }
                }
            }
        }
    }

    /**
     * Returns random value from this custom distribution.
     * Throws if no random generator is available.
     */
    public double get() {
        if (resolveRandom() == null) {
            throw EngineUtilities.presentableError(utilities, Messages.NO_RANDOM_GENERATOR);
        }

        return get(resolveRandom());
    }

    /**
     * Returns random integer value from this custom distribution.
     * Throws if no random generator is available.
     */
    public int getInt() {
        if (resolveRandom() == null) {
            throw EngineUtilities.presentableError(utilities, Messages.NO_RANDOM_GENERATOR);
        }

        return getInt(resolveRandom());
    }

	/**
	 * Returns a random value generated according to transformation and this
	 * distribution
	 * <p>
	 * Transformation: {@code multiplier*X + offset}, where {@code X} is a
	 * random variable with this distribution
	 * <p>
	 * The result is guaranteed to lie in the interval
	 * {@code [minValue, maxValue]}: values outside it are discarded and
	 * sampled again.
	 * <p>
	 * Example:
	 * 
	 * <pre>{@code
	 *      double[] data = new double[] {
	 *          ...
	 *      };
	 *  
	 *      Random r = new Random();
	 *  
	 *      CustomDistribution d = new CustomDistribution(data, r);
	 *  
	 *      double minValue = 3;
	 *      double maxValue = 9;
	 *      double multiplier = 1.3;
	 *      double offset = -1.6;
	 *      double x = d.get(minValue, maxValue, multiplier, offset);
	 *  }</pre>
	 * 
	 * <p>
	 * If minValue > maxValue then the two bounds are swapped.
	 * </p>
	 * 
	 * @param minValue
	 *            - minimal value for the sample
	 * @param maxValue
	 *            - maximum value for the sample
	 * @param multiplier
	 *            - multiplier ('m' in transformation)
	 * @param offset
	 *            - offset ('b' in transformation)
	 * @param r
	 *            - random generator
	 * @return random value from this distribution modified by linear
	 *         transformation and lying within the given bounds
	 */
	public double get(double minValue, double maxValue, double multiplier, double offset, Random r) {
		// Swapped bounds are accepted; equal bounds return that value without drawing.
		if (minValue > maxValue) {
			double tmp = maxValue;
			maxValue = minValue;
			minValue = tmp;
		} else if (minValue == maxValue) {
			return minValue;
		}

		// With a zero multiplier every draw equals offset, so an offset outside the bounds could
		// never be accepted.
		if (multiplier == 0.0 && (offset < minValue || offset > maxValue)) {
			throw new RuntimeException(Messages.BOUNDS_UNREACHABLE);
		}

		double y;
		// Rejection sampling: the expected number of draws grows as the share of the transformed
		// distribution inside the bounds shrinks.
		do {
			y = get(r) * multiplier + offset;
		} while (y < minValue || y > maxValue);

		return y;
	}

	/**
	 * Same as
	 * {@link #get(double, double, double, double, java.util.Random) shifted}
	 * method with resolved random generator.
	 * Throws if no random generator is available.
	 */
	public double get(double minValue, double maxValue, double multiplier, double offset) {
		if (resolveRandom() == null) {
			throw EngineUtilities.presentableError(utilities, Messages.NO_RANDOM_GENERATOR);
		}

		return get(minValue, maxValue, multiplier, offset, resolveRandom());
	}

    String describe() {
        final StringBuilder sb = new StringBuilder();
        appendDescription(sb);
        return sb.toString();
    }

    private void appendDescription(final StringBuilder sb) {
        if (cumulative == null) {
            sb.append(Messages.DESCRIPTION_DATA_SET);
            // For data sets, the interpolation field only tells a continuous (double[]) source
            // from a discrete (int[]) one.
            sb.append(interpolation == InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP ?
                    Messages.DESCRIPTION_CONTINUOUS :
                    Messages.DESCRIPTION_DISCRETE);
        } else {
            sb.append(Messages.DESCRIPTION_TABLE);
            switch (interpolation) {
                case CUSTOM_DISTRIBUTION_INTERPOLATION_NONE:
                    sb.append(Messages.DESCRIPTION_NONE);
                    break;
                case CUSTOM_DISTRIBUTION_INTERPOLATION_STEP:
                    sb.append(Messages.DESCRIPTION_STEP);
                    break;
                case CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR:
                    sb.append(Messages.DESCRIPTION_LINEAR);
                    break;
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(Messages.TO_STRING_TITLE).append(EngineUtilities.LINE_SEPARATOR);
        appendDescription(sb);
        sb.append(EngineUtilities.LINE_SEPARATOR);
        sb.append(Messages.RANDOM_LABEL).append(resolveRandom() == null ? Messages.RANDOM_NOT_SET : Messages.RANDOM_SET);
        sb.append(EngineUtilities.LINE_SEPARATOR);
        sb.append(arguments.length);
        if (values != null) {
            sb.append(Messages.TABLE_HEADER).append(EngineUtilities.LINE_SEPARATOR);
            for (int i = 0; i < arguments.length; i++) {
                sb.append(Utilities.format(arguments[i])).append('\t').append(Utilities.format(values[i])).append(EngineUtilities.LINE_SEPARATOR);
            }
        } else {
            sb.append(Messages.VALUES_HEADER).append(EngineUtilities.LINE_SEPARATOR);
            // Data sets can be large, so only the first 100 values are listed.
            int count = Math.min(100, arguments.length);
            for (int i = 0; i < count; i++) {
                sb.append(Utilities.format(arguments[i])).append(EngineUtilities.LINE_SEPARATOR);
            }
            if (arguments.length > 100) {
                sb.append("...").append(EngineUtilities.LINE_SEPARATOR);
            }
        }
        return sb.toString();
    }

    // samples a fraction of an interval whose density goes linearly from v1 to v2
    private double sampleSlope(Random r, double v1, double v2) {
        if (v1 == v2)
            return Utilities.uniform(r);
        return (Math.sqrt(v1*v1 + 2*(v2 - v1)*Utilities.uniform(r)) - v1) / (v2 - v1);
    }

    /**
     * Maps TableFunction modes one-to-one onto this class's modes.
     */
    private static InterpolationType toInterpolationType(final TableFunction.InterpolationType type) {
        switch (type) {
            case INTERPOLATION_NONE:
                return InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_NONE;
            case INTERPOLATION_STEP:
                return InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_STEP;
            case INTERPOLATION_LINEAR:
                return InterpolationType.CUSTOM_DISTRIBUTION_INTERPOLATION_LINEAR;
            default:
                throw new RuntimeException(SharedUtils.formatSafe(Messages.UNKNOWN_TABLE_INTERPOLATION, type));
        }
    }
}
