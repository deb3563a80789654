package com.miremex.engine;

import com.miremex.engine.internal.EngineUtilities;
import com.miremex.engine.internal.Messages;
import com.miremex.engine.internal.presentation.SharedUtils;
import com.miremex.engine.internal.math.PolynomialFit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * One-dimensional lookup table, defined by ordered arguments, corresponding
 * values and interpolation type. Any function values can be calculated using
 * following interpolation methods (interpolation types): none, step, linear,
 * spline, approximation by polynomial.
 * 
 */
public class TableFunction implements Serializable
{

    public enum InterpolationType
    {
        INTERPOLATION_NONE,
        INTERPOLATION_STEP,
        INTERPOLATION_LINEAR,
        INTERPOLATION_SPLINE,
        INTERPOLATION_APPROXIMATION
    }

    // serializable
    private static final long serialVersionUID = 1850888821115257512L;

    // interpolation types
    public static final InterpolationType INTERPOLATION_NONE        = InterpolationType.INTERPOLATION_NONE;
    public static final InterpolationType INTERPOLATION_STEP        = InterpolationType.INTERPOLATION_STEP;
    public static final InterpolationType INTERPOLATION_LINEAR      = InterpolationType.INTERPOLATION_LINEAR;
    public static final InterpolationType INTERPOLATION_SPLINE      = InterpolationType.INTERPOLATION_SPLINE;
    public static final InterpolationType INTERPOLATION_APPROXIMATION = InterpolationType.INTERPOLATION_APPROXIMATION;

    public enum OutOfRangeAction
    {
        OUTOFRANGE_ERROR,
        OUTOFRANGE_NEAREST,
        OUTOFRANGE_CUSTOM,
        OUTOFRANGE_REPEAT,
        OUTOFRANGE_EXTRAPOLATE
    }
    
    public static final OutOfRangeAction OUTOFRANGE_ERROR           = OutOfRangeAction.OUTOFRANGE_ERROR;
    public static final OutOfRangeAction OUTOFRANGE_NEAREST         = OutOfRangeAction.OUTOFRANGE_NEAREST;
    public static final OutOfRangeAction OUTOFRANGE_CUSTOM          = OutOfRangeAction.OUTOFRANGE_CUSTOM;
    public static final OutOfRangeAction OUTOFRANGE_REPEAT          = OutOfRangeAction.OUTOFRANGE_REPEAT;
    public static final OutOfRangeAction OUTOFRANGE_EXTRAPOLATE     = OutOfRangeAction.OUTOFRANGE_EXTRAPOLATE;

    // function properties
    private InterpolationType interpolationType;
    private OutOfRangeAction outOfRangeAction;
    private double outOfRangeDefaultValue;
    private double[] arguments;
    private double[] values;

    // temporary variables
    private double[] secondDerivatives;

    // interpolation by polynomial
    private transient PolynomialFit approximation;
    private int approximationOrder;

    /**
     * Deprecated constructor. Use improved version:
     * {@link #TableFunction(double[], double[], InterpolationType, int, OutOfRangeAction, double)}.
     * 
     * @param arguments ordered arguments of function
     * @param values corresponding values of function
     * @param interpolationType type of interpolation to use
     * @param outOfRangeAction action to apply when get value for out of range argument
     * @param outOfRangeDefaultValue use this value when get value for out of range argument
     */
    @Deprecated
    public TableFunction(double arguments[], double values[],
                         InterpolationType interpolationType, OutOfRangeAction outOfRangeAction,
                         double outOfRangeDefaultValue) {
        // Order 1 means approximation with this constructor needs at least two points.
        this(arguments, values, interpolationType, 1, outOfRangeAction, outOfRangeDefaultValue);
    }

    /**
     * Constructs functions with given properties.
     * 
     * @param arguments ordered arguments of function
     * @param values corresponding values of function
     * @param interpolationType type of interpolation to use
     * @param approximationOrder order of approximatoin polynomial if interpolation type is "approximation"
     * @param outOfRangeAction action to apply when get value for out of range argument
     * @param outOfRangeDefaultValue use this value when get value for out of range argument
     */
    public TableFunction(double arguments[], double values[],
                         InterpolationType interpolationType, int approximationOrder,
                         OutOfRangeAction outOfRangeAction,
                         double outOfRangeDefaultValue) {
        checkInterpolationType(interpolationType);
        this.interpolationType = interpolationType;

        if (this.interpolationType == INTERPOLATION_APPROXIMATION) {
            // The order must be below the number of points, so 3 points allow orders 0 to 2. For
            // other types the order is stored unchecked and is checked only when switching to
            // approximation.
            checkApproximationOrder(approximationOrder, arguments);
        }
        this.approximationOrder = approximationOrder;

        checkOutOfRangeAction(outOfRangeAction);
        this.outOfRangeAction = outOfRangeAction;

        this.outOfRangeDefaultValue = outOfRangeDefaultValue;

        this.setArgumentsAndValues(arguments, values);
    }

    /**
     * Returns the value of the function for the given argument depending on
     * interpolation type.
     * 
     * @param argument argument for calculating function
     * @return function value
     * @throws RuntimeException if argument is out of range and OutOfRangeAction is OUTOFRANGE_ERROR
     */
    public double get(double argument) {
        // No interpolation means only an exact node returns a value. Every other argument throws,
        // whatever the out-of-range action, and so does an empty table.
        if (interpolationType == INTERPOLATION_NONE) {
            if (arguments.length >= 2) {
                int index = findInterval(argument);
                if (argument == arguments[index]) {
                    return values[index];
                }
            } else if (arguments.length == 1 && argument == arguments[0]) {
                return values[0];
            }

            throw new RuntimeException(SharedUtils.formatSafe(Messages.NO_VALUE_FOR_ARGUMENT, argument));
        }
        // With fewer than two points there is no interval. One point answers only its own argument
        // exactly. Other arguments follow the out-of-range action, and an empty table returns NaN
        // for nearest, repeat and extrapolate.
        if (arguments.length < 2) {
            double oneValue = Double.NaN;
            if (arguments.length == 1) {
                oneValue = values[0];
                if (argument == arguments[0]) {
                    return oneValue;
                }
            }
            switch (outOfRangeAction) {
                case OUTOFRANGE_ERROR:
                    throw new RuntimeException(SharedUtils.formatSafe(Messages.ARGUMENT_OUT_OF_RANGE, argument));
                case OUTOFRANGE_NEAREST:
                case OUTOFRANGE_REPEAT:
                case OUTOFRANGE_EXTRAPOLATE:
                    return oneValue;
                case OUTOFRANGE_CUSTOM:
                    return outOfRangeDefaultValue;
            }
        }

        // Both bounds are compared strictly, so the first and last nodes count as in range.
        if ((argument < arguments[0]) || (arguments[arguments.length-1] < argument)) {
            // out of range
            switch (outOfRangeAction) {
                case OUTOFRANGE_ERROR:
                    throw new RuntimeException(SharedUtils.formatSafe(Messages.ARGUMENT_OUT_OF_RANGE, argument));
                case OUTOFRANGE_NEAREST:
                    return (argument < arguments[0]) ? values[0] : values[values.length - 1];
                case OUTOFRANGE_CUSTOM:
                    return outOfRangeDefaultValue;
                case OUTOFRANGE_REPEAT:
                    // Wraps the argument into [first, last) by whole periods. The int cast
                    // truncates toward zero, so for {0..10}: 25 gives shift 2 and then 5; -3 gives
                    // shift 0 and then 7; -13 gives shift -1 and then 7.
                    double range = arguments[arguments.length - 1] - arguments[0];
                    int shift = (int)((argument - arguments[0]) / range);
                    if (shift > 0) {
                        // resolve argument from right side
                        argument = argument - shift * range;
                    } else {
                        // resolve argument from left side
                        argument = argument + (-shift + 1) * range;
                    }
                    // put into current border
                    if ((argument < arguments[0]) || (argument >= arguments[arguments.length-1])) {
                        // A result that lands on the last node or outside, for example through
                        // rounding, is folded to the first node. One period starts at the first
                        // node, so both nodes give the same value.
                        argument = arguments[0];
                    }
                    // Falls through to the interpolation switch with the wrapped argument.
                    // OUTOFRANGE_EXTRAPOLATE has no case, so it reaches the switch with the raw
                    // argument.
                    break;
            }
        }

        switch (interpolationType) {
            case INTERPOLATION_STEP:
                int index = findInterval(argument);
                return values[index];
            case INTERPOLATION_LINEAR:
                // find interval
                index = findInterval(argument);
                // index is the last node only for an argument at or beyond the last node. In range
                // this means an exact hit on the last node. With OUTOFRANGE_EXTRAPOLATE the last
                // interval is reused so the line continues past the table. An argument below the
                // table gets index 0 and extrapolates without adjustment.
                if (index == arguments.length - 1) {
                    if (outOfRangeAction == OUTOFRANGE_EXTRAPOLATE) {
                        index--;
                    } else {
                        return values[arguments.length-1];
                    }
                }
                return values[index] + (values[index+1] - values[index]) *
                        (argument - arguments[index]) / (arguments[index+1] - arguments[index]);
            case INTERPOLATION_SPLINE:
                // find interval
                index = findInterval(argument);
                // Same end handling as the linear case. With extrapolation, a and b fall outside
                // [0,1] and the cubic of the last interval is extended.
                if (index == arguments.length - 1) {
                    if (outOfRangeAction == OUTOFRANGE_EXTRAPOLATE) {
                        index--;
                    } else {
                        return values[arguments.length-1];
                    }
                }
                double h = (arguments[index+1]-arguments[index]);
                // a and b always sum to 1. At a node one of them is 1 and the other 0, so the
                // correction term vanishes and the table value is returned exactly.
                double a = (arguments[index+1]-argument) / h;
                double b = (argument-arguments[index]) / h;

                return a * values[index] + b * values[index+1] +
                        ((a*a*a-a)*secondDerivatives[index]+(b*b*b-b)*secondDerivatives[index + 1]) *
                        (h*h)/6.0;
            case INTERPOLATION_APPROXIMATION:
                return approximation.evaluate(argument);
            default:
                throw new RuntimeException(SharedUtils.formatSafe(Messages.UNSUPPORTED_INTERPOLATION_TYPE, interpolationType));
        }
    }

    /**
     * Sets new arguments and correspond values of function. Note, these arrays
     * should not be changed externally after.
     * 
     * @param arguments ordered arguments of function (should be unique)
     * @param values corresponding values of function
     */
    public void setArgumentsAndValues(double[] arguments, double[] values) {
        if (arguments.length != values.length) {
            throw EngineUtilities.throwRuntimeError(Messages.ARGUMENTS_VALUES_LENGTH_MISMATCH);
        }

        // sort arguments and values
        if (arguments.length > 1) {
            // The caller's arrays are sorted in place with an adjacent-swap pass. Values move
            // together with their arguments, so the pairs stay aligned. Already sorted input costs
            // one pass.
            boolean sorted;
            do {
                sorted = true;
                for (int i = 0; i < arguments.length-1; i++) {
                    if (arguments[i + 1] < arguments[i]) {
                        double tmp = arguments[i];
                        arguments[i] = arguments[i + 1];
                        arguments[i + 1] = tmp;
                        tmp = values[i];
                        values[i] = values[i + 1];
                        values[i + 1] = tmp;

                        sorted = false;
                    }
                }
            } while (!sorted);

            // check arguments for uniqueness
            for (int i = 0; i < arguments.length-1; i++) {
                // After sorting, equal arguments are adjacent, so one neighbour comparison finds
                // every duplicate.
                if (arguments[i] == arguments[i+1]) {
                    throw new RuntimeException(SharedUtils.formatSafe(Messages.DUPLICATE_ARGUMENT, arguments[i]));
                }
            }
        }

        this.arguments = arguments;
        this.values = values;

        // Splines and the polynomial depend on the sorted order, so they are rebuilt only after
        // sorting.
        if (interpolationType == INTERPOLATION_SPLINE) {
            initSplines();
        }
        if (interpolationType == INTERPOLATION_APPROXIMATION) {
            initApproximation();
        }
    }
    
    /**
     * The stored array is returned, not a copy. Writing to it changes the table without re-sorting
     * or recomputing splines.
     */
    public double[] getArguments() {
        return arguments;
    }

    /**
     * The stored array is returned, not a copy, with the same effect as for arguments.
     */
    public double[] getValues() {
        return values;
    }

    /**
     * Returns the number of pairs <argument, value> in the table.
     * 
     * @return the number of pairs <argument, value> in the table
     */
    public int getLength() {
        return arguments.length;
    }

    /**
     * Returns the next closest provided argument to the specified argument x.
     * <p>When OutOfRangeAction = OUTOFRANGE_REPEAT and x is outside the argument
     * range then provided argument will be next to x by value returned of:
     * <br>{@code get(x) = get(nextArgument(x)) }<br>
     * 
     * @param argument the argument
     * @return the next closest provided argument to the specified argument x or {@code + Double.INFINITY} if
     * 			there is no such a argument.
     */
    public double getNextArgument(double argument) {
    	// The out-of-range action is ignored here. A single node is returned only for arguments
    	// below it, and an empty table gives infinity.
    	if (arguments.length < 2) {
            if (arguments.length == 1) {
                if(argument < arguments[0])
					return arguments[0];
            }
            return Double.POSITIVE_INFINITY;
        }

    	if (outOfRangeAction != OUTOFRANGE_REPEAT) {
	    	// вне границ таблицы следующий аргумент - на границе по аргументу из таблицы
	    	if (argument < arguments[0])
				return arguments[0];

    		// следующего аргумента может и не быть
	    	if (arguments[arguments.length-1] <= argument)
	    		return Double.POSITIVE_INFINITY;

	    	// внутри таблицы, иди в следующий аргумент на границе
	    	return arguments[findInterval(argument) + 1];
    	} else {
    		// OUTOFRANGE_REPEAT

    		double offs = 0;
    		// Uses <= on the right end, unlike get(), so an argument at the last node moves to the
    		// next period rather than returning infinity.
    		if ((argument < arguments[0]) || (arguments[arguments.length-1] <= argument)) {
    			// out of range
    			double range = arguments[arguments.length - 1] - arguments[0];
    			int shift = (int)((argument - arguments[0]) / range);
    			if (shift > 0) {
    				// resolve argument from right side
    				offs = -shift * range;
    			} else {
    				// resolve argument from left side
    				offs = (-shift + 1) * range;
    			}
    			// put into current border
    			argument = Utilities.limit(arguments[0], argument + offs, arguments[arguments.length-1]);
    			// The clamp can land exactly on the last node. Moving to the first node then needs
    			// one more range taken off offs, so the result stays in the caller's frame. For
    			// {0,5,10}: -10 gives offs 20, clamps to 10, moves to 0 with offs 10, and returns
    			// 5-10 = -5.
    			if (argument == arguments[arguments.length-1]) {
    				argument = arguments[0];
    				offs -= range; // изменяем сдвиг
    			}
    		}
    		
    		// For {0,5,10}: 12 gives offs -10 and argument 2, so it returns 5+10 = 15. The last
    		// node itself (10) is treated as out of range here and gives 15 as well.
    		return arguments[findInterval(argument) + 1] - offs;
    	}
    }

    /**
     * Sets new interpolation type
     * 
     * @param interpolationType new interpolation type to use
     */
    public void setInterpolationType(InterpolationType interpolationType) {
        // Returns early for the same type, so nothing is recomputed.
        if (interpolationType == this.interpolationType) {
            return;
        }
        checkInterpolationType(interpolationType);
        if (interpolationType == INTERPOLATION_APPROXIMATION) {
            // The stored order is checked against the current point count before fitting.
            checkApproximationOrder(approximationOrder, arguments);
        }

        this.interpolationType = interpolationType;

        if (arguments != null && this.interpolationType == INTERPOLATION_SPLINE) {
            initSplines();
        }
        if (this.interpolationType == INTERPOLATION_APPROXIMATION) {
            initApproximation();
        }
    }

    /**
     * Sets order of approximation polynom for interpolation type
     * "approximation".
     * 
     * @param approximationOrder order (for example "2" is for second-order polynom)
     */
    public void setApproximationOrder(int approximationOrder) {
        // Checked against the point count even when approximation is not the current type.
        checkApproximationOrder(approximationOrder, arguments);
        if (approximationOrder == this.approximationOrder) {
            return;
        }
        this.approximationOrder = approximationOrder;
        if (interpolationType == INTERPOLATION_APPROXIMATION) {
            initApproximation();
        }
    }

    /**
     * Returns order of approximation polynom for interpolation type
     * "approximation".
     * 
     * @return order (for example "2" is for second-order polynom)
     */
    public int getApproximationOrder() {
        return approximationOrder;
    }

    private void initApproximation() {
        approximation = new PolynomialFit(approximationOrder, arguments, values);
        approximation.fit(approximationOrder);
    }

    private static void checkInterpolationType(InterpolationType interpolationType) {
        // Only null is rejected. The message lists the accepted constant names.
        if (interpolationType == null) {
            throw UtilitiesError.dropLastFromStack(
                        new IllegalArgumentException(SharedUtils.formatSafe(Messages.INVALID_INTERPOLATION_TYPE, interpolationType,
                            "INTERPOLATION_NONE, INTERPOLATION_STEP, INTERPOLATION_LINEAR, INTERPOLATION_SPLINE, INTERPOLATION_APPROXIMATION" //$NON-NLS-1$
                        ))
                    );
        }
    }

    private static void checkApproximationOrder(int approximationOrder, double[] arguments) {
        if (approximationOrder < 0 || approximationOrder >= arguments.length) {
            throw UtilitiesError.dropLastFromStack(
                        new IllegalArgumentException(SharedUtils.formatSafe(Messages.INVALID_APPROXIMATION_ORDER, approximationOrder, arguments.length))
                    );
        }
    }

    /**
     * Returns the current type of interpolation.
     * 
     * @return current interpolation type
     */
    public InterpolationType getInterpolationType() {
        return interpolationType;
    }

    /**
     * Sets action to apply when get value for out of range argument.
     * 
     * @param outOfRangeAction new action to use
     */
    public void setOutOfRangeAction(OutOfRangeAction outOfRangeAction) {
        checkOutOfRangeAction(outOfRangeAction);
        this.outOfRangeAction = outOfRangeAction;
    }

    private void checkOutOfRangeAction(OutOfRangeAction outOfRangeAction) {
        // Only null is rejected. The message lists the accepted constant names.
        if (outOfRangeAction == null) {
            throw UtilitiesError.dropLastFromStack(
                        new IllegalArgumentException(SharedUtils.formatSafe(Messages.INVALID_OUT_OF_RANGE_ACTION, outOfRangeAction,
                                        "OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM, OUTOFRANGE_REPEAT, OUTOFRANGE_EXTRAPOLATE") //$NON-NLS-1$
                        )
            );
        }
    }
    
    /**
     * Returns the type of action to apply when out of range.
     * 
     * @return type of action to apply when out of range
     */
    public OutOfRangeAction getOutOfRangeAction() {
        return outOfRangeAction;
    }

    /**
     * Sets custom value that will be used on out of range.
     * 
     * @param outOfRangeDefaultValue the custom value
     */
    public void setOutOfRangeDefaultValue(double outOfRangeDefaultValue) {
        this.outOfRangeDefaultValue = outOfRangeDefaultValue;
    }

    /**
     * Returns custom value that will be used on out of range.
     * 
     * @return the custom value
     */
    public double getOutOfRangeDefaultValue() {
        return outOfRangeDefaultValue;
    }

    /**
     * Creates string information of the entire table function.
     * 
     * @return string representation of table function.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder(Messages.TABLE_FUNCTION_TITLE);
        buf.append(EngineUtilities.LINE_SEPARATOR);
        switch (interpolationType) {
            case INTERPOLATION_NONE:
                buf.append(Messages.INTERPOLATION_NONE_NAME);
                break;
            case INTERPOLATION_STEP:
                buf.append(Messages.INTERPOLATION_STEP_NAME);
                break;
            case INTERPOLATION_LINEAR:
                buf.append(Messages.INTERPOLATION_LINEAR_NAME);
                break;
            case INTERPOLATION_SPLINE:
                buf.append(Messages.INTERPOLATION_SPLINE_NAME);
                break;
            case INTERPOLATION_APPROXIMATION:
                buf.append(Messages.INTERPOLATION_APPROXIMATION_NAME);
                break;
        }
        buf.append(Messages.INTERPOLATION_SUFFIX).append(EngineUtilities.LINE_SEPARATOR);

        buf.append(Messages.OUT_OF_RANGE_PREFIX);
        switch (outOfRangeAction) {
            case OUTOFRANGE_ERROR:
                buf.append(Messages.OUT_OF_RANGE_ERROR_NAME);
                break;
            case OUTOFRANGE_NEAREST:
                buf.append(Messages.OUT_OF_RANGE_NEAREST_NAME);
                break;
            case OUTOFRANGE_CUSTOM:
                buf.append(SharedUtils.formatSafe(Messages.OUT_OF_RANGE_CUSTOM_FORMAT, outOfRangeDefaultValue));
                break;
            case OUTOFRANGE_REPEAT:
                buf.append(Messages.OUT_OF_RANGE_REPEAT_NAME);
                break;
            case OUTOFRANGE_EXTRAPOLATE:
                buf.append(Messages.OUT_OF_RANGE_EXTRAPOLATE_NAME);
                break;
        }
        buf.append(EngineUtilities.LINE_SEPARATOR);

        buf.append(arguments.length).append(Messages.POINTS_COUNT_SUFFIX).append(EngineUtilities.LINE_SEPARATOR);

        for (int i = 0; i < arguments.length; i++) {
            buf.append(Utilities.format(arguments[i])).append('\t')
                .append(Utilities.format(values[i])).append(EngineUtilities.LINE_SEPARATOR);
        }
        return buf.toString();
    }

    /**
    * Gets the interval in which the specified argument lies.
    * 
    * Note: returns arguments.length-1 if argument is greater than or equal to the last argument,
    *   and 0 if argument is less than the first argument
    * 
    * @param argument the argument
    * @return lowIndex, such that arguments[lowIndex] &le; argument < arguments[lowIndex+1]
    */
    int findInterval(double argument) {
        // Arrays.binarySearch returns -(insertionPoint)-1 for a missing key, so -index-2 is
        // insertionPoint-1, the last node below the argument. For {1,3,5}: 4 gives -3, then 1; 6
        // gives -4, then 2 (the last index); 0 gives -1, then -1, clamped to 0. This relies on
        // arguments being sorted and unique.
        int index = Arrays.binarySearch(arguments, argument);
        if (index < 0) {
            index = -index - 2;
            if (index <0) {
                index = 0; // if (argument < arguments[0])
            }
        }
        return index;
    }

  
    /**
     * Initializes vector of second derivatives for spline-interpolation of
     * function.
     */
    private void initSplines() {
        int i;
        double p,r;
        int n = arguments.length;
        double x[] = arguments;
        double y[] = values;

        this.secondDerivatives = new double[n];

        // trivial cases
        if (n < 2) {
            if (n == 1) {
                 // n=1
                 secondDerivatives[0] = 0;
            }
            return;
        }

        double z[] = new double[n];

        // Forward elimination of the tridiagonal system for a natural spline. secondDerivatives
        // holds the elimination factors for now, and z holds the reduced right-hand side.
        z[0] = secondDerivatives[0] = 0;
        for (i=1; i<n-1; i++) {
            // Divides by node differences, which is why duplicate arguments are rejected before
            // this runs.
            r = (x[i]-x[i-1])/(x[i+1]-x[i-1]);
            p = r*secondDerivatives[i-1]+2;
            secondDerivatives[i] = (r-1)/p;
            z[i]=(y[i+1]-y[i])/(x[i+1]-x[i])-(y[i]-y[i-1])/(x[i]-x[i-1]);
            z[i]=(6.0*z[i]/(x[i+1]-x[i-1])-r*z[i-1])/p;
        }
        // natural spline: zero boundary terms at the right end
        double un = 0;
        double qn = 0;
        // With un = qn = 0 this sets the last second derivative to 0, the natural end condition.
        // The first one was set to 0 above.
        secondDerivatives[n-1]=(un-qn*z[n-2])/(qn*secondDerivatives[n-2]+1);
        for(i=n-2;i>=0;i--) {
            // Back substitution turns the stored factors into the final second derivatives. With
            // two points the forward loop is skipped, both derivatives stay 0, and the spline is
            // linear.
            secondDerivatives[i]=secondDerivatives[i]*secondDerivatives[i+1]+z[i];
        }
    }

    // hook
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The fitted polynomial is transient, so it is rebuilt after deserialization. The second
        // derivatives are serialized and need no rebuild.
        if (interpolationType == INTERPOLATION_APPROXIMATION) {
            initApproximation();
        }
    }
}
